/*
 * Each call adds a new dialog fragment, even if one is already showing.
 */
package lj

import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import com.torvedor.torvedor.ErrorDialogFragment

/**
 * Shows errors as the web shell's [ErrorDialogFragment] over [activity].
 */
class DialogManager(private val activity: FragmentActivity) {
    fun show(@StringRes title: Int, @StringRes message: Int) {
        // Every dialog uses the tag "ErrorDialog", so several can sit in the fragment manager
        // under the same tag.
        ErrorDialogFragment.newInstance(activity.resources, title, message)
            .show(activity.supportFragmentManager, "ErrorDialog")
    }
}
