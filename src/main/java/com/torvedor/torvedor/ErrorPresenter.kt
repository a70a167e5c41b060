/*
 * Shows an error with a title and message, and both buttons are optional, defaulting to none.
 */
package com.torvedor.torvedor

interface ErrorPresenter {
    fun presentError(title: String, message: String, ctaButtonConfiguration: ButtonConfiguration? = null,
                     secondaryCTAButtonConfiguration: ButtonConfiguration? = null)
}
