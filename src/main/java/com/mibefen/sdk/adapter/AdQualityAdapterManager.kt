/*
 * Follows ads by their object identity from first sight to removal, applying the time limit and
 * clicks threshold rules. verifyAd, displayingAd and analyzeAd all go through track, which creates
 * a TrackedAd with its own publisher and LTV flow on first sight and then sends the load, feature,
 * params and revenue events. Display, click and close calls reach only tracked ads and are
 * forwarded to that ad's publisher. A display may start a delayed job, and a click may reach the
 * threshold; both end in block, which marks the ad BLOCKED and tells its listener. Nothing is
 * tracked until initializeSDK has run, and removeAd ends tracking.
 */
package com.mibefen.sdk.adapter

import android.content.Context
import com.mibefen.sdk.configuration.AHSdkConfiguration
import com.mibefen.sdk.configuration.TimeLimitConfig
import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.AdStateResult
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.features.ltv.LtvAdFlow
import com.mibefen.sdk.engine.features.uan.UANData
import com.mibefen.sdk.engine.features.uan.UANDataHandler
import com.mibefen.sdk.engine.features.uan.UANFailureReason
import com.mibefen.sdk.engine.listeners.OnMibeFenInitializationCompleteListener
import com.mibefen.sdk.engine.mediators.AHAnalyzeListener
import com.mibefen.sdk.engine.mediators.AdAnalysisParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import p.haeg.w.AdEvent
import p.haeg.w.AdEventPublisher
import p.haeg.w.AdParams
import p.haeg.w.AdQualityService
import p.haeg.w.DbManager
import p.haeg.w.ExtractedAdData
import p.haeg.w.FeatureData
import p.haeg.w.ImpressionIds
import p.haeg.w.SdkCoroutines
import qj.FeatureFlowParams
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks each ad through its life, sends its events to its LTV flow and applies the app-experience
 * rules: the time limit per ad format and network, and the clicks threshold.
 */
class AdQualityAdapterManager {

    /**
     * Written last in initializeSDK, after the configuration and the database. A thread that reads
     * true here therefore also sees both of them.
     */
    @Volatile
    private var initialized = false

    /**
     * Until initializeSDK replaces it, this has no mediation, no time limits and a threshold of 0.
     * DashboardEngine reads it as it stands.
     */
    var configuration = AHSdkConfiguration(AdSdk.NONE)
        private set

    /**
     * Only one listener is kept, and a later set replaces it. With none set, mismatches are still
     * written to the UAN store.
     */
    private var mismatchListener: AdapterMismatchListener? = null
    /**
     * Keyed by the ad object itself, so the ad's equals and hashCode decide identity. An entry
     * stays until removeAd.
     */
    private val ads = ConcurrentHashMap<Any, TrackedAd>()

    /**
     * Format, listener, impression id and flow come from the first track call for the ad and are
     * kept by later calls; network is rewritten by each call.
     */
    private class TrackedAd(
        val format: AdFormat,
        val publisher: AdEventPublisher,
        val listener: AdQualityListener?,
        val impressionId: UUID,
        val flow: LtvAdFlow
    ) {
        // Fixed when the entry is created, so a repeated track call sends the same load time
        // again.
        val loadTime = System.currentTimeMillis()
        var network = AdSdk.NONE
        // Only block changes this, and nothing sets it back to VERIFIED.
        var state = AdStateResult.VERIFIED
        // Counted only while the configured threshold is above 0.
        var clicks = 0
        // The pending job from the latest display. It is cancelled by a new display, by close and
        // by removal.
        var timeLimit: Job? = null
    }

    fun isInitialized(): Boolean = initialized

    /**
     * Runs on the caller's thread and calls the listener before returning. A second call replaces
     * the configuration and opens the database again.
     */
    fun initializeSDK(
        context: Context,
        configuration: AHSdkConfiguration,
        listener: OnMibeFenInitializationCompleteListener?
    ) {
        this.configuration = configuration
        // Must come before the flag is set, because DbManager.get throws until open has run.
        DbManager.open(context)
        initialized = true
        listener?.onComplete()
    }

    fun setAdapterMismatchInfoListener(listener: AdapterMismatchListener) {
        mismatchListener = listener
    }

