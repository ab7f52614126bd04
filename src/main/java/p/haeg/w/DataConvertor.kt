/*
 * Maps UANData to uan_table's column names and back from a cursor row. AdFormat and AdSdk are
 * stored by name and read back with valueOf, so renaming a constant makes older rows throw
 * IllegalArgumentException on read. A missing column throws from getColumnIndexOrThrow.
 */
package p.haeg.w

import android.content.ContentValues
import android.database.Cursor
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.features.uan.UANData
import com.mibefen.sdk.engine.features.uan.UANFailureReason

/**
 * UANData to and from its uan_table row.
 */
class DataConvertor {
    fun convert(data: UANData) = ContentValues().apply {
        put("fr", data.failureReason?.toString().orEmpty())
        put("desc", data.description)
        put("p_a_f", data.presentationAdFormat.toString())
        put("an_ver", data.adNetworkVersion)
        put("an", data.adNetwork.toString())
        put("ts", data.timestamp)
        put("quantity", data.quantity)
    }

    /**
     * Reads only the cursor's current row, so the caller must already have moved the cursor onto a
     * row.
     */
    fun convert(cursor: Cursor) = with(cursor) {
        UANData(
            UANFailureReason.fromName(getString(getColumnIndexOrThrow("fr"))),
            getString(getColumnIndexOrThrow("desc")),
            AdFormat.valueOf(getString(getColumnIndexOrThrow("p_a_f"))),
            getString(getColumnIndexOrThrow("an_ver")),
            AdSdk.valueOf(getString(getColumnIndexOrThrow("an"))),
            getLong(getColumnIndexOrThrow("ts")),
            getInt(getColumnIndexOrThrow("quantity"))
        )
    }
}
