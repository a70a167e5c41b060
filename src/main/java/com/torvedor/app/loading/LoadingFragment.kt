package com.torvedor.app.loading

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.torvedor.torvedor.R
import cj.FragmentLoadingBinding
import dagger.hilt.android.AndroidEntryPoint
import hj.LoadingComponent
import javax.inject.Inject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import lj.loadingViewHost
import com.torvedor.app.core.ui.ext.viewLifecycle
import pi.navigateSafe
import analytics.EventProperty
import analytics.Screen
import analytics.TrackingEvent
import wj.BaseFragment
import xg.ExperienceTracker

@AndroidEntryPoint
class LoadingFragment : BaseFragment() {

    @Inject
    lateinit var tracker: ExperienceTracker
    /**
     * Lazy, so the activity is only required once a connection state first arrives.
     */
    private val loadingComponent: LoadingComponent by lazy {
        LoadingComponent(loadingViewHost(requireActivity()))
    }
    private val viewModel: LoadingViewModel by viewModels()
    /**
     * viewLifecycle releases the binding with the view; accessing it outside the view lifecycle is
     * not valid.
     */
    private var binding: FragmentLoadingBinding by viewLifecycle()

    private fun handleLoginState(loginState: LoadingViewModel.AuthEvent) {
        when (loginState) {
            LoadingViewModel.AuthEvent.IsLoggedIn -> {
                // Checking the current destination prevents navigating twice when IsLoggedIn is
                // emitted again after this fragment has already left the back stack top.
                findNavController().currentDestination?.let { navDestination ->
                    if (navDestination.id == R.id.loadingFragment) {
                        tracker.track(TrackingEvent.Navigation(EventProperty.Destination(Screen.MainWeb)))
                        navigateSafe(
                            navController = findNavController(),
                            actionId = R.id.action_loadingFragment_to_main_web_fragment,
                            onError = viewModel::logError,
                        )
                    }
                }
            }

            // Logged-out navigation has no destination check, so a repeated IsLoggedOut emission
            // relies on navigateSafe and logError to handle the failure.
            LoadingViewModel.AuthEvent.IsLoggedOut -> {
                tracker.track(TrackingEvent.Navigation(EventProperty.Destination(Screen.Visitor)))
                navigateSafe(
                    navController = findNavController(),
                    actionId = R.id.action_loadingFragment_to_visitor_graph,
                    onError = viewModel::logError,
                )
            }
        }
    }

    private fun handleConnectionState(connectionState: LoadingViewModel.LoadingState) {
        when (connectionState) {
            LoadingViewModel.LoadingState.Loading -> loadingComponent.showLoading()
            // The retry callback hands control back to the view model, which is expected to emit
            // Loading or a login state next.
            LoadingViewModel.LoadingState.NoNetworkConnection -> loadingComponent.showNoConnection { viewModel.checkConnectivity() }
        }
    }

    // Deep links (ACTION_VIEW) are handled elsewhere, so the view model is told whether this is a normal launch.
    private fun isNotViewAction() = activity?.intent?.action != Intent.ACTION_VIEW

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentLoadingBinding.inflate(inflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setStatusBarColor(R.color.colorPrimary)
        tracker.trackScreen(Screen.Loading)
        binding.animationView.addAnimatorListener(object : Animator.AnimatorListener {

            override fun onAnimationCancel(animation: Animator) {
            }

            // Flow collection and checkConnectivity() wait until the intro animation ends, so
            // navigation never cuts the animation short; a cancelled animation never starts them.
            override fun onAnimationEnd(animation: Animator) {
                // Both flows are collected in the fragment's lifecycleScope, so collection stops
                // when the fragment is destroyed.
                viewModel.authEvents
                    .onEach(::handleLoginState)
                    .launchIn(lifecycleScope)
                viewModel.loadingStates
                    .onEach(::handleConnectionState)
                    .launchIn(lifecycleScope)

                // Collectors are attached before checkConnectivity(), so the first states it
                // produces are not missed.
                viewModel.checkConnectivity(
                    isNotViewAction(),
                )
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
    }
}
