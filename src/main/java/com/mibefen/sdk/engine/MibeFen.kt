/*
 * Gives the process a single AdQualityAdapterManager; initialization, tracking and state lookups
 * all reach that same instance, so state queries see only ads it tracks.
 */
package com.mibefen.sdk.engine

import com.mibefen.sdk.adapter.AdQualityAdapterManager
import com.mibefen.sdk.engine.adformat.AdFormat

object MibeFen {

    /**
     * There before initialization, so that initialization itself goes through it.
     */
    private val adapterManager = AdQualityAdapterManager()

    fun useAsDirectMediation(): AdQualityAdapterManager = adapterManager

    fun isInitialized(): Boolean = adapterManager.isInitialized()

    /**
     * Gives UNKNOWN for an ad tracked under another format.
     */
    fun getInterstitialState(ad: Any): AdStateResult = adapterManager.getAdState(ad, AdFormat.INTERSTITIAL)

    fun getRewardedState(ad: Any): AdStateResult = adapterManager.getAdState(ad, AdFormat.REWARDED)
}
