/*
 * Robolectric tests of the install referrer and NativeWebView bridges. Standard output is
 * redirected before each test, so every message sent to the host shows up as one printed line of
 * the form object.method(argument). Referrer tests register, or leave out, a bound service and
 * read the first printed line. Web view tests drive the WebView and its client directly, then
 * check placement, loading, link handling and the messages printed.
 */
package com.belrifen.sdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import com.android.vending.InstallReferrerService
import com.mibefen.sdk.awaitValue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class UnityPluginTest {
    /**
     * JUnit builds a new instance for each test, so every field below is created again per test,
     * including the activity.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Collects everything printed while a test runs.
     */
    private val unity = ByteArrayOutputStream()
    /**
     * Kept so restore can put standard output back after each test.
     */
    private val console = System.out
    private val bind = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")
        .setComponent(ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService"))

    /**
     * Runs before each test, after the fields are built; the true flag flushes each println into
     * the buffer.
     */
    @Before
    fun listenAsUnity() = System.setOut(PrintStream(unity, true))

    @After
    fun restore() = System.setOut(console)

    /**
     * Blank lines are dropped, so the list holds one entry per message.
     */
    private fun received() = unity.toString().lines().filter { it.isNotEmpty() }

    /**
     * A null package registers no service, which leaves the bind unanswered.
     */
    private fun referrerFor(packageName: String?): String {
        packageName?.let {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.component, InstallReferrerService(it, "utm_source=game"))
        }
        // The object name given here is the one that prefixes the printed message, as in
        // "Referrer.NativeInstallReferrer(...)".
        UnityInstallReferrer.readFor(app, "Referrer")
        // awaitValue is given a block that yields the first printed line, or null while nothing
        // has been printed yet.
        return awaitValue { received().firstOrNull() }
    }

    @Test
    fun referrerReachesUnity() {
        // A service holding a referrer for this app's package passes the referrer text through
        // unchanged.
        assertEquals("Referrer.NativeInstallReferrer(utm_source=game)", referrerFor(app.packageName))
    }

    @Test
    fun referrerIsEmptyWhenServiceHoldsNone() {
        // A referrer registered for another package reaches the host as an empty argument.
        assertEquals("Referrer.NativeInstallReferrer()", referrerFor("com.other.game"))
    }

    @Test
    fun referrerIsEmptyWhenBindFails() {
        // Makes the bind itself fail, and the host still gets a message, with an empty argument.
        shadowOf(app).declareActionUnbindable(bind.action)
        assertEquals("Referrer.NativeInstallReferrer()", referrerFor(null))
    }

    /**
     * A resumed activity whose content view holds whatever NativeWebView adds.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val content = activity.findViewById<ViewGroup>(android.R.id.content)
    /**
     * Fails unless exactly one WebView child is present.
     */
    private fun webView() = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<WebView>().single()

    /**
     * A minimal request whose URL and main-frame flag are the only parts the client checks in
     * these tests.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun webViewIsPlacedShownAndLoads() {
        val native = NativeWebView(activity, "Web", false)
        val web = webView()
        // A new web view starts hidden.
        assertEquals(View.GONE, web.visibility)
        // Sets the frame as fractions before the content has a size.
        native.setFrame(0.25f, 0.1f, 0.5f, 0.5f)
        content.layout(0, 0, 1000, 2000)
        var placement = web.layoutParams as FrameLayout.LayoutParams
        // Content of 1000 x 2000 px gives left 0.25 × 1000 = 250, top 0.1 × 2000 = 200, width 500
        // and height 1000.
        assertEquals(listOf(250, 200, 500, 1000), listOf(placement.leftMargin, placement.topMargin, placement.width, placement.height))
        // A new layout at 400 x 800 px recomputes the placement: 100, 80, 200 and 400.
        content.layout(0, 0, 400, 800)
        placement = web.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(100, 80, 200, 400), listOf(placement.leftMargin, placement.topMargin, placement.width, placement.height))
        native.setVisible(true)
        assertEquals(View.VISIBLE, web.visibility)
        native.setVisible(false)
        assertEquals(View.GONE, web.visibility)
        // Each load and evaluate call is checked through the shadow's record of the last call of
        // that kind.
        native.loadUrl("https://example.com/")
        assertEquals("https://example.com/", shadowOf(web).lastLoadedUrl)
        native.loadHtml("<p>hi</p>", "https://base/")
        assertEquals("<p>hi</p>", shadowOf(web).lastLoadDataWithBaseURL.data)
        native.evaluate("go()")
        assertEquals("go()", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun pageEventsReachUnity() {
        NativeWebView(activity, "Web", false)
        val web = webView()
        // The client that NativeWebView installed; the test calls its callbacks directly instead
        // of loading pages.
        val client = shadowOf(web).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null)
        client.onPageStarted(web, "https://a/", null)
        client.onPageFinished(web, "https://a/")
        // Main-frame errors are reported as "code|description"; the following subframe error
        // produces no message.
        client.onReceivedError(web, request("https://a/", true), error)
        client.onReceivedError(web, request("https://a/frame", false), error)
        // A main-frame HTTP error is reported as "404|HTTP 404"; the following subframe one is
        // ignored.
        client.onReceivedHttpError(web, request("https://a/", true), notFound)
        client.onReceivedHttpError(web, request("https://a/img", false), notFound)
        // Calls postMessage on the bridge registered as "nativeWebView" through reflection, in the
        // way page script would call it.
        shadowOf(web).getJavascriptInterface("nativeWebView").let { bridge ->
            bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, "score=3")
        }
        // Releasing the back key over the web view sends a NativeBack message with an empty
        // argument.
        web.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Six client calls and two bridge or key events produce exactly these six lines in this
        // order, which shows that both subframe failures were dropped.
        assertEquals(
            listOf(
                "Web.NativePageStarted(https://a/)", "Web.NativePageFinished(https://a/)",
                "Web.NativePageFailed(-2|net::ERR_NAME_NOT_RESOLVED)", "Web.NativePageFailed(404|HTTP 404)",
                "Web.NativeMessage(score=3)", "Web.NativeBack()"
            ),
            received()
        )
    }

    @Test
    fun nonWebLinksGoToTheSystemFromTheMainFrameOnly() {
        NativeWebView(activity, "Web", false)
        val web = webView()
        val client = shadowOf(web).webViewClient
        // An https link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://a/next", true)))
        // A non-web link in a subframe is consumed but starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, request("market://details?id=x", false)))
        assertNull(shadowOf(activity).nextStartedActivity)
        // From the main frame, the same link is consumed and opened through an ACTION_VIEW intent
        // carrying its URI.
        assertTrue(client.shouldOverrideUrlLoading(web, request("market://details?id=x", true)))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "market://details?id=x", started.action to started.dataString)
    }

    @Test
    fun callsAfterDestroyDoNothing() {
        val native = NativeWebView(activity, "Web", false)
        val web = webView()
        // destroy removes the web view from the content.
        native.destroy()
        assertEquals(0, content.childCount)
        native.loadUrl("https://late/")
        native.setVisible(true)
        native.setFrame(0f, 0f, 1f, 1f)
        // None of the calls after destroy loads, shows or moves the removed view.
        assertNull(shadowOf(web).lastLoadedUrl)
        assertEquals(View.GONE, web.visibility)
    }
}
