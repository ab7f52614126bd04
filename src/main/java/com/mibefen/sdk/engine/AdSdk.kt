package com.mibefen.sdk.engine

enum class AdSdk(val id: Int) {
    NONE(-1),
    ADMOB(1),
    APPLOVIN(2),
    UNITY(3),
    IRONSOURCE(4);

    companion object {
        /**
         * An unknown or missing id gives NONE.
         */
        fun valueFrom(id: Int?): AdSdk = entries.find { it.id == id } ?: NONE
    }
}
