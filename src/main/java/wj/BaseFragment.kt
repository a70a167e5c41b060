package wj

import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.BaseApplication
import com.google.android.material.color.MaterialColors

/**
 * Base of the app's fragments: `by viewModels()` gets the object graph's ViewModel factory, and
 * the status bar can be coloured for the screen.
 */
open class BaseFragment : Fragment() {

    /**
     * By default every fragment gets the graph's factory. The application must be a
     * BaseApplication, or the cast throws.
     */
    override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory =
        (requireActivity().application as BaseApplication).graph.viewModelFactory

    fun setStatusBarColor(@ColorRes color: Int) {
        // color is a colour resource id, not a colour value.
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), color)
    }

    /**
     * Colours the status bar with a theme colour attribute; call once the view exists.
     */
    fun applyColorAttr(@AttrRes colorAttr: Int) {
        // requireView throws before the view is created and after it is destroyed.
        requireActivity().window.statusBarColor = MaterialColors.getColor(requireView(), colorAttr)
    }
}
