/*
 * Shows a single article URL, passed in the "url" extra, in a WebView and lets the user share it.
 * Sharing reads the URL the WebView set up in onCreate is showing at that moment. It wraps that
 * URL in a dynamic link and hands it to the system chooser. Every other toolbar item, including
 * the up arrow, leaves the screen.
 */
package com.sysalor.Sysalor

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ShareActionProvider
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class ArticleViewActivity : AppCompatActivity() {
    private var  shareActionProvider: ShareActionProvider? = null
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_view)

        // Every caller puts the address under the "url" key; without it the loadUrl call below
        // throws on the !! assertion.
        val openURL = intent.getStringExtra("url")

        // WebView
        webView = findViewById(R.id.webview)
        this.webView!!.settings.javaScriptEnabled = true
        this.webView!!.settings.domStorageEnabled = true
        this.webView!!.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // Links followed inside the article stay in this WebView instead of going to an external
        // browser.
        this.webView!!.webViewClient = ArticleWebViewClient()

        this.webView!!.loadUrl(openURL!!)

        setSupportActionBar(findViewById<Toolbar>(R.id.my_toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.appbar_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the share item is handled here; the up arrow and any other item finish the screen
        // through the back action.
        when (item.itemId) {
            R.id.menu_item_share -> {
                shareURL()
            }
            else -> super.onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun shareURL() {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND

            type = "text/plain"

            // The page's current URL, not the one first opened, is percent-encoded so its own ?
            // and & characters stay inside the link parameter.
            val customFirebaseLink = "https://link.newsreader.example/?link=" + Uri.encode(webView?.url) +
                    "&apn=YOUR_ANDROID_PACKAGE_NAME" +
                    "&ibi=YOUR_IOS_BUNDLE_ID" +
                    "&isi=YOUR_APP_STORE_ID" +
                    "&efr=1"

            val shareText = "Diesen Artikel auf Newsreader findest du bestimmt interessant!\n" + customFirebaseLink
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        startActivity(Intent.createChooser(sendIntent, "Teilen!"))
    }
}
