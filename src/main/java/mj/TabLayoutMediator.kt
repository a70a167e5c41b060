package mj

import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * One plain tab per page; the tab indicator marks the current page.
 */
fun tabLayoutMediator(tabs: TabLayout, pager: ViewPager2) = TabLayoutMediator(tabs, pager) { _, _ -> }
