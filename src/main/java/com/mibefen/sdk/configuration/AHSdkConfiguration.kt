package com.mibefen.sdk.configuration

import com.mibefen.sdk.engine.AdSdk

/**
 * Several time limits of one ad format are merged; a clicks threshold of 0 turns that rule off.
 */
class AHSdkConfiguration(
    val mediation: AdSdk,
    val timeLimits: List<TimeLimitConfig> = emptyList(),
    val clicksThreshold: Int = 0
)
