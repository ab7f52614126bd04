/*
 * Runs the host side once under Robolectric. It serves an install referrer for the app's own
 * package and asks UnityInstallReferrer for it. It then creates a NativeWebView, loads HTML into
 * it, gives it a frame and shows it. Finally it pumps the main looper and prints where the web
 * view ended up and whether it is visible.
 */
package com.belrifen.sdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.android.vending.InstallReferrerService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays Unity's part: what Unity receives is printed by the UnityPlayer stand-in.
 * Run with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The intent the referrer client binds to; registering a service for it lets bindService
        // succeed inside the test.
        val playStore = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")
            .setComponent(ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService"))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            playStore, playStore.component, InstallReferrerService(app.packageName, "utm_source=unity_example&utm_medium=cpc")
        )
        // setup runs the activity through create, start and resume, so its content view exists
        // before the web view is added.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        UnityInstallReferrer.readFor(activity, "Referrer")
        val webView = NativeWebView(activity, "Web", false)
        webView.loadHtml("<html><body><h1>Offer</h1></body></html>", "https://example.com/")
        // Fractions of the content area: left at 25 %, top at 10 %, and half its width and height.
        webView.setFrame(0.25f, 0.1f, 0.5f, 0.5f)
        webView.setVisible(true)

        // Pumps the main looper for about two seconds of wall time at 20 ms steps, so work posted
        // later from other threads still runs. A single idle would run only what is queued at that
        // moment.
        val started = System.currentTimeMillis()
        while (System.currentTimeMillis() - started < 2000) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // single throws unless the content holds exactly one WebView.
        val web = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<WebView>().single()
        val frame = web.layoutParams as FrameLayout.LayoutParams
        println(
            "web view frame: left=${frame.leftMargin} top=${frame.topMargin} width=${frame.width} height=${frame.height} px " +
                "of a ${content.width}x${content.height} px content area, visible=${web.visibility == View.VISIBLE}"
        )
    }
}
