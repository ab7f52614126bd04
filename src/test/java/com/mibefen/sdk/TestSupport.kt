package com.mibefen.sdk

import android.content.ContentValues
import android.database.DatabaseUtils
import android.os.Looper
import com.mibefen.sdk.adapter.CustomMediationAdapter
import com.mibefen.sdk.configuration.AHSdkConfiguration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import p.haeg.w.DbManager

/** The app's mediation adapter, as an app writes one. */
val mediationAdapter = object : CustomMediationAdapter {
    override fun getAdapterVersion() = "1.0.0"
}

fun initializeSdk(configuration: AHSdkConfiguration) =
    mediationAdapter.initializeSDK(RuntimeEnvironment.getApplication(), configuration)

/** Runs the main looper until [read] gives a value; work on other threads gets up to 5 s. */
fun <T : Any> awaitValue(read: () -> T?): T {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        read()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

fun ltvRows(): List<ContentValues> =
    DbManager.get().readableDatabase.query("ltv_table", null, null, null, null, null, null).use { cursor ->
        generateSequence { if (cursor.moveToNext()) ContentValues().also { DatabaseUtils.cursorRowToContentValues(cursor, it) } else null }.toList()
    }
