/*
 * Robolectric tests of ArticleViewActivity, each launched with a url extra. They check that the
 * WebView loads that url through ArticleWebViewClient, that the toolbar is the action bar with up
 * shown and the title hidden, that the share item starts a chooser, and that up finishes the
 * screen.
 */
package com.sysalor.Sysalor

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticleViewActivityTest {
    private val url = "https://my.newsreader.example/news/1?id=2#top"

    /**
     * setup() takes the activity through create, start, resume and visible; idling the main looper
     * then runs work posted in those steps before anything is asserted.
     */
    private fun launch() = Robolectric.buildActivity(ArticleViewActivity::class.java, Intent().putExtra("url", url))
        .setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun loadsTheUrlWithTheToolbarAsActionBar() {
        val activity = launch()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webview))
        assertEquals(url, webView.lastLoadedUrl)
        assertTrue(webView.webViewClient is ArticleWebViewClient)
        // Masking with both flags and expecting only DISPLAY_HOME_AS_UP checks that up is on and
        // the title is off in one comparison, ignoring all other display bits.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, activity.supportActionBar!!.displayOptions and
                (ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE))
    }

    @Test
    fun shareItemOpensTheChooserWithTheLinkToTheArticle() {
        val activity = launch()
        activity.findViewById<Toolbar>(R.id.my_toolbar)!!.menu.performIdentifierAction(R.id.menu_item_share, 0)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals("Teilen!", chooser.getStringExtra(Intent.EXTRA_TITLE))
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val link = text.substringAfter("\n")
        assertTrue(link.startsWith("https://link.newsreader.example/?link="))
        // getQueryParameter decodes the value, and url holds ?id=2#top, so equality only passes if
        // the url was percent-encoded; a raw # would end the query and leave just ...news/1?id=2.
        assertEquals(url, Uri.parse(link).getQueryParameter("link"))
    }

    @Test
    fun upLeavesTheScreen() {
        val activity = launch()
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }
}
