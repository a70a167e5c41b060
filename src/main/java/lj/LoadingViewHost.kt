package lj

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.torvedor.torvedor.LogoErrorView
import com.torvedor.torvedor.R

/**
 * The activity's no-connection view: the one in its layout, else a hidden one added over its content.
 */
fun loadingViewHost(activity: Activity): LogoErrorView =
    activity.findViewById(R.id.logoErrorView) ?: activity.findViewById<ViewGroup>(android.R.id.content).let { content ->
        (activity.layoutInflater.inflate(R.layout.view_logo_error, content, false) as LogoErrorView).also {
            // The view starts hidden so that it covers nothing until an error is shown.
            it.visibility = View.GONE
            // It is added last, so it draws over the content's other children.
            content.addView(it)
        }
    }
