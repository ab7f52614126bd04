/*
 * Holds the verification result and the callback interfaces that AdQualityAdapterManager drives.
 */
package com.mibefen.sdk.adapter

import com.mibefen.sdk.engine.AdBlockReason

enum class VerificationStatus {
    VERIFIED,
    DO_NOT_WAIT
}

fun interface AdQualityListener {
    fun onAdBlocked(ad: Any, reasons: Array<AdBlockReason>)
}

fun interface AdapterMismatchListener {
    fun onAdapterMismatch(description: String)
}

/**
 * Handed in by a custom ad network through CustomAdNetworkAdapter.initAdQualityService.
 */
interface AdQualityAdNetworkProtocol {
    /**
     * A null result makes analyzeAd track nothing, while it still calls its listener.
     */
    fun getAdNetworkProperties(ad: Any): AdQualityAdNetworkProperties?

    fun getAdNetworkSdkVersion(): String
}
