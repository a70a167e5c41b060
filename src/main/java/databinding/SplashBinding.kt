/*
 * Inflates the splash layout unattached. Its root must be a FragmentContainerView, or the cast
 * throws.
 */
package databinding

import android.view.LayoutInflater
import androidx.fragment.app.FragmentContainerView
import com.torvedor.torvedor.R

class SplashBinding private constructor(val root: FragmentContainerView) {
    companion object {
        fun inflate(inflater: LayoutInflater) =
            SplashBinding(inflater.inflate(R.layout.activity_splash, null, false) as FragmentContainerView)
    }
}
