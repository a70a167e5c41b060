package com.torvedor.app.visitors.ui

import android.os.Bundle
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import bk.VisitorAction
import bk.VisitorViewModel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import pi.navigateFor
import wj.DestinationViewModel

class PostVisitorExperienceFragment : BaseFragment() {

    private val visitorViewModel: VisitorViewModel by viewModels()

    private val destinationViewModel: DestinationViewModel by navArgs()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            // Collectors run only while the fragment is at least STARTED. They are cancelled on
            // stop and relaunched on the next start, so no navigation is attempted while the
            // fragment is stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                visitorViewModel.destinationUrlEvents()
                    .onEach {
                        // The emitted value is ignored; the target always comes from the
                        // navigation argument.
                        findNavController().navigateFor(destinationViewModel.destinationUrl, visitorViewModel::handleNavigationError)
                    }.launchIn(this)
                visitorViewModel.visitorActions().onEach { action ->
                    when (action) {
                        VisitorAction.Quit ->
                            requireActivity().finish()
                        VisitorAction.VisitorExperience -> findNavController().popBackStack()
                    }
                }.launchIn(this)
                // Called only after both collectors are launched, so any action or destination
                // event this start triggers finds a collector waiting. Because the block reruns on
                // every return to STARTED, start is called again each time.
                visitorViewModel.start()
            }
        }
    }
}
