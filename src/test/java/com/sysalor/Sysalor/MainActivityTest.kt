/*
 * Robolectric tests of MainActivity. They launch it, then drive its WebView client, its JavaScript
 * bridge, its back handling and the OneSignal and Firebase Dynamic Links stubs, and read what it
 * loaded or started through Robolectric shadows. Link taps are simulated by calling
 * shouldOverrideUrlLoading directly, where true means the activity took the link itself.
 * nextStartedActivity removes the intent it returns, so a later null means nothing new was started
 * since the previous read.
 */
package com.sysalor.Sysalor

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Prefix of the first load: the start page with the OneSignal player id appended right after
     * the equals sign.
     */
    private val start = "https://my.newsreader.example?onesignalplayerid="

    /**
     * The default launcher intent carries no data, so the dynamic link stub finds no link and the
     * start page loads. The controller is returned so a test can pause and resume the activity.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webview)!!

    /**
     * lastLoadedUrl is the argument of the most recent loadUrl, including javascript: urls, so an
     * injected script replaces the page url here.
     */
    private fun MainActivity.loaded() = shadowOf(webView()).lastLoadedUrl

    private fun MainActivity.started() = shadowOf(this).nextStartedActivity

    /**
     * Builds a main-frame GET request with no headers; gesture false models a navigation that no
     * user tap started.
     */
    private fun MainActivity.tap(url: String, gesture: Boolean = true) =
        shadowOf(webView()).webViewClient.shouldOverrideUrlLoading(webView(), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = gesture
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    /**
     * Expects an explicit intent naming ArticleViewActivity that carries the tapped url in its url
     * extra.
     */
    private fun assertArticle(url: String, intent: Intent?) {
        assertEquals(ArticleViewActivity::class.java.name, intent!!.component!!.className)
        assertEquals(url, intent.getStringExtra("url"))
    }

    @Test
    fun startShowsTheSiteWithThePlayerId() {
        val activity = launch().get()
        val webView = activity.webView()
        // The OneSignal stub assigns the id during init, so it must already exist by the time
        // launch returns.
        val playerId = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().userId
        assertNotNull(playerId)
        assertEquals(start + playerId, activity.loaded())
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.settings.mixedContentMode)
        assertNotNull(shadowOf(webView).getJavascriptInterface("javascript_obj"))
        val swipeLayout = activity.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)!!
        // The WebView must sit directly inside the SwipeRefreshLayout, and pull-to-refresh must
        // stay disabled.
        assertTrue(webView.parent == swipeLayout && !swipeLayout.isEnabled)
        assertNull(activity.started())
    }

    @Test
    fun tappedLinkElsewhereOpensTheArticleScreenOnceUntilResumed() {
        val controller = launch()
        val activity = controller.get()
        assertTrue(activity.tap("https://other.example/a"))
        assertArticle("https://other.example/a", activity.started())
        // The second tap still returns true, so the link is consumed, yet no second screen starts
        // until the activity has passed through pause and resume.
        assertTrue(activity.tap("https://other.example/b"))
        assertNull(activity.started())
        controller.pause().resume()
        assertTrue(activity.tap("https://other.example/c"))
        assertArticle("https://other.example/c", activity.started())
    }

    @Test
    fun linksOnTheTwoSitesAndLoadsWithoutGestureStayInTheMainWebView() {
        val activity = launch().get()
        // Links on my.newsreader.example and feedback.userreport.com return false, so the WebView
        // loads them itself; so does any load made without a gesture.
        assertFalse(activity.tap("https://my.newsreader.example/news/1"))
        assertFalse(activity.tap("https://feedback.userreport.com/form"))
        assertFalse(activity.tap("https://other.example/a", gesture = false))
        assertNull(activity.started())
    }

    @Test
    fun finishedPageOfTheSiteGetsTheShareBridgeThatOpensTheChooser() {
        val activity = launch().get()
        val client = shadowOf(activity.webView()).webViewClient
        // A finished page on feedback.userreport.com gets no script, so the last load is still the
        // start url.
        client.onPageFinished(activity.webView(), "https://feedback.userreport.com/form")
        assertTrue(activity.loaded().startsWith(start))
        client.onPageFinished(activity.webView(), "https://my.newsreader.example/news/1")
        assertTrue(activity.loaded().startsWith("javascript:") && activity.loaded().contains("window.androidObj.urlToAndroid = function(url) { javascript_obj.androidShare(url) }"))

        val bridge = shadowOf(activity.webView()).getJavascriptInterface("javascript_obj")
        // getJavascriptInterface returns an untyped object, so the method is called by reflection,
        // as JavaScript would call it.
        bridge.javaClass.getMethod("androidShare", String::class.java).invoke(bridge, "https://my.newsreader.example/news/1")
        val chooser = activity.started()
        // Unlike the article screen, which titles its chooser Teilen! and shares a wrapped link,
        // this chooser is titled Teilen and shares the bare url as plain text.
        assertEquals("Teilen", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
        assertEquals("https://my.newsreader.example/news/1", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun backGoesBackInTheWebViewHistoryAndLeavesWithoutOne() {
        val activity = launch().get()
        val webView = shadowOf(activity.webView())
        // Two entries make going back possible. The first back press goes back once to the first
        // entry, and the second press finds no earlier entry and finishes the activity.
        webView.pushEntryToHistory("https://my.newsreader.example/")
        webView.pushEntryToHistory("https://my.newsreader.example/news/1")
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertEquals("https://my.newsreader.example/", activity.webView().url)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun openedNotificationOpensTheArticleScreenOnlyWithOpenUrl() {
        val activity = launch().get()
        // Notifications whose additional data lacks openURL, or that have no data at all, must
        // start nothing. The handler is the one the activity registered with the stub at init.
        OneSignal.notificationOpened(JSONObject().put("title", "News"))
        OneSignal.notificationOpened(null)
        assertNull(activity.started())
        OneSignal.notificationOpened(JSONObject().put("openURL", "https://my.newsreader.example/news/2"))
        assertArticle("https://my.newsreader.example/news/2", activity.started())
    }

    private fun launchByDynamicLink(deepLink: String) =
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://link.newsreader.example/?link=$deepLink&apn=x"))).get()

    @Test
    fun dynamicLinkToTheSiteLoadsInTheMainWebView() {
        val activity = launchByDynamicLink("https://my.newsreader.example/news/3")
        assertEquals("https://my.newsreader.example/news/3", activity.loaded())
        assertNull(activity.started())
    }

    @Test
    fun dynamicLinkToAnArticleGatewayOrAnotherSiteOpensTheArticleScreen() {
        // An article-gateway path on the site counts like an external site. Such a deep link opens
        // the article screen, while the main WebView still loads the start page with the player
        // id.
        for (deepLink in listOf("https://my.newsreader.example/article-gateway/3", "https://other.example/a")) {
            val activity = launchByDynamicLink(deepLink)
            assertArticle(deepLink, activity.started())
            assertTrue(activity.loaded().startsWith(start))
        }
    }
}
