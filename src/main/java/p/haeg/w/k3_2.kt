package p.haeg.w

import com.mibefen.sdk.adapter.AdQualityAdNetworkProtocol
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.MibeFen
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The ad quality service: one protocol per AdSdk, the latest registration wins.
 */
class k3_2 private constructor() {
    private val protocols = ConcurrentHashMap<AdSdk, AdQualityAdNetworkProtocol>()

    fun a(sdk: AdSdk, protocol: AdQualityAdNetworkProtocol) {
        protocols[sdk] = protocol
    }

    fun protocolOf(sdk: AdSdk): AdQualityAdNetworkProtocol? = protocols[sdk]

    fun registered(): List<AdSdk> = protocols.keys.sorted()

    companion object {
        @JvmField
        val a = k3_2()
    }
}

/**
 * The versions of the ad SDKs, as their registered protocols report them.
 */
class sf_2 private constructor() {
    fun b(sdk: AdSdk): String? = k3_2.a.protocolOf(sdk)?.getAdNetworkSdkVersion()

    companion object {
        private val instance = sf_2()

        fun d(): sf_2 = instance
    }
}

/**
 * The feature switches: LTV is on while the SDK is initialized.
 */
class h_2 private constructor() {
    fun f(): h_2 = this

    fun f0(): Boolean = MibeFen.isInitialized()

    companion object {
        val a = h_2()
    }
}

/**
 * The id of the impression being set up, drawn for each newly tracked ad before its flow is created.
 */
class ye_2 private constructor() {
    @Volatile
    private var impressionId: UUID? = null

    fun next(): UUID = UUID.randomUUID().also { impressionId = it }

    fun h(): UUID? = impressionId

    companion object {
        val a = ye_2()
    }
}
