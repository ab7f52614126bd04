/*
 * Fills four observable sections of name/value rows from the SDK's current state on load, and
 * resets them to null on release. A UI collecting these StateFlows can tell null (nothing loaded)
 * from an empty list. setSdk must be called before load for the mediation rows to name the SDK.
 * The rows are snapshots, so later changes appear only after another load.
 */
package p.haeg.w

import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.MibeFen
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class DashboardSection {
    GENERAL_INFO,
    MEDIATIONS,
    AD_NETWORKS,
    FEATURES
}

/**
 * The dashboard's rows, computed from the running SDK: null until load and again after release.
 */
class DashboardEngine {
    private var sdk = AdSdk.NONE
    /**
     * One flow per section, all created up front, so getValue always finds its key.
     */
    private val sections = DashboardSection.entries.associateWith {
        MutableStateFlow<List<Pair<String, String>>?>(null)
    }

    fun setSdk(sdk: AdSdk) {
        this.sdk = sdk
    }

    fun getGeneralInfo(): StateFlow<List<Pair<String, String>>?> = sections.getValue(DashboardSection.GENERAL_INFO)

    fun getMediations(): StateFlow<List<Pair<String, String>>?> = sections.getValue(DashboardSection.MEDIATIONS)

    fun getAdNetworks(): StateFlow<List<Pair<String, String>>?> = sections.getValue(DashboardSection.AD_NETWORKS)

    fun getFeatures(): StateFlow<List<Pair<String, String>>?> = sections.getValue(DashboardSection.FEATURES)

    fun load() {
        val configuration = MibeFen.useAsDirectMediation().configuration
        sections.getValue(DashboardSection.GENERAL_INFO).value = listOf(
            "Initialized" to if (MibeFen.isInitialized()) "yes" else "no",
            "Mediation" to sdk.name
        )
        sections.getValue(DashboardSection.MEDIATIONS).value =
            if (sdk == AdSdk.NONE) emptyList() else listOf(sdk.name to version(sdk))
        // Listed in AdSdk declaration order. "unknown" appears only for an SDK with no registered
        // protocol.
        sections.getValue(DashboardSection.AD_NETWORKS).value = AdQualityService.registered().map { it.name to version(it) }
        // One LTV row comes first, then one row per time limit as its toString, then the clicks
        // threshold, where 0 turns that rule off.
        sections.getValue(DashboardSection.FEATURES).value =
            listOf("LTV" to if (FeatureSwitches.isLtvEnabled()) "on" else "off") +
                configuration.timeLimits.map { "Time limit" to it.toString() } +
                ("Clicks threshold" to configuration.clicksThreshold.toString())
    }

    fun release() {
        sections.values.forEach { it.value = null }
    }

    private fun version(sdk: AdSdk) = AdSdkVersions.versionOf(sdk) ?: "unknown"
}
