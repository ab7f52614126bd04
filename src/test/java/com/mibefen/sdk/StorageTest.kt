/*
 * Checks what the SDK stores: one ltv_table row per verified ad, found by creative id, whose
 * columns follow the ad through display, click and close. It also checks the UAN event store's
 * merging, ordering and removal, and the failure reason texts. Writes happen off the main thread,
 * so row reads go through awaitValue, which polls until the expected value appears.
 */
package com.mibefen.sdk

import android.os.Looper
import com.mibefen.sdk.configuration.AHSdkConfiguration
import com.mibefen.sdk.configuration.TimeLimitConfig
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.features.uan.UANData
import com.mibefen.sdk.engine.features.uan.UANDataHandler
import com.mibefen.sdk.engine.features.uan.UANFailureReason
import com.mibefen.sdk.engine.mediators.AdAnalysisParameters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StorageTest {

    /**
     * Passes content type 0, a network name and a creative id, and ignores blocks. The creative id
     * is what rowOf later matches on.
     */
    private fun verify(ad: Any, format: AdFormat, network: String, creativeId: String, targeting: Map<String, Any?>? = null) =
        mediationAdapter.verifyAd(
            ad, format, adContentType = 0, creativeId = creativeId, adNetwork = network, customTargetingMap = targeting
        ) { _, _ -> }

    /**
     * singleOrNull gives null both when no row has the id and when more than one does.
     */
    private fun rowOf(creativeId: String) = ltvRows().singleOrNull { it.getAsString("creative_id") == creativeId }

    @Test
    fun ltvRowFollowsTheAdToItsClose() {
        initializeSdk(AHSdkConfiguration(AdSdk.APPLOVIN))
        val ad = Any()
        verify(ad, AdFormat.INTERSTITIAL, "admob", "cr-1", mapOf("revenue" to 0.25, "precision" to "exact"))
        mediationAdapter.onAdDisplayed(ad, AdFormat.INTERSTITIAL)
        mediationAdapter.onAdClicked(ad, AdFormat.INTERSTITIAL)
        mediationAdapter.onAdClosed(ad, AdFormat.INTERSTITIAL)
        // Polls until ad_close_ts differs from -1, then checks that the click, format, SDK ids and
        // targeting values reached the row.
        val row = awaitValue { rowOf("cr-1")?.takeIf { it.getAsLong("ad_close_ts") != -1L } }
        assertEquals(1, row.getAsInteger("ad_clicks"))
        assertEquals(AdFormat.INTERSTITIAL.id, row.getAsInteger("padf"))
        // mediation comes from the configuration (APPLOVIN), and ad_network from the name passed
        // to verifyAd ("admob").
        assertEquals(AdSdk.APPLOVIN.id to AdSdk.ADMOB.id, row.getAsInteger("mediation") to row.getAsInteger("ad_network"))
        assertEquals(0.25 to "exact", row.getAsDouble("revenue") to row.getAsString("precision"))
        assertTrue(row.getAsLong("ad_loaded_ts") <= row.getAsLong("ad_display_ts"))
        assertTrue(row.getAsLong("ad_display_ts") <= row.getAsLong("ad_close_ts"))
        assertEquals("", row.getAsString("blocked_triggers"))
    }

    @Test
    fun blockedRewardedStoresItsTriggerAndBannerShowsAtLoad() {
        // Sets a 3-second limit for UNITY rewarded ads. Idling exactly 3 s is enough for the
        // expected string "101" to appear in blocked_triggers.
        val limits = listOf(TimeLimitConfig(AdFormat.REWARDED).appendConfig(3, AdSdk.UNITY))
        initializeSdk(AHSdkConfiguration(AdSdk.ADMOB, limits))
        val rewarded = Any()
        verify(rewarded, AdFormat.REWARDED, "unity", "cr-rewarded")
        mediationAdapter.onAdDisplayed(rewarded, AdFormat.REWARDED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        awaitValue { rowOf("cr-rewarded")?.takeIf { it.getAsString("blocked_triggers") == "101" } }
        // The banner is only verified, never displayed, yet its row gets a real load time and a
        // display time equal to it.
        verify(Any(), AdFormat.BANNER, "unity", "cr-banner")
        val banner = awaitValue { rowOf("cr-banner") }
        assertNotEquals(-1L, banner.getAsLong("ad_loaded_ts"))
        assertEquals(banner.getAsLong("ad_loaded_ts"), banner.getAsLong("ad_display_ts"))
    }

    @Test
    fun analysisWithoutPropertiesDeletesTheRow() {
        initializeSdk(AHSdkConfiguration(AdSdk.ADMOB))
        val ad = Any()
        verify(ad, AdFormat.INTERSTITIAL, "ironsource", "cr-gone")
        awaitValue { rowOf("cr-gone") }
        // No custom network is registered for IRONSOURCE here; after analyzeAd the row for
        // "cr-gone" disappears.
        mediationAdapter.analyzeAd(AdAnalysisParameters(ad, AdFormat.INTERSTITIAL, AdSdk.IRONSOURCE)) { _, _ -> }
        // awaitValue stops only on a non-null value, so Unit signals that the row is gone.
        awaitValue { if (rowOf("cr-gone") == null) Unit else null }
    }

    private fun uan(description: String, timestamp: Long) =
        UANData(UANFailureReason.VERSION_MISMATCH, description, AdFormat.BANNER, "1.0", AdSdk.UNITY, timestamp)

    @Test
    fun createOrUpdateCountsEachKey() = runBlocking {
        initializeSdk(AHSdkConfiguration(AdSdk.ADMOB))
        UANDataHandler.createOrUpdateUAN(uan("a", 100))
        UANDataHandler.createOrUpdateUAN(uan("a", 200))
        UANDataHandler.createOrUpdateUAN(uan("b", 300))
        assertEquals(listOf(uan("a", 200).copy(quantity = 2), uan("b", 300).copy(quantity = 1)), UANDataHandler.fetchAllUANEvents())
    }

    @Test
    fun fetchSkipsTsZeroAndRemoveTakesTheRange() = runBlocking {
        initializeSdk(AHSdkConfiguration(AdSdk.ADMOB))
        // Inserted as 300, 0, 100, 200 and fetched as 100, 200, 300: the zero-timestamp event is
        // left out and the rest come back ordered by timestamp. An empty removal list changes
        // nothing, and removing the first two leaves only "c".
        listOf(uan("c", 300), uan("zero", 0), uan("a", 100), uan("b", 200)).forEach { UANDataHandler.createOrUpdateUAN(it) }
        val events = UANDataHandler.fetchAllUANEvents()
        assertEquals(listOf(100L, 200L, 300L), events.map { it.timestamp })
        UANDataHandler.removeUANEvents(emptyList())
        UANDataHandler.removeUANEvents(events.take(2))
        assertEquals(listOf("c"), UANDataHandler.fetchAllUANEvents().map { it.description })
    }

    @Test
    fun failureReasonsDescribeAndParse() {
        assertEquals(
            "Version mismatch, admob has version 1.0, MibeFen supports versions 2.x",
            UANFailureReason.VERSION_MISMATCH.getDescription("admob", "1.0", "2.x")
        )
        // Omitted arguments are filled with bracketed placeholders. fromName matches regardless of
        // case and gives null for unknown names.
        assertEquals(
            "Version mismatch, [Unknown ad network] has version [Unknown version], MibeFen supports versions [Unknown support scope]",
            UANFailureReason.VERSION_MISMATCH.getDescription()
        )
        assertEquals(UANFailureReason.UNSUPPORTED_ADFORMAT, UANFailureReason.fromName("Unsupported_AdFormat"))
        assertNull(UANFailureReason.fromName("no_such_reason"))
    }
}
