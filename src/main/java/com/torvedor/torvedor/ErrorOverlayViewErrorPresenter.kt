/*
 * Passes every presentError call, with its arguments unchanged, to the wrapped ErrorOverlayView.
 */
package com.torvedor.torvedor

class ErrorOverlayViewErrorPresenter(val errorOverlay: ErrorOverlayView): ErrorPresenter {
    override fun presentError(
        title: String,
        message: String,
        ctaButtonConfiguration: ButtonConfiguration?,
        secondaryCTAButtonConfiguration: ButtonConfiguration?
    ) {
        errorOverlay.presentError(title, message, ctaButtonConfiguration, secondaryCTAButtonConfiguration)
    }
}
