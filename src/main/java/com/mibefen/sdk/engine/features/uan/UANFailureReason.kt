/*
 * Lists the reasons a UAN failure can carry, gives each a lowercase string form that fromName
 * matches against, and builds a readable description from optional positional parameters.
 */
package com.mibefen.sdk.engine.features.uan

import androidx.annotation.Keep

@Keep
enum class UANFailureReason {
    VERSION_MISMATCH,
    UNSUPPORTED_ADAPTER,
    MISSING_CONFIG,
    PUBLISHER_ADNETWORK_IGNORE,
    INTERNAL_ERROR,

    INTEGRATION_ERROR,
    UNSUPPORTED_ADNETWORK,
    UNSUPPORTED_ADFORMAT;

    /**
     * Example: VERSION_MISMATCH prints as "version_mismatch".
     */
    override fun toString() = super.toString().lowercase()

    /**
     * Parameters are read by position; a missing one is replaced by a bracketed placeholder, and
     * extra ones are ignored.
     */
    fun getDescription(vararg param: String): String {
        val unknownNetwork = "[Unknown ad network]"

        return when (this) {
            VERSION_MISMATCH -> {
                // Expects the network, its version and the supported version scope, in that order;
                // getDescription("X", "1.0") fills the scope with "[Unknown support scope]".
                val network = param.getOrNull(0)
                val version = param.getOrNull(1)
                val supportScope = param.getOrNull(2)
                "Version mismatch, ${network ?: unknownNetwork} has version ${version ?: "[Unknown version]"}, MibeFen supports versions ${supportScope ?: "[Unknown support scope]"}"
            }

            UNSUPPORTED_ADAPTER -> "Unsupported adapter: ${param.firstOrNull() ?: "[Unknown adapter]"}"
            UNSUPPORTED_ADNETWORK -> "${param.firstOrNull() ?: unknownNetwork} is not implemented yet"
            UNSUPPORTED_ADFORMAT -> "Ad format ${param.firstOrNull() ?: "[Unknown ad format]"} is not supported"
            // This and the last two branches take no parameters and return fixed text.
            MISSING_CONFIG -> "Failed to load the config"
            PUBLISHER_ADNETWORK_IGNORE -> "${param.firstOrNull() ?: unknownNetwork} is not added to monitored ad networks"
            INTERNAL_ERROR -> "Internal error"
            INTEGRATION_ERROR -> "MibeFen SDK is not initialized"
        }
    }

    companion object {
        /**
         * Matching ignores case, so "Missing_Config" returns MISSING_CONFIG; an unknown name
         * returns null.
         */
        fun fromName(name: String) = UANFailureReason.entries.find {
            it.toString().lowercase() == name.lowercase()
        }
    }
}
