/*
 * Custom FrameLayout that acts as an ErrorPresenter by forwarding every presentError call,
 * unchanged, to an ErrorOverlayViewErrorPresenter that wraps its child errorOverlayView.
 */
package com.torvedor.torvedor

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class LogoErrorView @JvmOverloads constructor(context: Context,
                    attrs: AttributeSet? = null,
                    defStyleAttr: Int = 0,
                    defStyleRes: Int = 0) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), ErrorPresenter {

    lateinit var errorPresenter: ErrorPresenter

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Built here because the child view can be found only after inflation. A presentError call
        // before this point hits the unset lateinit field and throws.
        errorPresenter = ErrorOverlayViewErrorPresenter(findViewById(R.id.errorOverlayView))
    }

    override fun presentError(title: String, message: String, ctaButtonConfiguration: ButtonConfiguration?,
                              secondaryCTAButtonConfiguration: ButtonConfiguration?) {
        errorPresenter.presentError(title, message, ctaButtonConfiguration, secondaryCTAButtonConfiguration)
    }

}
