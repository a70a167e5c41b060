/*
 * Shows a paged carousel for visitors with help, get-started and sign-in buttons, wired through
 * VisitorExperienceViewModel in both directions. Page swipes and button clicks go to the view
 * model, and clicks are tracked first. The view model's items, currentIndex, events and
 * isFirstPage flows are collected back into the pager, the navigation calls and the back callback.
 * Back presses go to the view model only while the callback is enabled, and the callback is
 * registered in onStart and removed in onStop.
 */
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

import com.torvedor.app.visitors.ui.viewmodel.VisitorExperienceViewModel
import com.torvedor.app.visitors.ui.viewmodel.VisitorExperienceViewModel.NavigationEvent

import com.torvedor.app.visitors.ui.databinding.VisitorExperienceFragmentBinding
import com.torvedor.app.visitors.ui.view.VisitorExperiencePagerAdapter

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import mj.tabLayoutMediator

import pi.addBackPressedCallback
import com.torvedor.app.core.ui.ext.viewLifecycle
import pi.navigateSafely

import wg.TrackedElement
import analytics.Screen as TrackedScreen

import wj.BaseFragment
import com.torvedor.torvedor.R

import xg.ExperienceTracker

@AndroidEntryPoint
class VisitorExperienceFragment : BaseFragment() {

    @Inject
    lateinit var tracker: ExperienceTracker

    private val viewModel: VisitorExperienceViewModel by viewModels()

    /**
     * Assigned only in onCreateView, because the setter is private, and held through the
     * viewLifecycle delegate.
     */
    var layoutBinding: VisitorExperienceFragmentBinding by viewLifecycle()
        private set
    /**
     * Casts the pager's current adapter on each read, so it only works after onViewCreated has
     * installed a VisitorExperiencePagerAdapter.
     */
    private val pagerAdapter get() = layoutBinding.vxCarouselPager.adapter as VisitorExperiencePagerAdapter

    /**
     * Reports every page change to the view model, whether it came from a swipe or from
     * setCurrentItem.
     */
    private val viewPagerListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            viewModel.selectPage(position)
        }
    }

    /**
     * Starts disabled, so a disabled callback is skipped by the dispatcher and back presses fall
     * through until isFirstPage emits false.
     */
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            viewModel.goBack()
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
        // Registered on each start and paired with the remove in onStop.
        addBackPressedCallback(backCallback, requireActivity())
    }

    override fun onStop() {
        super.onStop()
        backCallback.remove()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        applyColorAttr(R.attr.colorSurface)

        tracker.trackScreen(TrackedScreen.Visitor)

        // A new adapter is made for each view, and it starts empty until the items flow fills it.
        layoutBinding.vxCarouselPager.adapter = VisitorExperiencePagerAdapter()
        layoutBinding.vxCarouselPager.registerOnPageChangeCallback(viewPagerListener)

        tabLayoutMediator(layoutBinding.vxCarouselTabs, layoutBinding.vxCarouselPager).attach()

        layoutBinding.helpButton.setOnClickListener {
            tracker.trackClick(TrackedElement.Help, TrackedScreen.Visitor)
            viewModel.openHelp()
        }

        layoutBinding.getStartedButton.setOnClickListener {
            tracker.trackClick(TrackedElement.GetStarted, TrackedScreen.Visitor)
            viewModel.openPrimary()
        }

        layoutBinding.signInButton.setOnClickListener {
            tracker.trackClick(TrackedElement.SignIn, TrackedScreen.Visitor)
            viewModel.openSecondary()
        }

        // repeatOnLifecycle cancels the collectors below when the view stops and launches them
        // again on each start.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.items.onEach { pagerAdapter.setPages(it) }.launchIn(this)

                viewModel.currentIndex.onEach {
                    // Skips index values the pager already shows. For example, a swipe to page 2
                    // calls selectPage(2), and currentIndex then emits 2, which matches
                    // currentItem, so nothing moves. Smooth scrolling is used only while resumed.
                    if (layoutBinding.vxCarouselPager.currentItem != it) {
                        layoutBinding.vxCarouselPager.setCurrentItem(it, isResumed)
                    }
                }.launchIn(this)

                // Both event kinds hand viewModel::onError to navigateSafely. OpenUrl goes through
                // the nav action with the uri as a string, and OpenHelperDialog passes the uri
                // directly.
                viewModel.events.onEach { effect ->
                    when (effect) {
                        is NavigationEvent.OpenUrl -> findNavController().navigateSafely(
                            VisitorExperienceFragmentDirections.actionVxToPostVx(effect.uri.toString()),
                            viewModel::onError
                        )
                        is NavigationEvent.OpenHelperDialog -> navigateSafely(
                            findNavController(), effect.uri,
                            viewModel::onError
                        )
                    }
                }.launchIn(this)

                viewModel.isFirstPage.onEach {
                    // On the first page the callback is disabled, and on any later page back
                    // presses go to goBack.
                    backCallback.isEnabled = !it
                }.launchIn(this)
            }
        }
    }
}
