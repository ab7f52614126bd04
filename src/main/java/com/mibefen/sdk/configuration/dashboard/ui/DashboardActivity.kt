/*
 * Shows a four-tab dashboard screen for the ad SDK named in the launching intent, with one
 * RecyclerView list per tab fed by a DashboardEngine. Launcher.start puts the SDK id into the
 * intent, and onCreate reads it back, sets the engine up and loads it, wires the views and draws
 * the first tab state. While the activity is started, one job collects a flow per section and
 * pushes each list into that section's adapter; onStop cancels it and onDestroy releases the
 * engine. currentSection is the only UI state: selectSection changes it, and updateTabs redraws
 * tabs, lists, separators and the disclaimer from it.
 */
package com.mibefen.sdk.configuration.dashboard.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mibefen.sdk.R
import com.mibefen.sdk.engine.AdSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import p.haeg.w.DashboardEngine
import p.haeg.w.DashboardSection
import p.haeg.w.SectionAdapter
import p.haeg.w.SdkCoroutines

class DashboardActivity : Activity() {

    companion object Launcher {
        /**
         * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. The "MEDIATION" key
         * must match the one onCreate reads.
         */
        fun start(context: Context, sdk: AdSdk) {
            Intent(context, DashboardActivity::class.java).apply {
                putExtra("MEDIATION", sdk.id)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(this)
            }
        }
    }

    private val engine by lazy { DashboardEngine() }

    /**
     * Lazy because findViewById only works after setContentView; first use is setupViews in
     * onCreate. A RecyclerView missing from the layout gives a null rv, which later steps skip.
     */
    private val sectionsByType by lazy {
        mapOf(
            DashboardSection.GENERAL_INFO to SectionRecyclerAndAdapter(
                findViewById(R.id.rv_general_info_section),
                SectionAdapter()
            ),
            DashboardSection.MEDIATIONS to SectionRecyclerAndAdapter(
                findViewById(R.id.rv_mediations_section),
                SectionAdapter()
            ),
            DashboardSection.AD_NETWORKS to SectionRecyclerAndAdapter(
                findViewById(R.id.rv_ad_networks_section),
                SectionAdapter()
            ),
            DashboardSection.FEATURES to SectionRecyclerAndAdapter(
                findViewById(R.id.rv_features_test_section),
                SectionAdapter()
            )
        )
    }

    /**
     * These lookups are also lazy and first run after setContentView, through setupViews and
     * updateTabs.
     */
    private val doneButton by lazy { findViewById<TextView>(R.id.btn_done) }
    private val tabGeneralInfo by lazy { findViewById<TextView>(R.id.tab_general_info) }
    private val tabMediations by lazy { findViewById<TextView>(R.id.tab_mediations) }
    private val tabAdNetworks by lazy { findViewById<TextView>(R.id.tab_ad_networks) }
    private val tabFeatures by lazy { findViewById<TextView>(R.id.tab_features) }
    private val separator1 by lazy { findViewById<View>(R.id.tab_separator1) }
    private val separator2 by lazy { findViewById<View>(R.id.tab_separator2) }
    private val separator3 by lazy { findViewById<View>(R.id.tab_separator3) }
    private val featuresDisclaimer by lazy { findViewById<TextView>(R.id.tv_features_test_disclaimer) }

    /**
     * Kept so onStart can cancel any earlier collection before starting another, and onStop can
     * stop it.
     */
    private var collectJob: Job? = null
    /**
     * GENERAL_INFO is the tab shown when the screen opens.
     */
    private var currentSection = DashboardSection.GENERAL_INFO

    /**
     * Changes only styling and visibility. Each section's data keeps arriving through its own flow
     * either way.
     */
    private fun selectSection(section: DashboardSection) {
        currentSection = section
        updateTabs()
    }

    private fun setupViews() {
        doneButton?.setOnClickListener { finish() }

        sectionsByType.values.forEach { (rv, adapter) ->
            rv?.adapter = adapter
        }

        val tabToSection = listOf(
            tabGeneralInfo to DashboardSection.GENERAL_INFO,
            tabMediations to DashboardSection.MEDIATIONS,
            tabAdNetworks to DashboardSection.AD_NETWORKS,
            tabFeatures to DashboardSection.FEATURES
        )

        tabToSection.forEach { (tab, section) ->
            tab.setOnClickListener { selectSection(section) }
        }
    }

