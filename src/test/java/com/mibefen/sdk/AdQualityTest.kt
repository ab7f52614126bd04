/*
 * Drives the ad-quality flow through the shared mediationAdapter. Each test initializes the SDK
 * with an AHSdkConfiguration, verifies plain objects as ads, and feeds display, click and close
 * events. It then checks blocks, AdStateResult values and listener calls. Main-looper time is
 * advanced with Robolectric, so time limits fire without real waiting. JUnit builds a new instance
 * per test method, so blocks starts empty in each test.
 */
package com.mibefen.sdk

import android.os.Looper
import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.adapter.AdQualityAdNetworkProtocol
import com.mibefen.sdk.adapter.AdQualityAdapterManager
import com.mibefen.sdk.adapter.CustomAdNetworkAdapter
import com.mibefen.sdk.adapter.VerificationStatus
import com.mibefen.sdk.configuration.AHSdkConfiguration
import com.mibefen.sdk.configuration.TimeLimitConfig
import com.mibefen.sdk.engine.AdBlockReason
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.AdStateResult
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.mediators.AdAnalysisParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdQualityTest {
    /**
     * Each entry is one block callback: the blocked ad and its reasons, copied to a list so
     * asserts compare by value.
     */
    private val blocks = mutableListOf<Pair<Any, List<AdBlockReason>>>()

    /**
     * Verifies as HTML content with network "admob" unless another name is passed. Returns the
     * VerificationStatus for asserts and records any later block in blocks.
     */
    private fun verify(ad: Any, format: AdFormat, network: String? = "admob") =
        mediationAdapter.verifyAd(ad, format, adContentType = AdDataType.HTML.id, adNetwork = network) { blocked, reasons ->
            blocks += blocked to reasons.toList()
        }

    @Test
    fun initializationCallsListenerAndMakesSdkReady() {
        var completed = false
        // The flag is checked right after initializeSDK returns, with no looper idling, so the
        // listener must already have run.
        mediationAdapter.initializeSDK(RuntimeEnvironment.getApplication(), AHSdkConfiguration(AdSdk.ADMOB)) { completed = true }
        assertTrue(completed)
        assertTrue(mediationAdapter.isMibeFenReady())
    }

    @Test
    fun verifyAdWaitsOnlyOnceInitialized() {
        val ad = Any()
        val manager = AdQualityAdapterManager()
        // A fresh AdQualityAdapterManager used before initialization answers DO_NOT_WAIT and holds
        // no state for the ad. The same ad verified after initializeSdk comes back VERIFIED.
        assertEquals(VerificationStatus.DO_NOT_WAIT, manager.verifyAd(ad, AdFormat.INTERSTITIAL, null, 0, "", null, null, null, null) { _, _ -> })
        assertEquals(AdStateResult.UNKNOWN, manager.getAdState(ad, AdFormat.INTERSTITIAL))
        initializeSdk(AHSdkConfiguration(AdSdk.ADMOB))
        assertEquals(VerificationStatus.VERIFIED, verify(ad, AdFormat.INTERSTITIAL))
        assertEquals(AdStateResult.VERIFIED, mediationAdapter.getAdState(AdFormat.INTERSTITIAL, ad))
    }

    @Test
    fun timeLimitBlocksDisplayedInterstitialUnlessClosedInTime() {
        // Interstitials on ADMOB get a 5-second limit. Trace: both ads are shown at 0 s. At 4 s,
        // closed is closed and nothing is blocked. At 6 s, kept has stayed open past 5 s and is
        // blocked with APP_EXPERIENCE_FORCE_CLOSE_AD, while closed stays VERIFIED.
        val limits = listOf(TimeLimitConfig(AdFormat.INTERSTITIAL).appendConfig(5, AdSdk.ADMOB))
        initializeSdk(AHSdkConfiguration(AdSdk.ADMOB, limits))
        val (kept, closed) = Any() to Any()
        listOf(kept, closed).forEach {
            verify(it, AdFormat.INTERSTITIAL)
            mediationAdapter.onAdDisplayed(it, AdFormat.INTERSTITIAL)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        mediationAdapter.onAdClosed(closed, AdFormat.INTERSTITIAL)
        assertEquals(emptyList<Any>(), blocks)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf(kept to listOf(AdBlockReason.APP_EXPERIENCE_FORCE_CLOSE_AD)), blocks)
        assertEquals(AdStateResult.BLOCKED, mediationAdapter.getAdState(AdFormat.INTERSTITIAL, kept))
        assertEquals(AdStateResult.VERIFIED, mediationAdapter.getAdState(AdFormat.INTERSTITIAL, closed))
    }

    @Test
    fun clicksThresholdBlocksOnce() {
        // With a threshold of 2, one click leaves the ad VERIFIED. Clicks two and three together
        // yield exactly one entry in blocks.
        initializeSdk(AHSdkConfiguration(AdSdk.ADMOB, clicksThreshold = 2))
        val ad = Any()
        verify(ad, AdFormat.REWARDED)
        mediationAdapter.onAdClicked(ad, AdFormat.REWARDED)
        assertEquals(AdStateResult.VERIFIED, mediationAdapter.getAdState(AdFormat.REWARDED, ad))
        repeat(2) { mediationAdapter.onAdClicked(ad, AdFormat.REWARDED) }
        assertEquals(listOf(ad to listOf(AdBlockReason.APP_EXPERIENCE_CLICKS_THRESHOLD)), blocks)
        assertEquals(AdStateResult.BLOCKED, mediationAdapter.getAdState(AdFormat.REWARDED, ad))
    }

    @Test
    fun adStateIsUnknownForOtherFormatsAndRemovedAds() {
        // State is kept per format. An ad verified as INTERSTITIAL reads UNKNOWN under REWARDED or
        // BANNER, and removeAd returns it to UNKNOWN under INTERSTITIAL too.
        initializeSdk(AHSdkConfiguration(AdSdk.ADMOB))
        val ad = Any()
        verify(ad, AdFormat.INTERSTITIAL)
        assertEquals(AdStateResult.UNKNOWN, mediationAdapter.getAdState(AdFormat.REWARDED, ad))
        assertEquals(AdStateResult.UNKNOWN, mediationAdapter.getAdState(AdFormat.BANNER, ad))
        mediationAdapter.removeAd(ad, AdFormat.INTERSTITIAL)
        assertEquals(AdStateResult.UNKNOWN, mediationAdapter.getAdState(AdFormat.INTERSTITIAL, ad))
    }

    /**
     * Each instance takes its ad SDK from the constructor. Every ad maps to the same properties
     * object, which lets the analysis test compare by identity. initAdQualityService goes to the
     * interface's default implementation.
     */
    private class CustomNetwork(private val sdk: AdSdk) : CustomAdNetworkAdapter, AdQualityAdNetworkProtocol {
        val properties = AdQualityAdNetworkProperties("unit-1", AdFormat.INTERSTITIAL, sdk, "net-unit", AdDataType.HTML, "<html/>", "creative-7")
        override fun getCustomAdNetworkAdSdk() = sdk
        override fun getAdapterVersion() = "2.0"
        override fun initAdQualityService(adapterProtocol: AdQualityAdNetworkProtocol) =
            CustomAdNetworkAdapter.DefaultImpls.initAdQualityService(this, adapterProtocol)
        override fun getAdNetworkProperties(ad: Any) = properties
        override fun getAdNetworkSdkVersion() = "7.1"
    }

    @Test
    fun registeredNetworkAnswersAnalysis() {
        initializeSdk(AHSdkConfiguration(AdSdk.ADMOB))
        // Registering with AdSdk.NONE is refused, while UNITY is accepted. analyzeAd for a UNITY
        // ad then hands back the very properties instance of the registered network.
        CustomNetwork(AdSdk.NONE).let { assertFalse(it.initAdQualityService(it)) }
        val network = CustomNetwork(AdSdk.UNITY)
        assertTrue(network.initAdQualityService(network))
        var analyzed: AdQualityAdNetworkProperties? = null
        mediationAdapter.analyzeAd(AdAnalysisParameters(Any(), AdFormat.INTERSTITIAL, AdSdk.UNITY)) { _, properties -> analyzed = properties }
        assertSame(network.properties, analyzed)
    }

    @Test
    fun unknownAdNetworkReachesMismatchListener() {
        initializeSdk(AHSdkConfiguration(AdSdk.ADMOB))
        val mismatches = mutableListOf<String>()
        // The mixed-case name "AdMob" raises no mismatch, while "pixelnet" yields one message, so
        // the list holds exactly that entry.
        mediationAdapter.setAdapterMismatchInfoListener { mismatches += it }
        verify(Any(), AdFormat.BANNER, "AdMob")
        verify(Any(), AdFormat.BANNER, "pixelnet")
        assertEquals(listOf("pixelnet is not implemented yet"), mismatches)
    }

    @Test
    fun timeLimitConfigAppendsMergesAndPrints() {
        // appendConfig groups SDKs by seconds in insertion order. The same-format merge adds
        // APPLOVIN to the 5 bucket and opens a 10 bucket. The printed adFormat stays INTERSTITIAL
        // after the REWARDED merge.
        val config = TimeLimitConfig(AdFormat.INTERSTITIAL).appendConfig(5, AdSdk.ADMOB).appendConfig(5, AdSdk.UNITY)
        config.mergeWith(TimeLimitConfig(AdFormat.REWARDED).appendConfig(5, AdSdk.APPLOVIN))
        config.mergeWith(TimeLimitConfig(AdFormat.INTERSTITIAL).appendConfig(5, AdSdk.APPLOVIN).appendConfig(10, AdSdk.IRONSOURCE))
        assertEquals(
            "TimeLimitConfig(adFormat=INTERSTITIAL, timeLimitInSeconds={5=[ADMOB, UNITY, APPLOVIN], 10=[IRONSOURCE]})",
            config.toString()
        )
    }
}
