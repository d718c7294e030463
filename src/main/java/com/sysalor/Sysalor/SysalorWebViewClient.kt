/*
 * Decides which taps in the main WebView stay there and which open ArticleViewActivity, and after
 * each main-site page adds a JavaScript hook for sharing. isLoading is set here and cleared by
 * MainActivity.onResume.
 */
package com.sysalor.Sysalor

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewClientCompat

internal class SysalorWebViewClient(val clientContext: Context) : WebViewClientCompat() {
    var isLoading: Boolean = false

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        var result = false
        // Navigations without a user gesture, such as redirects, are always loaded by the WebView
        // itself.
        if (!request.hasGesture()) {
            return false
        }

        val urlString: String = request.url.toString()

        if (!urlString.contains("https://my.newsreader.example") && !urlString.contains("https://feedback.userreport.com")) {
            result = true
            // Repeated taps before returning are swallowed: two quick taps on an outside link open
            // one article view, and the second just returns true.
            if (!isLoading) {
                isLoading = true
                val intent: Intent = Intent(clientContext, ArticleViewActivity::class.java).apply {
                    putExtra("url", urlString)
                }
                ContextCompat.startActivity(clientContext, intent, null)
            }
        }

        return result
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (url != null && url.contains("https://my.newsreader.example")) {
            injectJavaScriptFunction(view)
        }
    }

    /**
     * The hook forwards to the bridge that MainActivity registers, and it is added again after
     * each page load because every new page starts with a fresh window object.
     */
    private fun injectJavaScriptFunction(view: WebView?) {
        view?.loadUrl("javascript: " +
                "window.androidObj = {}; " +
                "window.androidObj.urlToAndroid = function(url) { " +
                "$javascriptObj.androidShare(url)" +
                " }")
    }
}