    /**
     * Every tab is first reset to black on transparent, so the previous highlight is cleared
     * before the new one is applied.
     */
    private fun updateTabs() {
        val allTabs = listOf(tabGeneralInfo, tabMediations, tabAdNetworks, tabFeatures)
        allTabs.forEach { tab ->
            tab.setTextColor(resources.getColor(android.R.color.black, null))
            tab.setBackgroundResource(android.R.color.transparent)
        }

        val selectedTab = when (currentSection) {
            DashboardSection.GENERAL_INFO -> tabGeneralInfo
            DashboardSection.MEDIATIONS -> tabMediations
            DashboardSection.AD_NETWORKS -> tabAdNetworks
            DashboardSection.FEATURES -> tabFeatures
        }

        // Only the list of the current section stays visible. A null rv is skipped.
        sectionsByType.forEach { (section, viewAndAdapter) ->
            val rv = viewAndAdapter.rv ?: return@forEach
            rv.visibility = if (section == currentSection) View.VISIBLE else View.GONE
        }

        featuresDisclaimer?.visibility =
            if (currentSection == DashboardSection.FEATURES) View.VISIBLE else View.GONE

        // A separator is hidden while one of the two tabs beside it is selected
        separator1?.visibility = if (currentSection !in listOf(
                DashboardSection.GENERAL_INFO, DashboardSection.MEDIATIONS
            )
        ) View.VISIBLE else View.GONE

        // Example: with MEDIATIONS selected, separator1 and separator2 are hidden and separator3
        // stays visible.
        separator2?.visibility = if (currentSection !in listOf(
                DashboardSection.MEDIATIONS, DashboardSection.AD_NETWORKS
            )
        ) View.VISIBLE else View.GONE

        separator3?.visibility = if (currentSection !in listOf(
                DashboardSection.AD_NETWORKS, DashboardSection.FEATURES
            )
        ) View.VISIBLE else View.GONE

        if (selectedTab != null) {
            selectedTab.setTextColor(selectedTab.resources.getColor(android.R.color.white, null))
            selectedTab.setBackgroundResource(R.drawable.dashboard_selected_tab_bg)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionBar?.hide()
        setContentView(R.layout.activity_dashboard)

        // When the extra is missing, this gives -1, or null if intent itself is null.
        val activeMediationId = intent?.getIntExtra("MEDIATION", -1)

        val activeAdSdk = AdSdk.valueFrom(activeMediationId)
        // setSdk comes before load so the engine loads for the chosen SDK.
        engine.setSdk(activeAdSdk)
        engine.load()
        // setupViews attaches the adapters and click listeners, then updateTabs draws the starting
        // selection.
        setupViews()
        updateTabs()
    }

    override fun onDestroy() {
        engine.release()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        collectJob?.cancel()
        // Runs on Dispatchers.Main so setItems touches views on the UI thread. Each flow gets a
        // child coroutine, so all four collect at once, and cancelling collectJob cancels them
        // all.
        collectJob = SdkCoroutines.scope().launch(Dispatchers.Main) {
            listOf(
                DashboardSection.GENERAL_INFO to engine.getGeneralInfo(),
                DashboardSection.MEDIATIONS to engine.getMediations(),
                DashboardSection.AD_NETWORKS to engine.getAdNetworks(),
                DashboardSection.FEATURES to engine.getFeatures()
            ).forEach { (section, flow) ->
                launch {
                    // collectLatest drops work on an older list when a newer one arrives. A null
                    // list is shown as empty.
                    flow.collectLatest { items ->
                        sectionsByType[section]?.adapter?.setItems(items.orEmpty())
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        collectJob?.cancel()
    }

    /**
     * A data class so setupViews can destructure it into rv and adapter.
     */
    data class SectionRecyclerAndAdapter(
        val rv: RecyclerView?,
        val adapter: SectionAdapter
    )
}
