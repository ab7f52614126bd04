/*
 * Keeps one lifetime-value record for a single ad impression and updates it as ad events arrive,
 * then saves a snapshot of it on a single-threaded IO dispatcher. create builds the LtvAd only
 * when the LTV switch is on; until then every handler leaves the record alone. Each synchronized
 * handler changes the record and then calls performAction. prepareAction saves the record and
 * reports back when the save finishes. Close and block events also pass a block that calls test
 * and finish. releaseResources, which stop also calls, gives a banner with no close time a close
 * event before the flow ends.
 */
package com.mibefen.sdk.engine.features.ltv

import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.adformat.AdFormat
import java.util.HashSet
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import p.haeg.w.AdEventPublisher
import p.haeg.w.EventSubscription
import p.haeg.w.FeatureFlow
import p.haeg.w.FeatureSwitches
import p.haeg.w.FeatureData
import p.haeg.w.RewardedBlockTrigger
import p.haeg.w.AdParams
import p.haeg.w.SdkCoroutines
import p.haeg.w.AdSdkVersions
import p.haeg.w.ExtractedAdData
import p.haeg.w.ImpressionIds
import p.haeg.w.AdEvent
import p.haeg.w.LtvAdStorage
import org.json.JSONObject
import qj.FeatureFlowParams

/**
 * A null adFormat counts as not NATIVE in fillEventsData, so it gets the display and feature-data
 * subscriptions.
 */
class LtvAdFlow(private val adFormat: AdFormat? = null) : FeatureFlow() {

    // Single-threaded dispatcher so database writes run one after another
    private val ltvDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * Stays null when create returns early, so each handler then skips its record updates.
     */
    private var ltvAd: LtvAd? = null
    /**
     * Kept so unregisterParamsForNativeAds can unsubscribe the same instance it subscribed.
     */
    private var nativeAdParamsEvent: EventSubscription<AdParams>? = null

    @Synchronized
    internal fun onAdClicked(methodParams: Any?) {
        // performAction runs here only when a record exists, unlike the close and params handlers.
        ltvAd?.let {
            it.ad_clicks++
            performAction()
        }
    }

    @Synchronized
    internal fun onAdClosed(methodParams: Any?) {
        ltvAd?.apply {
            ad_close_ts = System.currentTimeMillis()
        }
        // Runs even when ltvAd is null, so the close path always reaches finish through this
        // block.
        performAction {
            test(false)
            finish()
        }
    }

    @Synchronized
    internal fun onAdDisplayed(methodParams: Any?) {
        ltvAd?.let {
            it.ad_display_ts = System.currentTimeMillis()
        }
        performAction()
    }

    @Synchronized
    override fun onAdFilterDataExtracted(
        data: ExtractedAdData?
    ) {
        // Only non-null empty data deletes the stored row. Null data leaves it in place. The
        // delete uses the same dispatcher as saves, so it never runs at the same time as a save.
        if (data?.isEmpty() == true) {
            val record = ltvAd
            if (record != null && !record.imp_id.isBlank()) {
                SdkCoroutines.scope().launch(ltvDispatcher) {
                    LtvAdStorage.delete(record.imp_id)
                }
            }
        }
        super.onAdFilterDataExtracted(data)
    }

    @Synchronized
    internal fun onFeatureDataPrepared(featureData: FeatureData?) {
        // A null featureData skips performAction entirely.
        featureData?.let {
            ltvAd?.let {
                it.ad_loaded_ts = featureData.loadTime
            }
            performAction()
        }
    }

    @Synchronized
    fun onAdBlocked(reasons : Array<AdBlockReason>?) {
        if (reasons == null)return
        ltvAd?.let {
            // Duplicate reason ids collapse into one entry here.
            val triggers = reasons.map { it.id }.toMutableSet()
            val adFormat = it.padf
            if (adFormat != null && adFormat == AdFormat.REWARDED.id) {

                // Rewarded ads report their own triggers for these reasons
                val replacements = mapOf(
                    AdBlockReason.APP_EXPERIENCE_FORCE_CLOSE_AD.id to RewardedBlockTrigger.REWARDED_TIME_LIMIT.id,
                    AdBlockReason.APP_EXPERIENCE_CLICKS_THRESHOLD.id to RewardedBlockTrigger.REWARDED_CLICKS_THRESHOLD_BLOCKING.id
                )
                // Example: reasons for force-close and some other id on a rewarded ad. The
                // force-close id is swapped for REWARDED_TIME_LIMIT and the other id is kept
                // unchanged.
                replacements.forEach { (value, replacement) ->
                    if (triggers.remove(value)) {
                        triggers.add(replacement)
                    }
                }
            }
            // Replaces any earlier trigger set instead of merging with it.
            it.blocked_triggers = triggers
            it.ad_close_ts = System.currentTimeMillis()
        }

        performAction {
            test(true)
            finish()
        }

    }

    fun test(isBlocked : Boolean) {

    }

    @Synchronized
    fun onAdLoaded(methodParams: Any?) {
        ltvAd?.let {
            val timeStamp = System.currentTimeMillis()
            // Example: with ad_loaded_ts at -1, it becomes now and the record is saved. An earlier
            // load time stays as it is, and performAction is not called.
            if (it.ad_loaded_ts == -1L || it.ad_loaded_ts >= timeStamp) {
                //record the load time if it is unset or not in the past
                it.ad_loaded_ts = timeStamp
                performAction()
            }
        }
    }

