package com.torvedor.app.visitors.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2

import bk.VisitorExperienceViewModel
import bk.VisitorNavigationEvent

import com.torvedor.app.visitors.ui.databinding.VisitorExperienceFragmentBinding
import com.torvedor.app.visitors.ui.view.VisitorExperiencePagerAdapter

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import mj.tabLayoutMediator

import pi.addBackPressedCallback
import pi.autoCleared
import pi.navigateSafely
import pi.navigateToSafely

import wg.TrackedElement
import wg.TrackedScreen

import wj.BaseFragment
import wj.R

import xg.ExperienceTracker

@AndroidEntryPoint
class VisitorExperienceFragment : BaseFragment() {

    @Inject
    lateinit var tracker: ExperienceTracker

    private val viewModel: VisitorExperienceViewModel by viewModels()

    /**
     * Cleared when the view is destroyed, so it must not be read outside the view's lifetime.
     */
    var layoutBinding: VisitorExperienceFragmentBinding by autoCleared()
        private set
    /**
     * Valid only after onViewCreated has set the adapter; an earlier read fails the cast.
     */
    private val pagerAdapter get() = layoutBinding.vxCarouselPager.adapter as VisitorExperiencePagerAdapter

    private val viewPagerListener = object : ViewPager2.OnPageChangeCallback() {
        override fun c(position: Int) {
            super.c(position)
            viewModel.onPageChanged(position)
        }
    }

    /**
     * Starts disabled so system back keeps its default behaviour until isFirstPage says the
     * carousel is past the first page; only then does back go to the view model.
     */
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            viewModel.onBackPressed()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ConstraintLayout = VisitorExperienceFragmentBinding.inflate(inflater, container, false).run {
        layoutBinding = this
        root
    }

    override fun onStart() {
        super.onStart()
        // Registered on every start and turned off again in onStop, so the callback cannot handle
        // back while the fragment is stopped.
        addBackPressedCallback(backCallback, requireActivity())
    }

    override fun onStop() {
        super.onStop()
        backCallback.h()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        applyColorAttr(R.attr.colorSurface)

        tracker.trackScreen(TrackedScreen.Visitor)

        layoutBinding.vxCarouselPager.adapter = VisitorExperiencePagerAdapter()
        layoutBinding.vxCarouselPager.g(viewPagerListener)

        tabLayoutMediator(layoutBinding.vxCarouselTabs, layoutBinding.vxCarouselPager).a()

        layoutBinding.helpButton.setOnClickListener {
            tracker.trackClick(TrackedElement.Help, TrackedScreen.Visitor)
            viewModel.onHelpClicked()
        }

        layoutBinding.getStartedButton.setOnClickListener {
            tracker.trackClick(TrackedElement.GetStarted, TrackedScreen.Visitor)
            viewModel.onGetStartedClicked()
        }

        layoutBinding.signInButton.setOnClickListener {
            tracker.trackClick(TrackedElement.SignIn, TrackedScreen.Visitor)
            viewModel.onSignInClicked()
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // These collectors run only while the view is at least STARTED and are cancelled when
            // it stops, so they never touch the binding after the view is gone.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.pages.onEach { pagerAdapter.setPages(it) }.launchIn(this)

                viewModel.currentPage.onEach {
                    // Skips the call when the pager already shows this page, so a position that
                    // came from a swipe, and was sent back by the view model, is not set a second
                    // time.
                    if (layoutBinding.vxCarouselPager.currentItem != it) {
                        // Smooth scrolling only while resumed; when the view is just being
                        // restored, the pager jumps straight to the page.
                        layoutBinding.vxCarouselPager.setCurrentItem(it, isResumed)
                    }
                }.launchIn(this)

                viewModel.navigationEvents.onEach { effect ->
                    when (effect) {
                        is VisitorNavigationEvent.OpenPostVx -> findNavController().navigateSafely(
                            VisitorExperienceFragmentDirections.actionVxToPostVx(effect.argument),
                            viewModel::handleNavigationError
                        )
                        is VisitorNavigationEvent.OpenDestination -> findNavController().navigateToSafely(
                            effect.destination,
                            viewModel::handleNavigationError
                        )
                    }
                }.launchIn(this)

                // On the first page the callback is turned off and back leaves the screen as
                // usual; on any later page it is on and the view model handles back.
                viewModel.isFirstPage.onEach {
                    backCallback.isEnabled = !it
                }.launchIn(this)
            }
        }
    }
}
