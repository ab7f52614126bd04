/*
 * Runs an app's whole path through the SDK and prints what it sees instead of asserting. It
 * initializes with ADMOB mediation, a 30-second APPLOVIN interstitial limit and a click threshold
 * of 2, then registers a custom UNITY network. It verifies and shows two ads, lets main-looper
 * time pass, and analyzes a UNITY ad. Finally it waits for the SDK's coroutines, then dumps LTV
 * rows, UAN events and every dashboard tab. The storage reads depend on those background jobs
 * being joined first.
 */
package com.mibefen.sdk

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mibefen.sdk.adapter.AdQualityAdNetworkProperties
import com.mibefen.sdk.adapter.AdQualityAdNetworkProtocol
import com.mibefen.sdk.adapter.AdQualityListener
import com.mibefen.sdk.adapter.CustomAdNetworkAdapter
import com.mibefen.sdk.adapter.CustomMediationAdapter
import com.mibefen.sdk.configuration.AHSdkConfiguration
import com.mibefen.sdk.configuration.TimeLimitConfig
import com.mibefen.sdk.configuration.dashboard.ui.DashboardActivity
import com.mibefen.sdk.engine.AdSdk
import com.mibefen.sdk.engine.adformat.AdDataType
import com.mibefen.sdk.engine.adformat.AdFormat
import com.mibefen.sdk.engine.features.uan.UANDataHandler
import com.mibefen.sdk.engine.mediators.AdAnalysisParameters
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import p.haeg.w.SdkCoroutines
import java.time.Duration

/**
 * Plays an app with one mediation adapter and one custom ad network.
 * Run with: mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {

    /**
     * Only the version is supplied. initializeSDK, verifyAd and the other calls made on it in run
     * come from CustomMediationAdapter itself.
     */
    class ExampleMediationAdapter : CustomMediationAdapter {
        override fun getAdapterVersion() = "3.2.0"
    }

    /**
     * Reports UNITY as its SDK and answers every ad with the same video properties, including a
     * custom targeting map of revenue and precision.
     */
    class ExampleAdNetwork : CustomAdNetworkAdapter, AdQualityAdNetworkProtocol {
        override fun getCustomAdNetworkAdSdk() = AdSdk.UNITY
        override fun getAdapterVersion() = "1.4.0"
        override fun initAdQualityService(adapterProtocol: AdQualityAdNetworkProtocol) =
            CustomAdNetworkAdapter.DefaultImpls.initAdQualityService(this, adapterProtocol)
        override fun getAdNetworkSdkVersion() = "4.9.1"
        override fun getAdNetworkProperties(ad: Any) = AdQualityAdNetworkProperties(
            "mediation-unit-9", AdFormat.INTERSTITIAL, AdSdk.UNITY, "unity-unit-3", AdDataType.VIDEO, "video.mp4", "unity-creative-5",
            customTargetingMap = mapOf("revenue" to 0.012, "precision" to "estimated")
        )
    }

    @Test
    fun run() {
        val adapter = ExampleMediationAdapter()
        val configuration = AHSdkConfiguration(
            AdSdk.ADMOB,
            timeLimits = listOf(TimeLimitConfig(AdFormat.INTERSTITIAL).appendConfig(30, AdSdk.APPLOVIN)),
            clicksThreshold = 2
        )
        adapter.initializeSDK(RuntimeEnvironment.getApplication(), configuration) { println("initialized: ${adapter.isMibeFenReady()}") }
        val network = ExampleAdNetwork()
        println("custom network registered: ${network.initAdQualityService(network)}")
        adapter.setAdapterMismatchInfoListener { println("adapter mismatch: $it") }

        val listener = AdQualityListener { ad, reasons -> println("blocked $ad: ${reasons.joinToString()}") }
        val interstitial = "interstitial-1"
        val rewarded = "rewarded-1"
        // Arguments go by position: ad, format, a unit id, the content type id, content, creative
        // id, network name, network unit, targeting map and listener. The rewarded ad names
        // "pixelnet", the network that AdQualityTest shows reaching the mismatch listener.
        println("verify $interstitial: " + adapter.verifyAd(interstitial, AdFormat.INTERSTITIAL, "admob-unit-1", AdDataType.HTML.id,
            "<html/>", "creative-1", "applovin", "applovin-unit-1", mapOf("revenue" to 0.05, "precision" to "exact"), listener))
        println("verify $rewarded: " + adapter.verifyAd(rewarded, AdFormat.REWARDED, "admob-unit-2", AdDataType.VIDEO.id,
            "ad.mp4", "creative-2", "pixelnet", "pixel-unit-1", null, listener))
        adapter.onAdDisplayed(interstitial, AdFormat.INTERSTITIAL)
        adapter.onAdDisplayed(rewarded, AdFormat.REWARDED)
        // Two clicks reach the threshold of 2 set in the configuration.
        repeat(2) { adapter.onAdClicked(rewarded, AdFormat.REWARDED) }
        // 31 s of main-looper time passes the 30-second limit set for APPLOVIN interstitials, the
        // network the interstitial was verified with.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        println("states: $interstitial=${adapter.getAdState(AdFormat.INTERSTITIAL, interstitial)}, $rewarded=${adapter.getAdState(AdFormat.REWARDED, rewarded)}")

        val unityAd = "unity-interstitial-1"
        // The UNITY ad goes to the custom network registered above. properties is nullable, hence
        // the safe calls.
        adapter.analyzeAd(AdAnalysisParameters(unityAd, AdFormat.INTERSTITIAL, AdSdk.UNITY)) { ad, properties ->
            println("analyzed $ad: creative ${properties?.creativeId}, content ${properties?.contentType}")
        }
        println("state: $unityAd=${adapter.getAdState(AdFormat.INTERSTITIAL, unityAd)}")

        // The rows and events are written off the main thread, on the SDK's scope
        runBlocking { SdkCoroutines.scope().coroutineContext.job.children.toList().joinAll() }
        // Reads every row of ltv_table only after the joins above, so rows written on the SDK's
        // scope are in place.
        ltvRows().forEach { println("ltv row: $it") }
        runBlocking { UANDataHandler.fetchAllUANEvents() }.forEach { println("uan event: $it") }

        DashboardActivity.start(RuntimeEnvironment.getApplication(), AdSdk.ADMOB)
        // Built from the intent that start left on the application, so the dashboard sees the
        // ADMOB extra.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        listOf(R.id.tab_general_info to R.id.rv_general_info_section, R.id.tab_mediations to R.id.rv_mediations_section,
            R.id.tab_ad_networks to R.id.rv_ad_networks_section, R.id.tab_features to R.id.rv_features_test_section).forEach { (tab, section) ->
            dashboard.findViewById<TextView>(tab).performClick()
            // Idling runs the work posted by the click before the list's children are read.
            shadowOf(Looper.getMainLooper()).idle()
            val list = dashboard.findViewById<RecyclerView>(section)
            println("dashboard ${dashboard.findViewById<TextView>(tab).text}: " +
                (0 until list.childCount).joinToString(" | ") { (list.getChildAt(it) as TextView).text })
        }
    }
}
