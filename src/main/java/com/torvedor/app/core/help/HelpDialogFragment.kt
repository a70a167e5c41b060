/*
 * Shows a cancelable list dialog of help items supplied by the view model. A tapped row's index
 * goes back to the view model. Separately, every event the view model emits navigates to the web
 * screen with that event's URL, collected from onCreate for as long as lifecycleScope lives.
 */
package com.torvedor.app.core.help

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.BaseApplication
import ch.WebArgs
import com.torvedor.torvedor.R
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@AndroidEntryPoint
class HelpDialogFragment : DialogFragment() {

    /**
     * The factory comes from the application's graph, so the application must be a BaseApplication
     * or this cast throws.
     */
    private val viewModel: HelpViewModel by viewModels { (requireActivity().application as BaseApplication).graph.viewModelFactory }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.events
            .onEach {
                findNavController().navigate(
                        R.id.main_web_fragment,
                    WebArgs.Builder()
                            .setUrl(it.url())
	                        .build().toBundle()
                )
            }
            .launchIn(lifecycleScope)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
                .setCancelable(true)
                .setItems(viewModel.helpItems) { dialog, which -> viewModel.onItemSelected(which) }
        return builder.create()
    }
}
