/*
 * fromBundle throws IllegalArgumentException when "destinationUrl" is absent or null.
 */
package wj

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Nav args of postVisitorExperienceFragment.
 */
class DestinationViewModel(val destinationUrl: String) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) =
            DestinationViewModel(requireNotNull(bundle.getString("destinationUrl")) { "destinationUrl is missing" })
    }
}
