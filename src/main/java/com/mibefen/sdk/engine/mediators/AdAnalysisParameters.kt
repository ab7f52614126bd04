/*
 * The input to analyzeAd, whose network selects the registered protocol, and the callback that
 * receives that protocol's properties or null.
 */
package com.mibefen.sdk.engine.mediators

import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

data class AdAnalysisParameters(val ad: Any, val adFormat: AdFormat, val adNetwork: AdSdk)

fun interface AHAnalyzeListener {
    fun onAdAnalyzed(ad: Any, properties: AdQualityAdNetworkProperties?)
}
