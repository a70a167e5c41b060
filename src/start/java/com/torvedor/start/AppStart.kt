/*
 * Runs as a single Robolectric test on a 360x640dp screen. System-property options are applied
 * before any activity exists. Up to three activities are then built, idled, printed and drawn in
 * turn, each one launched from the intent the previous one started. The PNG path is the same on
 * every hop, so the file ends up holding the last screen.
 */
package com.torvedor.start

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start command (README): boots the app from its own manifest under Robolectric, launches an activity
 * (the launcher, or -Dactivity=<class>) with optional -Ddata=<uri>, lets the main looper run -Dseconds,
 * follows activities the app starts itself, prints each screen's visible texts and states and writes a PNG.
 * Options: -Dnetwork=off (no active network), -Dcookie=<name=value> (a cookie on the web home URL first).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric does not start the manifest's content providers (the Facebook SDK's init provider) itself.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            // Each provider is created with its manifest info; a null provider list creates none.
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        if (System.getProperty("network") == "off") {
            val connectivity = app.getSystemService(ConnectivityManager::class.java)
            // With no active network info, connectivity checks see the device as offline.
            shadowOf(connectivity).setActiveNetworkInfo(null)
        }
        // The cookie is set before launch so the first session check reads it; an empty value is
        // skipped.
        System.getProperty("cookie")?.takeIf { it.isNotEmpty() }?.let {
            CookieManager.getInstance().setCookie(app.getString(com.torvedor.torvedor.R.string.url_web_home), it)
        }
        // An empty -Dactivity falls back to the launcher intent; the !! throws if the app has
        // none.
        var intent = System.getProperty("activity")?.takeIf { it.isNotEmpty() }
            ?.let { Intent().setClassName(app, it) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The -Ddata option turns the intent into a VIEW intent for the same component, whichever
        // activity it targets.
        System.getProperty("data")?.takeIf { it.isNotEmpty() }?.let {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it))
        }
        // Defaults to 3 seconds; a non-numeric value throws NumberFormatException.
        val seconds = (System.getProperty("seconds") ?: "3").toLong()
        val png = File(System.getProperty("png") ?: "target/start.png")
        // Capping the loop at three hops stops activities that keep starting each other.
        for (hop in 1..3) {
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                .setup().get()
            // Advances the fake clock, running main-looper tasks that fall due within the given
            // seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
            println("== ${activity.javaClass.name}${if (activity.isFinishing) " (finishing)" else ""}")
            printTree(activity.window.decorView, "  ")
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
                println("== dialog")
                printTree(it.window!!.decorView, "  ")
            }
            writePng(activity.window.decorView, png)
            // The loop stops when nothing was started, or when the started activity belongs to
            // another package, such as a browser.
            val next = shadowOf(activity).nextStartedActivity ?: break
            println("-> started $next")
            if (next.component?.packageName != app.packageName) break
            intent = next
        }
        println("PNG: ${png.absolutePath}")
    }

    /** Prints the visible views' texts and states; a WebView shows its URL even while hidden (it shows on page load). */
    private fun printTree(view: View, indent: String, hidden: Boolean = false) {
        // Once a view is not VISIBLE, its whole subtree counts as hidden, but groups are still
        // walked so a hidden WebView can be reported.
        val hide = hidden || view.visibility != View.VISIBLE
        if (hide && view !is ViewGroup) return
        // Ids whose top byte is 0x7f belong to the app's resources; other ids, or a failed lookup,
        // give no name.
        val id = if (view.id ushr 24 == 0x7f) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val name = view.javaClass.simpleName + (id?.let { "#$it" } ?: "")
        val state = when (view) {
            is TextView -> if (view.text.isNullOrEmpty()) null else "\"${view.text}\"" + if (!view.isEnabled) " disabled" else ""
            is WebView -> "url=${shadowOf(view).lastLoadedUrl} headers=${shadowOf(view).lastAdditionalHttpHeaders}"
            is ViewPager2 -> "page ${view.currentItem + 1} of ${view.adapter?.itemCount}"
            is TabLayout -> "tab ${view.selectedTabPosition + 1} of ${view.tabCount}"
            is ProgressBar -> "progress"
            else -> null
        }
        // Hidden views are printed only when they are WebViews, marked "(hidden)".
        if (state != null && (!hide || view is WebView)) println("$indent$name $state${if (hide) " (hidden)" else ""}")
        // A WebView's own children are never walked.
        if (view is ViewGroup && view !is WebView) {
            for (i in 0 until view.childCount) printTree(view.getChildAt(i), indent, hide)
        }
    }

    private fun writePng(view: View, file: File) {
        // Each size is raised to at least 1, because createBitmap throws on a zero width or
        // height, as for a view that was never laid out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
