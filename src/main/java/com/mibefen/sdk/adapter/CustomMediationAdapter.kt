/*
 * Lets a mediation adapter forward ad lifecycle events, display notices, analysis and verification
 * requests to the manager returned by MibeFen.useAsDirectMediation(). Every forwarding method does
 * nothing when that manager is null. getAdapterVersion is the only member without a body, so it is
 * all an implementer has to supply. Readiness and ad-state queries skip the manager and ask
 * MibeFen directly. Calls made while no manager is available are dropped, and verifyAd then
 * reports DO_NOT_WAIT.
 */
package com.mibefen.sdk.adapter

import android.content.Context
import com.mibefen.sdk.configuration.AHSdkConfiguration
import com.mibefen.sdk.engine.AdStateResult
import com.mibefen.sdk.engine.MibeFen
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.listeners.OnMibeFenInitializationCompleteListener
import com.mibefen.sdk.engine.mediators.AHAnalyzeListener
import com.mibefen.sdk.engine.mediators.AdAnalysisParameters

interface CustomMediationAdapter {

    fun getAdapterVersion(): String

    fun initializeSDK(
        context: Context,
        configuration: AHSdkConfiguration,
        listener: OnMibeFenInitializationCompleteListener? = null
    ) {
        // With no manager, nothing happens here and the listener is not called from this method.
        getAdapterManager()?.initializeSDK(context, configuration, listener)
    }

    fun isMibeFenReady(): Boolean {
        return MibeFen.isInitialized()
    }

    /**
     * The manager is looked up again on each call rather than cached, so each method uses whatever
     * MibeFen returns at that moment.
     */
    private fun getAdapterManager(): AdQualityAdapterManager? {
        return MibeFen.useAsDirectMediation()
    }

    fun onAdDisplayed(ad: Any, format: AdFormat) {
        getAdapterManager()?.onAdDisplayed(ad, format)
    }

    fun onAdClicked(ad: Any, format: AdFormat) {
        getAdapterManager()?.adClicked(ad, format)
    }

    fun onAdClosed(ad: Any, format: AdFormat) {
        getAdapterManager()?.adClosed(ad, format)
    }

    fun removeAd(ad: Any, format: AdFormat) {
        // The manager's removeAd takes the format first, the reverse of this method's parameter
        // order.
        getAdapterManager()?.removeAd(format, ad)
    }

    fun analyzeAd(parameters: AdAnalysisParameters, listener: AHAnalyzeListener) {
        getAdapterManager()?.analyzeAd(parameters, listener)
    }

    fun setAdapterMismatchInfoListener(listener: AdapterMismatchListener) {
        getAdapterManager()?.setAdapterMismatchInfoListener(listener)
    }

    fun onDisplayAd(
        ad: Any,
        adFormat: AdFormat,
        adUnitId: String? = null,
        adContentType: Int,
        content: String? = null,
        creativeId: String? = null,
        adNetwork: String? = null,
        adNetworkUnitId: String? = null,
        customTargetingMap: Map<String, Any?>? = null,
        listener: AdQualityListener? = null
    ) {
        // Unlike verifyAd, this returns nothing and forwards content unchanged, so it may be null.
        getAdapterManager()?.displayingAd(
            ad,
            adFormat,
            adUnitId,
            adContentType,
            content,
            creativeId,
            adNetwork,
            adNetworkUnitId,
            customTargetingMap,
            listener
        )
    }

    fun verifyAd(
        ad: Any,
        adFormat: AdFormat,
        adUnitId: String? = null,
        adContentType: Int,
        content: String? = null,
        creativeId: String? = null,
        adNetwork: String? = null,
        adNetworkUnitId: String? = null,
        customTargetingMap: Map<String, Any?>? = null,
        listener: AdQualityListener
    ): VerificationStatus {
        // A null content is sent as an empty string, and a missing manager or a null result both
        // yield DO_NOT_WAIT.
        return getAdapterManager()?.verifyAd(
            ad,
            adFormat,
            adUnitId,
            adContentType,
            content ?: "",
            creativeId,
            adNetwork,
            adNetworkUnitId,
            customTargetingMap,
            listener
        ) ?: VerificationStatus.DO_NOT_WAIT
    }

    /**
     * Only interstitial and rewarded formats have a state lookup; a null or any other format
     * yields UNKNOWN without querying MibeFen.
     */
    fun getAdState(adFormat: AdFormat? = null, ad: Any): AdStateResult {
        return when(adFormat) {
            AdFormat.INTERSTITIAL -> {
                MibeFen.getInterstitialState(ad)
            }
            AdFormat.REWARDED -> {
                MibeFen.getRewardedState(ad)
            }
            else -> AdStateResult.UNKNOWN
        }
    }
}
