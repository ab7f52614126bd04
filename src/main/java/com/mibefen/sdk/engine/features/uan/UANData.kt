/*
 * One unsupported ad network record, timestamped at creation unless given. DataConvertor maps it
 * to and from a uan_table row.
 */
package com.mibefen.sdk.engine.features.uan

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

data class UANData(
    val failureReason: UANFailureReason?,
    val description: String,
    val presentationAdFormat: AdFormat,
    val adNetworkVersion: String,
    val adNetwork: AdSdk,
    val timestamp: Long = System.currentTimeMillis(),
    val quantity: Int = 0
)
