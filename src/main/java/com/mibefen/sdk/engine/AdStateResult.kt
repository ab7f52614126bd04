/*
 * The states getAdState reports and the reasons sent when an ad is blocked.
 */
package com.mibefen.sdk.engine

enum class AdStateResult {
    UNKNOWN,
    VERIFIED,
    BLOCKED
}

enum class AdBlockReason(val id: Int) {
    APP_EXPERIENCE_FORCE_CLOSE_AD(1),
    APP_EXPERIENCE_CLICKS_THRESHOLD(2)
}
