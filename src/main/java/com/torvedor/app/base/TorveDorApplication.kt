/*
 * Configures process-wide services when the application starts: a per-process WebView data
 * directory, Bugsnag, Datadog RUM, logs, traces and NDK crash reports, AppsFlyer deep linking, and
 * the tracking use case. AppsFlyer deep-link results flow through handleDeepLink, which checks the
 * result status and skips deferred links. It then sorts direct links into ESP-resolved links and
 * normal links before passing the mapped data to DeepLinkManager. The mapper and manager used
 * there are lateinit injected fields, read only when a result arrives.
 */
package com.torvedor.app.base

import android.app.Application
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.WebView
import app.BaseApplication
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkResult
import com.bugsnag.android.Bugsnag
import com.datadog.android.Datadog
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.log.Logs
import com.datadog.android.log.LogsConfiguration
import com.datadog.android.ndk.NdkCrashReports
import com.datadog.android.privacy.TrackingConsent
import com.datadog.android.rum.Rum
import com.datadog.android.rum.RumConfiguration
import com.datadog.android.rum.tracking.NavigationViewTrackingStrategy
import com.datadog.android.trace.AndroidTracer
import com.datadog.android.trace.Trace
import com.datadog.android.trace.TraceConfiguration
import com.torvedor.torvedor.R
import deeplink.DeepLinkManager
import deeplink.DeepLinkParameter
import io.opentracing.util.GlobalTracer
import javax.inject.Inject
import logging.DebugLog
import mapper.DeepLinkDataMapper
import org.json.JSONException
import tracking.TrackingUseCase

/**
 * A custom [BaseApplication] that sets up Datadog, AppsFlyer and tracking on startup.
 */
open class TorveDorApplication : BaseApplication() {
    @Inject
    lateinit var trackingUseCase: TrackingUseCase

    @Inject
    lateinit var deepLinkDataMapper: DeepLinkDataMapper

    @Inject
    lateinit var deepLinkManager: DeepLinkManager

    override fun onCreate() {
        super.onCreate()
        // The WebView suffix is set first because WebView accepts it only before WebView is first
        // used in the process.
        setWebViewDataDirectory()
        Bugsnag.start(this)
        initDatadog()
        initAppsFlyer()
        startTracking()
    }

    private fun initDatadog() {
        val clientToken = getString(R.string.datadog_client_token)
        val applicationId = getString(R.string.datadog_application_id)
        val environmentName = getString(R.string.datadog_environment_name)
        val trackingConsent = TrackingConsent.GRANTED
        // The threshold is kept as a string resource and parsed with toLong when RUM is enabled,
        // so a non-numeric value throws NumberFormatException there.
        val durationThresholdInMs = getString(R.string.datadog_duration_threshold)
        // RUM views follow the destinations of the navigation host with id main_host_fragment, the
        // same host that SplashActivity looks up.
        val rumTrackedHostFragment = NavigationViewTrackingStrategy(
            R.id.main_host_fragment,
            false
        )
        // Datadog treats requests to these hosts as first-party, so tracing headers are added to
        // them.
        val firstPartyHosts = listOf(
            "datadoghq.com",
            "shopbrand.example"
        )
        val configuration =
            Configuration.Builder(clientToken, environmentName, "production")
                .setFirstPartyHosts(firstPartyHosts)
                .build()

        Datadog.setVerbosity(Log.VERBOSE)
        // Datadog is initialized before RUM, logs and tracing are enabled, since those features
        // attach to the initialized SDK.
        Datadog.initialize(this, configuration, trackingConsent)

        // Setup RUM tracking
        Rum.enable(
            RumConfiguration.Builder(applicationId)
                .trackUserInteractions()
                .trackLongTasks(durationThresholdInMs.toLong())
                .useViewTrackingStrategy(rumTrackedHostFragment)
                .build()
        )

        // Setup log tracking
        Logs.enable(LogsConfiguration.Builder().build())

        // Setup span tracking
        Trace.enable(TraceConfiguration.Builder().build())
        // registerIfAbsent leaves in place any tracer already registered as the global one.
        GlobalTracer.registerIfAbsent(AndroidTracer.Builder().build())

        NdkCrashReports.enable()
    }

    private fun initAppsFlyer() {
        val appsFlyer = AppsFlyerLib.getInstance()

        appsFlyer.setDebugLog(
            false
        )

        // process the one-link deep links in addition to click links
        appsFlyer.setOneLinkCustomDomain(
            getString(R.string.appsflyer_click_domain),
            getString(R.string.appsflyer_onelink_domain)
        )

        // ESP links will be resolved and deep link flow will be continued natively
        val espDomains = arrayOf<String>(
            getString(R.string.appsflyer_resolve_domain_1),
            getString(R.string.appsflyer_resolve_domain_2),
            getString(R.string.appsflyer_resolve_domain_3)
        )

        // The same array is captured by the deep-link callback below, where a link's original host
        // must match one of these entries.
        appsFlyer.setResolveDeepLinkURLs(
            *espDomains
        )

        // The API key comes from resources, and no conversion listener is passed.
        appsFlyer.init(
            getString(R.string.appsflyer_api_key),
            null,
            this
        )

        AppsFlyerLib.getInstance().start(
            this
        )

        // Every deep-link result from AppsFlyer is handed to handleDeepLink together with the
        // resolve domains.
        AppsFlyerLib.getInstance()
            .subscribeForDeepLink { result ->
                handleDeepLink(
                    result,
                    espDomains
                )
            }
    }

