/*
 * Looks up the visitor screen's carousel pager, page tabs and three buttons once, from a layout
 * whose root must be a ConstraintLayout.
 */
package com.torvedor.app.visitors.ui.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.torvedor.torvedor.R

class VisitorExperienceFragmentBinding private constructor(val root: ConstraintLayout) {
    val vxCarouselPager: ViewPager2 = root.findViewById(R.id.vx_carousel_pager)
    val vxCarouselTabs: TabLayout = root.findViewById(R.id.vx_carousel_tabs)
    val helpButton: Button = root.findViewById(R.id.help_button)
    val getStartedButton: Button = root.findViewById(R.id.get_started_button)
    val signInButton: Button = root.findViewById(R.id.sign_in_button)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): VisitorExperienceFragmentBinding {
            // Always inflated unattached, then cast. A layout with any other root type throws
            // ClassCastException here.
            val root = inflater.inflate(R.layout.visitor_experience_fragment, parent, false) as ConstraintLayout
            // Attaching is done by hand after inflation. If attachToParent is true but the parent
            // is null, the view stays detached and no error is raised.
            if (attachToParent) parent?.addView(root)
            return VisitorExperienceFragmentBinding(root)
        }
    }
}