    /**
     * Before initialization this returns DO_NOT_WAIT without tracking the ad; afterwards it always
     * tracks it and returns VERIFIED.
     */
    fun verifyAd(
        ad: Any,
        adFormat: AdFormat,
        adUnitId: String?,
        adContentType: Int,
        content: String,
        creativeId: String?,
        adNetwork: String?,
        adNetworkUnitId: String?,
        customTargetingMap: Map<String, Any?>?,
        listener: AdQualityListener
    ): VerificationStatus {
        if (!initialized) return VerificationStatus.DO_NOT_WAIT
        track(ad, adFormat, creativeId, adNetwork, customTargetingMap, listener)
        return VerificationStatus.VERIFIED
    }

    /**
     * The same tracking as verifyAd, but with no result and an optional listener. Before
     * initialization it does nothing.
     */
    fun displayingAd(
        ad: Any,
        adFormat: AdFormat,
        adUnitId: String?,
        adContentType: Int,
        content: String?,
        creativeId: String?,
        adNetwork: String?,
        adNetworkUnitId: String?,
        customTargetingMap: Map<String, Any?>?,
        listener: AdQualityListener?
    ) {
        if (initialized) track(ad, adFormat, creativeId, adNetwork, customTargetingMap, listener)
    }

    /**
     * Starts from the format passed in here, not from the tracked format.
     */
    fun onAdDisplayed(ad: Any, format: AdFormat) {
        val tracked = ads[ad] ?: return
        tracked.publisher.send(AdEvent.ON_AD_DISPLAYED, null)
        // mergeWith changes its receiver, so the configuration's own objects are never merged into
        val limits = configuration.timeLimits.fold(TimeLimitConfig(format)) { merged, config -> merged.mergeWith(config) }
        // The shortest limit whose network set holds this ad's network wins. With {30: [ADMOB],
        // 10: [ADMOB, UNITY]}, an ADMOB ad gets 10 s; an APPLOVIN ad matches no key and gets no
        // job.
        val seconds = limits.timeLimitInSeconds.filterValues { tracked.network in it }.keys.minOrNull() ?: return
        // Cancels the earlier job, so a second display restarts the countdown instead of leaving
        // two jobs running.
        tracked.timeLimit?.cancel()
        // Runs on the main thread, so block and the listener callback happen there. delay is
        // cancellable, so a close or removal before expiry stops the block.
        tracked.timeLimit = SdkCoroutines.scope().launch(Dispatchers.Main) {
            delay(seconds * 1000L)
            // The ad stays tracked after this block; only its state and the listener change.
            block(ad, tracked, AdBlockReason.APP_EXPERIENCE_FORCE_CLOSE_AD)
        }
    }

    fun adClicked(ad: Any, format: AdFormat) {
        val tracked = ads[ad] ?: return
        tracked.publisher.send(AdEvent.ON_AD_CLICKED, null)
        val threshold = configuration.clicksThreshold
        // The check is == rather than >=, so the block fires once. With a threshold of 3, the
        // third click blocks and the fourth click only counts.
        if (threshold > 0 && ++tracked.clicks == threshold) {
            block(ad, tracked, AdBlockReason.APP_EXPERIENCE_CLICKS_THRESHOLD)
        }
    }

    /**
     * The entry stays until removeAd, so later queries still see its state.
     */
    fun adClosed(ad: Any, format: AdFormat) {
        val tracked = ads[ad] ?: return
        // Cancelling here keeps an ad that is closed before its limit from being blocked.
        tracked.timeLimit?.cancel()
        tracked.publisher.send(AdEvent.ON_AD_CLOSED, null)
    }

    /**
     * Later events for this ad are ignored. If the ad is tracked again, it gets a new entry,
     * impression id and flow.
     */
    fun removeAd(format: AdFormat, ad: Any) {
        val tracked = ads.remove(ad) ?: return
        tracked.timeLimit?.cancel()
        tracked.flow.stop()
    }