    @Synchronized
    fun onParamsReady(params: AdParams?) {
        params?.let {
            ltvAd?.let {
                // Overwrites the impression id that create set from ImpressionIds.
                it.imp_id = params.impressionId.toString()
                it.creative_id = params.creativeId
                it.padf = params.adFormat.id
                it.mediation = params.mediation.id
                it.mediation_ver = AdSdkVersions.versionOf(params.mediation)
                it.ad_network = params.adNetwork.id
                it.ad_network_ver = AdSdkVersions.versionOf(params.adNetwork)
                params.revenue?.let { revenue ->
                    it.revenue = revenue.optDouble("revenue", 0.0)
                }
            }

            // padf was just set from params above. If no load time was seen yet, the display time
            // copies the -1 marker.
            if (ltvAd?.padf == AdFormat.BANNER.id || ltvAd?.padf == AdFormat.NATIVE.id) {
                ltvAd?.let {
                    //Banner and native ads use the load time as display time
                    it.ad_display_ts = it.ad_loaded_ts
                }
            }
            // Runs whenever params is non-null, even without a record.
            performAction()
        }
    }

    @Synchronized
    fun onRevenueExtracted(revenue: JSONObject?) {
        ltvAd?.let { ad ->
            revenue?.let {
                ad.revenue = revenue.optDouble("revenue", 0.0)
                ad.precision = revenue.optString("precision")
                performAction()
            }
        }
    }

    override fun fillEventsData() {
        eventsData.apply {
            // Native ads get neither display nor feature-data events, so their display time comes
            // only from the banner/native copy in onParamsReady.
            if (adFormat != AdFormat.NATIVE) {
                add(EventSubscription(AdEvent.ON_AD_DISPLAYED, ::onAdDisplayed))
                add(EventSubscription(AdEvent.ON_FEATURE_DATA_PREPARED, ::onFeatureDataPrepared))
            }

            add(EventSubscription(AdEvent.ON_AD_LOADED, ::onAdLoaded))
            add(EventSubscription(AdEvent.ON_AD_BLOCKED, ::onAdBlocked))
            add(EventSubscription(AdEvent.ON_AD_CLOSED, ::onAdClosed))
            add(EventSubscription(AdEvent.ON_PARAMS_READY, ::onParamsReady))
            add(EventSubscription(AdEvent.ON_REVENUE_EXTRACTED, ::onRevenueExtracted))
            add(EventSubscription(AdEvent.ON_AD_CLICKED, ::onAdClicked))
        }
    }

    /**
     * Subscribes onParamsReady to a publisher passed in by the caller, on top of the subscriptions
     * in eventsData.
     */
    fun registerParamsForNativeAds(publisher: AdEventPublisher) {
        if (!FeatureSwitches.isLtvEnabled()) return
        nativeAdParamsEvent =
            EventSubscription(
                AdEvent.ON_PARAMS_READY,
                ::onParamsReady
            )
        nativeAdParamsEvent?.let {
            publisher.subscribe(it)
        }
    }

    fun unregisterParamsForNativeAds(publisher: AdEventPublisher) {
        if (!FeatureSwitches.isLtvEnabled()) return
        nativeAdParamsEvent?.let { event ->
            publisher.unsubscribe(event)
            nativeAdParamsEvent = null
        }
    }

    override fun <T> prepareAction(data: T?, onResult: ((Unit) -> Unit)?) {

        // onResult fires only if a save was launched. With no record or a blank imp_id it is never
        // invoked.
        updateRecordInDB {
            onResult?.invoke(Unit)
        }

    }

    override fun releaseResources() {
        // A banner whose close time is still -1 goes through onAdClosed, which stamps the close
        // time, saves the record and finishes. Every other case finishes directly.
        if (ltvAd?.padf == AdFormat.BANNER.id && ltvAd?.ad_close_ts?.equals(-1L) == true) {
            onAdClosed(null)
        } else finish()
    }

    override fun stop() {
        releaseResources()
    }

    /**
     * Persists a snapshot of the current [ltvAd] record into the database
     * when the record has an impression id.
     *
     * @param dbUpdateCallback Optional callback invoked when the DB update completes.
     */
    private fun updateRecordInDB(
        dbUpdateCallback: (() -> Unit)? = null
    ): LtvAd? {
        // Get the current record
        val record = ltvAd ?: return null
        // Records without an impression id are not stored
        if (!record.imp_id.isBlank()) {
            // Store a copy with its own set of blocked triggers
            val ad = record.copy(blocked_triggers = HashSet(record.blocked_triggers))
            // The snapshot is taken before launching, so fields changed by later events do not
            // alter what this save writes.
            SdkCoroutines.scope().launch(ltvDispatcher) {
                LtvAdStorage.save(ad)
            }.invokeOnCompletion {
                // invokeOnCompletion fires whether the save finished, threw or was cancelled.
                dbUpdateCallback?.invoke()
            }
        }
        // Returns the live record, not the saved copy.
        return record
    }

    override fun create(params: FeatureFlowParams): FeatureFlow? {
        // With LTV switched off no record exists and no flow is created.
        if (!FeatureSwitches.isLtvEnabled()) return null
        // Starts with the current impression id. onParamsReady replaces it once params arrive.
        ltvAd = LtvAd(
            ImpressionIds.current().toString()
        )
        return super.create(params)
    }
}
