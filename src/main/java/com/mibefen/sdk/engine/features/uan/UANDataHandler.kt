/*
 * Stores UAN records as rows of "uan_table" through DbManager, matched on the five columns in
 * compositePrimaryKey, and reads them back or deletes them. createOrUpdateUAN looks up the newest
 * stored row with the same key values and inserts a new row whose quantity is one higher.
 * fetchAllUANEvents returns every row with a nonzero ts, oldest first. removeUANEvents deletes
 * rows using timestamps taken from such a list. Every database call runs inside
 * withContext(Dispatchers.IO).
 */
package com.mibefen.sdk.engine.features.uan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import p.haeg.w.DataConvertor
import p.haeg.w.DbManager
import p.haeg.w.DbQuery

object UANDataHandler {

    /**
     * One lazily created converter is shared by all queries, both to turn stored rows into UANData
     * and to turn UANData into insertable values.
     */
    internal val dataConvertorUAN by lazy { DataConvertor() }

    /**
     * The column order here must match the value order built by primaryKeySelectionArgs, because
     * the two arrays are paired by position.
     */
    internal val compositePrimaryKey = arrayOf("fr", "desc", "p_a_f", "an_ver", "an")

    /**
     * Sorts matching rows by ts descending with limit 1, so only the newest row's quantity counts;
     * with no matching row it yields 0, so a first record is stored with quantity 1.
     */
    private fun getExistingQuantity(data: UANData): Int {
        return DbManager.get()
            .queryOne(
                DbQuery(
                    tableName = "uan_table",
                    whereClauseColumns = compositePrimaryKey,
                    whereClauseValues = primaryKeySelectionArgs(data),
                    operator = DbQuery.Operator.EQUAL,
                    order = DbQuery.Order.DESCENDING,
                    sortBy = "ts",
                    limit = 1
                ),
                dataConvertor = dataConvertorUAN
            )?.quantity ?: 0
    }

    /**
     * A null failure reason is matched as an empty string.
     */
    private fun primaryKeySelectionArgs(uanData: UANData) = with(uanData) {
        arrayOf(
            failureReason?.toString().orEmpty(),
            description,
            presentationAdFormat.toString(),
            adNetworkVersion,
            adNetwork.toString()
        )
    }

    suspend fun createOrUpdateUAN(uan: UANData) {
        withContext(Dispatchers.IO) {
            // Example: if the newest matching row has quantity 3, the inserted row carries
            // quantity 4.
            val uanWithQuantity = uan.copy(quantity = getExistingQuantity(uan) + 1)
            DbManager.get().insert(
                DbQuery(
                    tableName = "uan_table",
                    whereClauseColumns = compositePrimaryKey,
                    whereClauseValues = primaryKeySelectionArgs(uanWithQuantity),
                    values = dataConvertorUAN.convert(uanWithQuantity)
                )
            )
        }
    }

    /**
     * The ts not-equal-"0" condition with no limit returns all rows with a nonzero timestamp, in
     * ascending ts order.
     */
    suspend fun fetchAllUANEvents(): List<UANData> = withContext(Dispatchers.IO) {
        DbManager.get().queryList(
            DbQuery(
                tableName = "uan_table",
                whereClauseColumns = arrayOf("ts"),
                whereClauseValues = arrayOf("0"),
                operator = DbQuery.Operator.NOT_EQUAL,
                sortBy = "ts",
                order = DbQuery.Order.ASCENDING,
                limit = null,
            ),
            dataConvertor = dataConvertorUAN
        )
    }

    suspend fun removeUANEvents(events: List<UANData>): Unit = withContext(Dispatchers.IO) {
        // An empty list returns before any query, so first() and last() below never throw.
        if (events.isEmpty()) return@withContext
        // Only the first and last events' timestamps are passed as the two ts conditions;
        // timestamps of events in between are not sent.
        DbManager.get().delete(
            DbQuery(
                "uan_table",
                whereClauseColumns = arrayOf("ts", "ts"),
                whereClauseValues = arrayOf(
                    events.first().timestamp.toString(),
                    events.last().timestamp.toString(),
                )
            )
        )
    }
}
