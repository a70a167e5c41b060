/*
 * Fragment that, while started, listens to its view model. A close event navigates to the URL
 * taken from navigation arguments, handing navigateFor the view model's onError callback, and
 * destination actions either finish the activity or pop back. Both collectors share one
 * repeatOnLifecycle block, so they stop together when the fragment stops and restart together when
 * it starts again.
 */
package com.torvedor.app.visitors.ui

import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.torvedor.app.visitors.ui.viewmodel.PostVisitorExperienceViewModel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import navigation.Destination
import pi.navigateFor
import wj.BaseFragment
import wj.DestinationViewModel

class PostVisitorExperienceFragment : BaseFragment() {

    private val visitorViewModel: PostVisitorExperienceViewModel by viewModels()

    /**
     * Read lazily from the fragment's navigation arguments, so it is first resolved when a close
     * event arrives.
     */
    private val destinationViewModel: DestinationViewModel by navArgs()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                visitorViewModel.closeEvents
                    .onEach {
                        findNavController().navigateFor(destinationViewModel.destinationUrl, visitorViewModel::onError)
                    }.launchIn(this)
                visitorViewModel.destinations.onEach { action ->
                    when (action) {
                        // Quit ends the whole activity, not just this screen.
                        Destination.Quit ->
                            requireActivity().finish()
                        Destination.VisitorExperience -> findNavController().popBackStack()
                    }
                }.launchIn(this)
                // Called only after both collectors are launched, so any destination or close
                // event it triggers finds a collector waiting. Because the block reruns on every
                // return to STARTED, it is called again each time.
                visitorViewModel.onScreenShown()
            }
        }
    }
}