    /**
     * properties is null when no protocol is registered for the network or when the protocol
     * returns null.
     */
    fun analyzeAd(parameters: AdAnalysisParameters, listener: AHAnalyzeListener) {
        val properties = AdQualityService.protocolOf(parameters.adNetwork)?.getAdNetworkProperties(parameters.ad)
        // This runs before track, so an ad first seen here gives its flow no extracted data; only
        // the flow of an already tracked ad receives it.
        ads[parameters.ad]?.flow?.onAdFilterDataExtracted(ExtractedAdData(properties))
        // Tracking uses the format and network from the properties, not the ones in the
        // parameters.
        if (properties != null && initialized) {
            track(
                parameters.ad, properties.adFormat, properties.creativeId, properties.adNetwork.name,
                properties.customTargetingMap, null
            )
        }
        // The listener is called synchronously every time, including with null properties and
        // before initialization.
        listener.onAdAnalyzed(parameters.ad, properties)
    }

    /**
     * The state of a tracked ad of that format; UNKNOWN for any other.
     */
    fun getAdState(ad: Any, format: AdFormat): AdStateResult =
        ads[ad]?.takeIf { it.format == format }?.state ?: AdStateResult.UNKNOWN

    /**
     * Serializes tracking, so two concurrent first calls for one ad create one entry and one flow.
     * Without it, getOrPut's factory could run twice.
     */
    @Synchronized
    private fun track(
        ad: Any,
        format: AdFormat,
        creativeId: String?,
        adNetwork: String?,
        customTargetingMap: Map<String, Any?>?,
        listener: AdQualityListener?
    ) {
        // Names match case-insensitively, so "admob" gives ADMOB. An unknown name is reported as a
        // mismatch; a null name silently gives NONE.
        val network = AdSdk.entries.find { it.name.equals(adNetwork, ignoreCase = true) }
        if (network == null && adNetwork != null) reportMismatch(format, adNetwork)
        val tracked = ads.getOrPut(ad) {
            val publisher = AdEventPublisher()
            // The flow's record starts with the impression id that ImpressionIds holds
            val impressionId = ImpressionIds.next()
            // The flow is created with the ad's publisher before any event below is sent.
            TrackedAd(format, publisher, listener, impressionId, LtvAdFlow(format).apply { create(FeatureFlowParams(publisher)) })
        }
        // An unmatched name sets NONE here, even if an earlier call had matched one.
        tracked.network = network ?: AdSdk.NONE
        // Revenue is sent only when the map has a "revenue" key, and then the whole map becomes
        // the JSONObject.
        val revenue = customTargetingMap?.takeIf { it.containsKey("revenue") }?.let { JSONObject(it) }
        // Every track call sends these events again in this order. For example, verifyAd followed
        // by displayingAd for one ad sends ON_AD_LOADED twice.
        with(tracked.publisher) {
            send(AdEvent.ON_AD_LOADED, null)
            send(AdEvent.ON_FEATURE_DATA_PREPARED, FeatureData(tracked.loadTime))
            send(
                AdEvent.ON_PARAMS_READY,
                AdParams(tracked.impressionId, creativeId, format, configuration.mediation, tracked.network, revenue)
            )
            revenue?.let { send(AdEvent.ON_REVENUE_EXTRACTED, it) }
        }
    }

    /**
     * The listener is called on the caller's thread. The UAN write runs later on the SDK scope,
     * which has no dispatcher of its own and so uses Dispatchers.Default.
     */
    private fun reportMismatch(format: AdFormat, adNetwork: String) {
        val description = UANFailureReason.UNSUPPORTED_ADNETWORK.getDescription(adNetwork)
        mismatchListener?.onAdapterMismatch(description)
        SdkCoroutines.scope().launch {
            UANDataHandler.createOrUpdateUAN(
                UANData(UANFailureReason.UNSUPPORTED_ADNETWORK, description, format, "", AdSdk.NONE)
            )
        }
    }

    /**
     * State is set first, so getAdState already reports BLOCKED when the listener runs. The
     * listener is null when the ad was first tracked through analyzeAd.
     */
    private fun block(ad: Any, tracked: TrackedAd, reason: AdBlockReason) {
        tracked.state = AdStateResult.BLOCKED
        tracked.publisher.send(AdEvent.ON_AD_BLOCKED, arrayOf(reason))
        tracked.listener?.onAdBlocked(ad, arrayOf(reason))
    }
}
