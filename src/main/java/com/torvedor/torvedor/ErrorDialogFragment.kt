/*
 * Shows an error as an alert dialog with a title, a message and an OK button that only dismisses
 * it. newInstance turns string resource ids into text and stores them in the fragment's arguments
 * Bundle. The framework keeps those arguments when it recreates the fragment, for example on
 * rotation. onCreateDialog then reads them back, so the dialog is rebuilt with the same text.
 */
package com.torvedor.torvedor

import android.app.Dialog
import android.content.res.Resources
import android.os.Bundle

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

/**
 * A DialogFragment that represents an error. Can be persisted during Activity Lifecycle events
 * such as rotation.
 *
 * Use the [ErrorDialogFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ErrorDialogFragment : AppCompatDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Both reads give null if the fragment was created without arguments, and the dialog then
        // shows no title or message.
        val title = arguments?.getString(ARG_TITLE)
        val message = arguments?.getString(ARG_MESSAGE)

        return AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"

        @JvmStatic
        fun newInstance(resources: Resources, @StringRes title: Int,
                        @StringRes message: Int) = newInstance(title = resources.getString(title),
                message = resources.getString(message))

        /**
         * Kept private so callers must pass string resource ids through the public overload.
         */
        private fun newInstance(title: String, message: String): ErrorDialogFragment {
            return ErrorDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_MESSAGE, message)
                }
            }
        }
    }
}
