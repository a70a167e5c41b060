/*
 * Checks what the application starts at launch and how its AppsFlyer deep-link listener turns
 * results into DeepLinkManager actions. subscribedListener finds that listener by reflection,
 * deliver builds a DeepLink from JSON through its non-public constructor and hands it to the
 * listener, and the test then collects the first three actions and the Routing log lines.
 */
package com.torvedor.app.base

import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult
import com.datadog.android.Datadog
import deeplink.DeepLinkManager.Action
import io.opentracing.util.GlobalTracer
import java.lang.reflect.Modifier
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** App start, and the AppsFlyer deep-link results handed to the listener the app subscribed. */
@RunWith(RobolectricTestRunner::class)
class TorveDorApplicationTest {

    private val app get() = RuntimeEnvironment.getApplication() as TorveDorApplication

    /** The SDK keeps the subscribed listener in obfuscated fields: search its object graph. */
    private fun subscribedListener(): DeepLinkListener {
        // Identity hashes of the objects already queued, so that cycles in the object graph are
        // not walked twice.
        val seen = HashSet<Int>()
        var level = listOf<Any>(AppsFlyerLib.getInstance())
        // Searches breadth-first, at most five levels below the SDK instance, and gives up with an
        // error after that.
        repeat(5) {
            val values = level.flatMap { obj ->
                generateSequence<Class<*>>(obj.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
                    .filter { !Modifier.isStatic(it.modifiers) && !it.type.isPrimitive }
                    .mapNotNull { f -> runCatching { f.isAccessible = true; f.get(obj) }.getOrNull() }.toList()
            }
            // Takes the first listener found on the current level.
            values.firstOrNull { it is DeepLinkListener }?.let { return it as DeepLinkListener }
            // Only SDK objects not seen before go on to the next level, which keeps the search
            // inside the library.
            level = values.filter { it.javaClass.name.startsWith("com.appsflyer") && seen.add(System.identityHashCode(it)) }
        }
        error("no DeepLinkListener subscribed")
    }

    private fun deliver(clickEvent: String?) {
        val deepLink = clickEvent?.let {
            // A null event skips this step, so the result carries no deep link and only the "not
            // found" log follows.
            DeepLink::class.java.getDeclaredConstructor(JSONObject::class.java)
                .apply { isAccessible = true }.newInstance(JSONObject(it))
        }
        subscribedListener().onDeepLinking(DeepLinkResult(deepLink, null))
    }

    @Test
    fun startsSdksAndRoutesAppsFlyerDeepLinks() {
        assertTrue(Datadog.isInitialized())
        assertTrue(GlobalTracer.isRegistered())
        // Shared fields for the first two deliveries, which differ only in the link. Both become
        // the shop page, with the path /shop resolved against the site home.
        val esp = """"original_link":"https://email.shopbrand.example/c/1","deep_link_value":"/shop""""
        deliver("""{$esp,"link":"https://shopbrand.onelink.me/abc"}""")
        deliver("""{$esp,"link":"https://tracker.example/r/1"}""")
        deliver("""{"original_link":"https://unknown.example/c/1","deep_link_value":"/shop"}""")
        deliver("""{"deep_link_value":"https://www.torvedor.example/a"}""")
        deliver("""{"deep_link_value":"/b","is_deferred":true}""")
        deliver(null)
        val shop = "https://www.torvedor.example/shop"
        // The three actions come from the first, second and fourth deliveries. The delivery with
        // an unknown original link adds nothing ahead of them.
        assertEquals(
            listOf(Action.Webpage(shop), Action.Webpage(shop), Action.Webpage("https://www.torvedor.example/a")),
            runBlocking { app.deepLinkManager.actions().take(3).toList() }
        )
        val logs = ShadowLog.getLogs().map { it.msg }
        // The second delivery is logged as deferred even though it sets no is_deferred flag. The
        // fifth, flagged as deferred, gives no Routing line.
        assertEquals(
            listOf("Routing deep link $shop (OneLink: true)", "Routing deferred deep link $shop",
                "Routing deep link https://www.torvedor.example/a (OneLink: false)"),
            logs.filter { it.startsWith("Routing") }
        )
        assertTrue(logs.contains("This is a deferred deep link"))
        assertTrue(logs.contains("Deep link not found"))
    }
}
