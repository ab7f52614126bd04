package p.haeg.w

import com.mibefen.sdk.adapter.AdQualityAdNetworkProtocol
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.MibeFen
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The ad quality service: one protocol per AdSdk, the latest registration wins.
 */
object AdQualityService {
    private val protocols = ConcurrentHashMap<AdSdk, AdQualityAdNetworkProtocol>()

    fun register(sdk: AdSdk, protocol: AdQualityAdNetworkProtocol) {
        protocols[sdk] = protocol
    }

    fun protocolOf(sdk: AdSdk): AdQualityAdNetworkProtocol? = protocols[sdk]

    fun registered(): List<AdSdk> = protocols.keys.sorted()
}

/**
 * The versions of the ad SDKs, as their registered protocols report them.
 */
object AdSdkVersions {
    fun versionOf(sdk: AdSdk): String? = AdQualityService.protocolOf(sdk)?.getAdNetworkSdkVersion()
}

/**
 * The feature switches: LTV is on while the SDK is initialized.
 */
object FeatureSwitches {
    fun isLtvEnabled(): Boolean = MibeFen.isInitialized()
}

/**
 * The id of the impression being set up, drawn for each newly tracked ad before its flow is created.
 */
object ImpressionIds {
    @Volatile
    private var impressionId: UUID? = null

    fun next(): UUID = UUID.randomUUID().also { impressionId = it }

    fun current(): UUID? = impressionId
}
