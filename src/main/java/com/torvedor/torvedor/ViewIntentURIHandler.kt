package com.torvedor.torvedor

import android.content.Context
import android.content.Intent
import android.net.Uri

import java.net.URI

/**
 * Hands a URI to whichever outside app views it; declines when no app resolves the intent.
 */
class ViewIntentURIHandler(private val context: Context) : AppWebViewClient.URIHandler {

    override fun handleURI(uri: URI): Boolean {
        // The java.net.URI is converted to android.net.Uri through its string form.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()))
        // Returning false tells the caller no app took the URI, and nothing is started.
        if (intent.resolveActivity(context.packageManager) == null) return false
        context.startActivity(intent)
        return true
    }
}
