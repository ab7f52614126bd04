package p.haeg.w

import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import org.json.JSONObject
import java.util.UUID

/**
 * An ad's parameters: impression id, creative id, format, mediation, ad network and revenue.
 */
class AdParams(
    val impressionId: UUID,
    val creativeId: String?,
    val adFormat: AdFormat,
    val mediation: AdSdk,
    val adNetwork: AdSdk,
    val revenue: JSONObject?
)

/**
 * The feature data of a loaded ad: its load time.
 */
class FeatureData(val loadTime: Long)

/**
 * The data extracted from an ad; without properties the impression is not kept.
 */
class ExtractedAdData(val properties: AdQualityAdNetworkProperties?) {
    fun isEmpty(): Boolean = properties == null
}

/**
 * The triggers that rewarded ads report instead of the AdBlockReason ids.
 */
enum class RewardedBlockTrigger(val id: Int) {
    REWARDED_TIME_LIMIT(101),
    REWARDED_CLICKS_THRESHOLD_BLOCKING(102)
}
