/*
 * Opens DashboardActivity under Robolectric and checks its four tabs, each tied by index to one
 * RecyclerView. It also checks the separators between tabs and the rows shown. A @Before step
 * initializes the SDK with clicksThreshold 3, which is what the features tab later shows.
 */
package com.mibefen.sdk

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mibefen.sdk.configuration.AHSdkConfiguration
import com.mibefen.sdk.configuration.dashboard.ui.DashboardActivity
import com.mibefen.sdk.engine.AdSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * The three lists are aligned by index. Tab i shows list i, and separator i sits between tab i
     * and tab i+1, as assertSelected reads them.
     */
    private val lists = listOf(R.id.rv_general_info_section, R.id.rv_mediations_section, R.id.rv_ad_networks_section, R.id.rv_features_test_section)
    private val tabs = listOf(R.id.tab_general_info, R.id.tab_mediations, R.id.tab_ad_networks, R.id.tab_features)
    private val separators = listOf(R.id.tab_separator1, R.id.tab_separator2, R.id.tab_separator3)

    @Before
    fun initialize() = initializeSdk(AHSdkConfiguration(AdSdk.ADMOB, clicksThreshold = 3))

    private fun open(intent: Intent?): DashboardActivity =
        Robolectric.buildActivity(DashboardActivity::class.java, intent).setup().get()

    /**
     * Exactly one list must be visible, else single throws. Rows are read as TextView texts, and
     * awaitValue keeps polling until the list has children.
     */
    private fun DashboardActivity.shownRows() = awaitValue {
        lists.map { findViewById<RecyclerView>(it) }.single { it.visibility == View.VISIBLE }
            .let { list -> (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() } }
            .takeIf { it.isNotEmpty() }
    }

    @Test
    fun startOpensGeneralInfoFilled() {
        DashboardActivity.start(RuntimeEnvironment.getApplication(), AdSdk.ADMOB)
        // start leaves the launch intent on the application, and nextStartedActivity takes it
        // back, so the activity is built with its ADMOB extra.
        val dashboard = open(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals(listOf("Initialized: yes", "Mediation: ADMOB"), dashboard.shownRows())
    }

    private fun DashboardActivity.assertSelected(selected: Int) {
        assertEquals(tabs.map { if (it == tabs[selected]) Color.WHITE else Color.BLACK }, tabs.map { findViewById<TextView>(it).currentTextColor })
        assertEquals(lists.map { if (it == lists[selected]) View.VISIBLE else View.GONE }, lists.map { findViewById<View>(it).visibility })
        assertEquals(if (selected == 3) View.VISIBLE else View.GONE, findViewById<View>(R.id.tv_features_test_disclaimer).visibility)
        // A separator is hidden when it touches the selected tab. For selected = 1, separators 0
        // and 1 are GONE and separator 2 stays VISIBLE.
        assertEquals(
            separators.indices.map { if (it == selected || it == selected - 1) View.GONE else View.VISIBLE },
            separators.map { findViewById<View>(it).visibility }
        )
    }

    @Test
    fun eachTabShowsItsOwnList() {
        val dashboard = open(null)
        dashboard.assertSelected(0)
        // The loop clicks every tab in order, the first one included, and ends on the features
        // tab, whose rows are checked afterwards.
        tabs.forEachIndexed { selected, tab ->
            dashboard.findViewById<View>(tab).performClick()
            dashboard.assertSelected(selected)
        }
        assertEquals(listOf("LTV: on", "Clicks threshold: 3"), dashboard.shownRows())
    }

    @Test
    fun doneFinishes() {
        val dashboard = open(null)
        dashboard.findViewById<View>(R.id.btn_done).performClick()
        assertTrue(dashboard.isFinishing)
    }

    @Test
    fun noExtraShowsNoMediation() {
        // Without an intent, the mediation row reads NONE.
        assertEquals(listOf("Initialized: yes", "Mediation: NONE"), open(null).shownRows())
    }
}
