/*
 * Ad formats and content types, each with a numeric id.
 */
package com.mibefen.sdk.engine.adformat

enum class AdFormat(val id: Int) {
    BANNER(0),
    INTERSTITIAL(1),
    REWARDED(2),
    NATIVE(3)
}

enum class AdDataType(val id: Int) {
    HTML(0),
    VIDEO(1)
}
