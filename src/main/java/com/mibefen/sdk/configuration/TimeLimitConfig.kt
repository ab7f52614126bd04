/*
 * Keeps, for one ad format, a map from a time limit in seconds to the ad SDKs assigned to it.
 * appendConfig adds SDKs one key at a time, and mergeWith folds in another config's map. Both
 * return the same instance so calls can be chained.
 */
package com.mibefen.sdk.configuration

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat

class TimeLimitConfig(val adFormat: AdFormat) {
    var timeLimitInSeconds: MutableMap<Int, List<AdSdk>> = mutableMapOf()

    // Combines both maps, concatenating the SDK lists of keys present in both
    fun mergeTimeLimits(
        firstSourceMap: Map<Int, List<AdSdk>>,
        otherSourceMap: Map<Int, List<AdSdk>>
    ): MutableMap<Int, List<AdSdk>> {
        val combinedEntries = firstSourceMap.asSequence() + otherSourceMap.asSequence()
        // Keys keep first-seen order and duplicate SDKs stay, e.g. {5=[A]} with {5=[B], 10=[C]}
        // gives {5=[A, B], 10=[C]}.
        return combinedEntries.groupBy({ it.key }, { it.value })
            .mapValues { it.value.flatten() }
            .toMutableMap()
    }

    fun appendConfig(key: Int, vararg sdks: AdSdk): TimeLimitConfig {
        // SDKs already under the key are not deduplicated.
        val newAllocation = (this.timeLimitInSeconds[key] ?: emptyList()) + sdks
        this.timeLimitInSeconds[key] = newAllocation.toMutableList()
        return this
    }

    fun mergeWith(config: TimeLimitConfig): TimeLimitConfig {
        // A config for a different format is silently ignored rather than rejected.
        if (config.adFormat != this.adFormat) return this
        // The map is replaced by a new one, and the other config's map is only read.
        this.timeLimitInSeconds =
            mergeTimeLimits(this.timeLimitInSeconds, config.timeLimitInSeconds)
        return this
    }

    override fun toString(): String {
        val timeLimitStr = this.timeLimitInSeconds.entries.joinToString(", ") {
            "${it.key}=[${it.value.joinToString(", ") { v -> v.name }}]"
        }
        return "TimeLimitConfig(" +
                "adFormat=${this.adFormat}, " +
                "timeLimitInSeconds={" +
                "${timeLimitStr}})"
    }
}
