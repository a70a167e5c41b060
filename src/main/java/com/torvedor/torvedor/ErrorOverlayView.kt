/*
 * Error screen layout that fills in a title, a message and up to two buttons whenever presentError
 * is called. The views are looked up by id on each call, so the inflated children must include
 * those four ids. A null button configuration hides that button with GONE so it takes no space.
 * Calling again replaces the text and click listeners from the previous error.
 */
package com.torvedor.torvedor

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

class ErrorOverlayView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes), ErrorPresenter {

    override fun presentError(title: String, message: String, ctaButtonConfiguration: ButtonConfiguration?,
                              secondaryCTAButtonConfiguration: ButtonConfiguration?) {

        findViewById<AppCompatTextView>(R.id.errorTitleTextView).text = title
        findViewById<AppCompatTextView>(R.id.errorMessageTextView).text = message

        if (ctaButtonConfiguration != null) {
            findViewById<AppCompatButton>(R.id.primaryCTAButton).text = ctaButtonConfiguration.buttonTitle
            // The click listener runs the configuration's lambda, so each call replaces the action
            // set by an earlier error.
            findViewById<AppCompatButton>(R.id.primaryCTAButton).setOnClickListener { ctaButtonConfiguration.onClick() }
            findViewById<AppCompatButton>(R.id.primaryCTAButton).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatButton>(R.id.primaryCTAButton).visibility = View.GONE
        }

        if (secondaryCTAButtonConfiguration != null) {
            findViewById<AppCompatButton>(R.id.secondaryCTAButton).text =
                    secondaryCTAButtonConfiguration.buttonTitle
            findViewById<AppCompatButton>(R.id.secondaryCTAButton).setOnClickListener { secondaryCTAButtonConfiguration.onClick() }
            findViewById<AppCompatButton>(R.id.secondaryCTAButton).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatButton>(R.id.secondaryCTAButton).visibility = View.GONE
        }
    }
}
