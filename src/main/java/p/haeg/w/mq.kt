package p.haeg.w

import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject
import java.util.UUID

/**
 * An ad's parameters: impression id, creative id, format, mediation, ad network and revenue.
 */
class mq(
    private val impressionId: UUID,
    val c0: String?,
    private val adFormat: AdFormat,
    private val mediation: AdSdk,
    private val adNetwork: AdSdk,
    val T: JSONObject?
) {
    fun q(): UUID = impressionId

    fun v(): AdFormat = adFormat

    fun s(): AdSdk = mediation

    fun f(): AdSdk = adNetwork
}

/**
 * The feature data of a loaded ad: its load time.
 */
class hc_2(private val loadTime: Long) {
    fun a(): Long = loadTime
}

/**
 * The data extracted from an ad; without properties the impression is not kept.
 */
class v0_2(val properties: AdQualityAdNetworkProperties?) {
    fun l(): Boolean = properties == null
}

/**
 * The triggers that rewarded ads report instead of the AdBlockReason ids.
 */
enum class lw(private val id: Int) {
    REWARDED_TIME_LIMIT(101),
    REWARDED_CLICKS_THRESHOLD_BLOCKING(102);

    fun b(): Int = id
}
