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
import hj.BaseFragment
import hj.LoadingComponent
import javax.inject.Inject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import lj.loadingViewHost
import pi.autoCleared
import pi.navigateSafe
import wg.ScreenEvent
import wg.TrackerEvent
import wg.TrackerScreen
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
     * autoCleared releases the binding with the view; accessing it outside the view lifecycle is
     * not valid.
     */
    private var binding: FragmentLoadingBinding by autoCleared(this)

    private fun handleLoginState(loginState: LoadingViewModel.LoginState) {
        when (loginState) {
            LoadingViewModel.LoginState.IsLoggedIn -> {
                // Checking the current destination prevents navigating twice when IsLoggedIn is
                // emitted again after this fragment has already left the back stack top.
                findNavController().currentDestination?.let { navDestination ->
                    if (navDestination.id == R.id.loadingFragment) {
                        tracker.trackEvent(TrackerEvent.Screen(ScreenEvent.Visit(TrackerScreen.MainWeb)))
                        navigateSafe(
                            navController = findNavController(),
                            actionId = R.id.action_loadingFragment_to_main_web_fragment,
                            onError = viewModel::handleNavigationError,
                        )
                    }
                }
            }

            // Logged-out navigation has no destination check, so a repeated IsLoggedOut emission
            // relies on navigateSafe and handleNavigationError to handle the failure.
            LoadingViewModel.LoginState.IsLoggedOut -> {
                tracker.trackEvent(TrackerEvent.Screen(ScreenEvent.Visit(TrackerScreen.Visitor)))
                navigateSafe(
                    navController = findNavController(),
                    actionId = R.id.action_loadingFragment_to_visitor_graph,
                    onError = viewModel::handleNavigationError,
                )
            }
        }
    }

    private fun handleConnectionState(connectionState: LoadingViewModel.ConnectionState) {
        when (connectionState) {
            LoadingViewModel.ConnectionState.Loading -> loadingComponent.showLoading()
            // The retry callback hands control back to the view model, which is expected to emit
            // Loading or a login state next.
            LoadingViewModel.ConnectionState.NoNetworkConnection -> loadingComponent.showNoConnection { viewModel.retry() }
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
        tracker.trackScreenView(TrackerScreen.Loading)
        binding.animationView.addAnimatorListener(object : Animator.AnimatorListener {

            override fun onAnimationCancel(animation: Animator) {
            }

            // Flow collection and start() wait until the intro animation ends, so navigation never
            // cuts the animation short; a cancelled animation never starts them.
            override fun onAnimationEnd(animation: Animator) {
                // Both flows are collected in the fragment's lifecycleScope, so collection stops
                // when the fragment is destroyed.
                viewModel.loginStates()
                    .onEach(::handleLoginState)
                    .launchIn(lifecycleScope)
                viewModel.connectionStates()
                    .onEach(::handleConnectionState)
                    .launchIn(lifecycleScope)

                // Collectors are attached before start(), so the first states start() produces are
                // not missed.
                viewModel.start(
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
