/*
 * Holds the loading screen's inflated layout and its Lottie animation view. Inflate creates the
 * root with no parent, so the caller must attach it.
 */
package cj

import android.view.LayoutInflater
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.torvedor.torvedor.R

class FragmentLoadingBinding private constructor(val root: View) {
    val animationView: LottieAnimationView = root.findViewById(R.id.animation_view)

    companion object {
        fun inflate(inflater: LayoutInflater) = FragmentLoadingBinding(inflater.inflate(R.layout.fragment_loading, null, false))
    }
}
