/*
 * Bridges a page's file input and the host's activity result. open stores the page callback and
 * starts the chooser. The host must route its onActivityResult here, and handleUploadMessages then
 * answers that callback once and clears it. The camera URI is the state shared between the two
 * steps: open sets it, and the result falls back to it when no picked data comes back.
 */
package com.torvedor.torvedor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.ValueCallback

import androidx.core.content.FileProvider

import com.bugsnag.android.Bugsnag

import java.io.File

/**
 * A page's image file input: opens the chooser (gallery, plus camera when one resolves) and hands
 * the picked or captured URIs, or an empty array on cancel, back to the page. Used by
 * MainWebActivity and the app's web screen, each starting the chooser for its own result.
 */
class ImageChooser(
    private val context: Context,
    private val startActivityForResult: (Intent, Int) -> Unit,
    private val showErrorDialog: (title: Int, message: Int) -> Unit
) {
    /**
     * The pending page callback. open sets it, and it is cleared after being answered, so each
     * stored callback receives one value at most.
     */
    private var uploadMessages: ValueCallback<Array<Uri>>? = null
    /**
     * Where the camera writes its photo. It is kept until a later open replaces it, and it is
     * answered when the result carries no data string.
     */
    private var capturedImageURI: Uri? = null

    fun open(filePathCallback: ValueCallback<Array<Uri>>): Boolean {
        uploadMessages = filePathCallback
        openImageChooser()
        return true
    }

    /**
     * True when the result was the chooser's.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        // Other request codes are left to the caller. With no pending callback, the code is still
        // claimed but nothing is answered.
        if (requestCode != RC_FILECHOOSER) return false
        if (uploadMessages != null) {
            handleUploadMessages(resultCode, intent)
        }
        return true
    }

    private fun createImageCaptureFile(): File? {
        // createTempFile throws IOException on failure rather than returning null, and that
        // exception reaches openImageChooser's catch. A null pictures directory makes it use the
        // default temp directory.
        return File.createTempFile(
            "torvedor",
            ".jpg",
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        )
    }

    private fun openImageChooser() {
        try {
            val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/*"
            }
            val chooser = Intent.createChooser(galleryIntent, context.getString(R.string.image_chooser_title))

            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The camera is offered only when some app handles image capture; otherwise the
            // chooser offers the gallery alone.
            if (cameraIntent.resolveActivity(context.packageManager) != null) {
                createImageCaptureFile()?.let { file ->
                    capturedImageURI = FileProvider.getUriForFile(context, "com.torvedor.fileprovider", file)
                    file.delete() // Make sure the file doesn't exist
                    // The camera writes its photo to this URI. That is why handleUploadMessages
                    // answers with capturedImageURI when the result has no data string.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageURI)
                    // Adds the camera as an extra entry beside the gallery targets in the chooser.
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
                }
            }

            startActivityForResult(chooser, RC_FILECHOOSER)

        } catch (e: Exception) {
            // Any failure while building or starting the chooser, including the temp file's
            // IOException, is reported to Bugsnag and shown as an error dialog instead of
            // propagating.
            Bugsnag.notify(e)
            showErrorDialog(
                R.string.error_image_chooser_title,
                R.string.error_image_chooser_message
            )
        }
    }

    private fun handleUploadMessages(resultCode: Int, pickedImageIntent: Intent?) {
        var results = emptyArray<Uri>()
        // A cancel, or any result code other than RESULT_OK, answers the page with the empty
        // array.
        if (resultCode == Activity.RESULT_OK) {
            val dataString = pickedImageIntent?.dataString
            // A missing intent or a missing data string is treated as a camera capture. The saved
            // URI is answered, or the empty array if no capture URI was made.
            if (pickedImageIntent == null || dataString == null) {
                capturedImageURI?.let {
                    results = arrayOf(it)
                }
            } else {
                // Multi-select clip data takes priority over the single data string. For example,
                // clip data with three items gives the page all three URIs in order.
                pickedImageIntent.clipData?.let { clipData ->
                    val uris = ArrayList<Uri>()
                    for (i in 0 until clipData.itemCount) {
                        uris.add(clipData.getItemAt(i).uri)
                    }
                    results = uris.toTypedArray()
                } ?: Uri.parse(dataString).let {
                    results = arrayOf(it)
                }
            }
        }

        uploadMessages?.onReceiveValue(results)
        // Clearing after answering means a second result with no new open answers nothing.
        uploadMessages = null
    }

    companion object {
        private const val RC_FILECHOOSER = 2
    }
}
