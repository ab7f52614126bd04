/*
 * Holds one ad's mediation unit id, format, network and its unit id, content type, content and
 * creative id; the WebView defaults to null and the targeting map to an empty HashMap.
 */
package com.mibefen.sdk.adapter

import android.webkit.WebView
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat

data class AdQualityAdNetworkProperties(
    val mediationAdUnitId: String,
    val adFormat: AdFormat,
    val adNetwork: AdSdk,
    val adNetworkUnitId: String,
    val contentType: AdDataType,
    val content: String,
    val creativeId: String,
    val webViewRef: WebView? = null,
    val customTargetingMap: Map<String, Any?>? = HashMap()
)
