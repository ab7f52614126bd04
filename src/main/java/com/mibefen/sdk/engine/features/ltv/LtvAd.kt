package com.mibefen.sdk.engine.features.ltv

/**
 * One impression's lifetime values; the timestamps are -1 until set.
 */
data class LtvAd(
    var imp_id: String,
    var ad_clicks: Int = 0,
    var ad_close_ts: Long = -1,
    var ad_display_ts: Long = -1,
    var ad_loaded_ts: Long = -1,
    var blocked_triggers: Set<Int> = HashSet(),
    var padf: Int? = null,
    var creative_id: String? = null,
    var mediation: Int? = null,
    var mediation_ver: String? = null,
    var ad_network: Int? = null,
    var ad_network_ver: String? = null,
    var revenue: Double = 0.0,
    var precision: String? = null
)
