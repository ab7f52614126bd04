/*
 * Writes an LtvAd as an update-or-insert keyed by imp_id and deletes rows by imp_id, both through
 * DbManager. Both therefore throw IllegalStateException before the SDK is initialized.
 */
package p.haeg.w

import android.content.ContentValues
import com.mibefen.sdk.engine.features.ltv.LtvAd

/**
 * The LTV records in ltv_table, one row per impression id.
 */
object LtvAdStorage {
    const val TABLE = "ltv_table"

    fun save(ad: LtvAd) {
        val values = ContentValues().apply {
            put("imp_id", ad.imp_id)
            put("ad_clicks", ad.ad_clicks)
            put("ad_close_ts", ad.ad_close_ts)
            put("ad_display_ts", ad.ad_display_ts)
            put("ad_loaded_ts", ad.ad_loaded_ts)
            // Stored sorted and comma-joined, so {2, 1} becomes "1,2" and the same set always
            // gives the same text.
            put("blocked_triggers", ad.blocked_triggers.sorted().joinToString(","))
            put("padf", ad.padf)
            put("creative_id", ad.creative_id)
            put("mediation", ad.mediation)
            put("mediation_ver", ad.mediation_ver)
            put("ad_network", ad.ad_network)
            put("ad_network_ver", ad.ad_network_ver)
            put("revenue", ad.revenue)
            put("precision", ad.precision)
        }
        // Becomes the where clause "imp_id = ?" with the impression id as its only argument.
        DbManager.get().insert(DbQuery(TABLE, arrayOf("imp_id"), arrayOf(ad.imp_id), values = values))
    }

    fun delete(impId: String) {
        DbManager.get().delete(DbQuery(TABLE, arrayOf("imp_id"), arrayOf(impId)))
    }
}