    private fun startTracking() {
        trackingUseCase.start()
    }

    /**
     * Gives [WebView] a separate data directory when running in a process other than the main one.
     *
     * @see [WebView.setDataDirectorySuffix]
     */
    private fun setWebViewDataDirectory() {
        // getProcessName needs API 28. The main process is named after the package, so only
        // secondary processes, such as com.example:remote, get a suffix, equal to their own
        // process name.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            this.packageName != Application.getProcessName()
        ) {
            WebView.setDataDirectorySuffix(Application.getProcessName())
        }
    }

    /**
     * Routes only FOUND results that carry a DeepLink object. Deferred links are logged and
     * dropped. Direct links with an original link in the click event go through the ESP check, and
     * direct links without one are mapped and routed with false.
     */
    private fun handleDeepLink(result: DeepLinkResult, espDomains: Array<String>) {
        if (isDeepLinkFound(result)) {
            val deepLinkObj: DeepLink? = result.deepLink

            if (deepLinkObj != null) {
                try {
                    // If building the log string throws, the deep link is abandoned.
                    DebugLog.log("The DeepLink data is: $deepLinkObj")
                } catch (e: Exception) {
                    DebugLog.log("DeepLink data came back null")
                    return
                }

                if (deepLinkObj.isDeferred == true) {
                    DebugLog.log("This is a deferred deep link")
                } else {
                    DebugLog.log("This is a direct deep link")

                    // getString throws JSONException when the click event lacks the original link
                    // key, which sends the link to the normal flow in the catch block.
                    try {
                        // check to see if this was an ESP link.
                        val originalLink = Uri.parse(deepLinkObj.clickEvent.getString(DeepLinkParameter.OriginalLink.key))
                        DebugLog.log("This is a resolved ESP flow")
                        val espDomain = originalLink.host
                        DebugLog.log("ESP host found: $espDomain")

                        // The ESP host must equal one of the three resolve domains exactly; a
                        // mismatch is only logged.
                        if (espDomains.contains(espDomain ?: "")) {
                            DebugLog.log("The ESP domain matches")
                            // optString yields an empty string when the source link is missing,
                            // which gives an empty sourceDomain that fails both host checks.
                            val sourceURL = deepLinkObj.clickEvent.optString(DeepLinkParameter.SourceLink.key)
                            val sourceDomain = Uri.parse(sourceURL).host.orEmpty()
                            // Example: a source host of brand.onelink.me, or one starting with
                            // click.shopbrand., or a source URL identical to the original link is
                            // routed with true; any other source goes to routeDeferred.
                            val deepLinkData = deepLinkDataMapper.map(deepLinkObj.clickEvent)

                            /*
                            If the original link and source link matches or it is a OneLink match then treat the ESP link
                            as a normal flow
                            */
                            if (originalLink.toString() == sourceURL || sourceDomain.contains(".onelink.me") || sourceDomain.startsWith("click.shopbrand.")) {
                                DebugLog.log("The ESP link is a OneLink link. Deep link continues normally")
                                deepLinkManager.route(deepLinkData, true)
                            } else {
                                deepLinkManager.routeDeferred(deepLinkData)
                            }
                        } else {
                            DebugLog.log("The ESP domain found doesn't match the domain we wish to resolve")
                        }
                    } catch (e: JSONException) {
                        // A missing original link means a plain direct link, which is routed with
                        // false.
                        DebugLog.log("original_link was NOT found in deeplink data. This is a normal flow.")
                        val deepLinkData = deepLinkDataMapper.map(deepLinkObj.clickEvent)
                        deepLinkManager.route(deepLinkData, false)
                    }
                }
            } else {
                DebugLog.log("Missing App Deeplink")
            }
        }
    }

    private fun isDeepLinkFound(result: DeepLinkResult): Boolean {
        // FOUND is the only status that lets handleDeepLink proceed; NOT_FOUND and every other
        // status, including errors, return false after logging.
        return when (result.status) {
            DeepLinkResult.Status.FOUND -> {
                DebugLog.log("Deep link found")
                true
            }
            DeepLinkResult.Status.NOT_FOUND -> {
                DebugLog.log("Deep link not found")
                false
            }
            else -> {
                // This branch will be triggered in case of DeepLinkResult.Error
                // Error will hold DeepLinkResult.Error instance
                val deepLinkError: DeepLinkResult.Error? = result.error
                DebugLog.log("There was an error getting Deep Link data: $deepLinkError")
                false
            }
        }
    }
}
