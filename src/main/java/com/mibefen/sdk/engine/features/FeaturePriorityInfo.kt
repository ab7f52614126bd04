/*
 * Holds three integer priority levels, read from a JSON object under the keys c, pui and abt.
 */
package com.mibefen.sdk.engine.features

import org.json.JSONObject
import p.haeg.w.JSONObjectParser

data class FeaturePriorityInfo(
    val byCode: Int = 0,
    val byPui: Int = 1,
    val byABTesting: Int = 2
) {

    companion object : JSONObjectParser<FeaturePriorityInfo> {
        @JvmStatic
        override fun fromJSONObject(json: JSONObject?): FeaturePriorityInfo {

            // A null json or an absent key yields the defaults 0, 1 and 2, matching the
            // constructor's own defaults.
            val byCode = json?.optInt("c", 0) ?: 0
            val byPui = json?.optInt("pui", 1) ?: 1
            val byABTesting = json?.optInt("abt", 2) ?: 2
            return FeaturePriorityInfo(byCode, byPui, byABTesting)
        }

    }
}
