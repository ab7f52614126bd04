package p.haeg.w

import android.content.ContentValues

class DbQuery(
    val tableName: String,
    val whereClauseColumns: Array<String>? = null,
    val whereClauseValues: Array<String>? = null,
    val operator: Operator = Operator.EQUAL,
    val order: Order? = null,
    val sortBy: String? = null,
    val limit: Int? = null,
    val values: ContentValues? = null
) {
    enum class Operator { EQUAL, NOT_EQUAL }

    enum class Order { ASCENDING, DESCENDING }

    /**
     * Each column is compared with its value, joined with AND; a column named twice is the
     * inclusive range between its two values. The values go as selection args.
     */
    fun selection(): String? = whereClauseColumns?.distinct()?.joinToString(" AND ") { column ->
        if (whereClauseColumns.count { it == column } > 1) "$column BETWEEN ? AND ?"
        else "$column ${if (operator == Operator.EQUAL) "=" else "!="} ?"
    }

    fun selectionArgs(): Array<String>? {
        val columns = whereClauseColumns ?: return null
        return columns.distinct().flatMap { column ->
            columns.indices.filter { columns[it] == column }.map { whereClauseValues!![it] }
        }.toTypedArray()
    }

    fun orderBy(): String? = sortBy?.let { "$it ${if (order == Order.DESCENDING) "DESC" else "ASC"}" }
}
