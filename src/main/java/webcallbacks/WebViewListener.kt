package webcallbacks

import android.net.Uri
import android.webkit.ValueCallback

/**
 * Answers a page's file input; returning true takes charge of [filePathCallback], which must then
 * be answered once.
 */
interface WebViewListener {
    /**
     * Returning false means the listener will not answer filePathCallback.
     */
    fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>): Boolean
}
