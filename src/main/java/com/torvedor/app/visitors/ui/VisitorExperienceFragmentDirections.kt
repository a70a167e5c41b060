/*
 * Builds the navigation action from the visitor screen to the post-visitor screen, passing the
 * target URL in the bundle under "destinationUrl".
 */
package com.torvedor.app.visitors.ui

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.torvedor.torvedor.R

object VisitorExperienceFragmentDirections {
    fun actionVxToPostVx(destinationUrl: String): NavDirections = object : NavDirections {
        override fun getActionId() = R.id.action_vx_to_post_vx

        override fun getArguments(): Bundle = bundleOf("destinationUrl" to destinationUrl)
    }
}
