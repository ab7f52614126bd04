/*
 * SQLite storage for the SDK. open creates a single process-wide helper, and get throws
 * IllegalStateException until that has happened. Each call takes a DbQuery, whose selection and
 * arguments form the where clause; UAN rows are turned into UANData by DataConvertor, while
 * LtvAdStorage writes LTV rows through insert and delete.
 */
package p.haeg.w

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.mibefen.sdk.engine.features.uan.UANData

/**
 * The SDK's database: UAN events in uan_table and one LTV record per impression in ltv_table.
 */
class DbManager private constructor(context: Context) : SQLiteOpenHelper(context, "mibefen.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE uan_table (fr TEXT, desc TEXT, p_a_f TEXT, an_ver TEXT, an TEXT, ts INTEGER, quantity INTEGER)")
        db.execSQL(
            "CREATE TABLE ltv_table (imp_id TEXT PRIMARY KEY, ad_clicks INTEGER, ad_close_ts INTEGER, " +
                "ad_display_ts INTEGER, ad_loaded_ts INTEGER, blocked_triggers TEXT, padf INTEGER, creative_id TEXT, " +
                "mediation INTEGER, mediation_ver TEXT, ad_network INTEGER, ad_network_ver TEXT, revenue REAL, precision TEXT)"
        )
    }

    /**
     * Both tables are dropped and recreated, so every stored UAN and LTV row is lost on a version
     * change.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS uan_table")
        db.execSQL("DROP TABLE IF EXISTS ltv_table")
        onCreate(db)
    }

    /**
     * Rows come back in cursor order. The sequence ends at the first null, which happens only when
     * moveToNext fails, and use closes the cursor even if conversion throws.
     */
    fun queryList(query: DbQuery, dataConvertor: DataConvertor): List<UANData> =
        readableDatabase.query(
            query.tableName, null, query.selection(), query.selectionArgs(), null, null,
            query.orderBy(), query.limit?.toString()
        ).use { cursor ->
            generateSequence { if (cursor.moveToNext()) dataConvertor.convert(cursor) else null }.toList()
        }

    /**
     * Reads every matching row before keeping the first, unless the query sets a limit of 1.
     */
    fun queryOne(query: DbQuery, dataConvertor: DataConvertor): UANData? = queryList(query, dataConvertor).firstOrNull()

    /**
     * Updates the rows that the where clause matches, and inserts the values when none matched.
     */
    fun insert(query: DbQuery) {
        val db = writableDatabase
        // update returns the number of changed rows, and 0 means nothing matched, so the values
        // are inserted. For example, saving an LtvAd whose imp_id is already stored rewrites that
        // row.
        if (db.update(query.tableName, query.values, query.selection(), query.selectionArgs()) == 0) {
            db.insert(query.tableName, null, query.values)
        }
    }

    fun delete(query: DbQuery) {
        writableDatabase.delete(query.tableName, query.selection(), query.selectionArgs())
    }

    companion object {
        @Volatile
        private var instance: DbManager? = null

        /**
         * Opens the database of this application; the SDK's initialization calls it.
         */
        fun open(context: Context) {
            // Keeps the application context rather than the caller's. A second call replaces the
            // helper.
            instance = DbManager(context.applicationContext)
        }

        fun get(): DbManager = checkNotNull(instance) { "The MibeFen SDK is not initialized" }
    }
}
