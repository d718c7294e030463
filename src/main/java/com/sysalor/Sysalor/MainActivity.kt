/*
 * Hosts the main site in a WebView, connects push notifications and incoming dynamic links to it,
 * and bridges page JavaScript to native sharing. onCreate sets up the WebView, starts OneSignal
 * and loads the site with the push player id in the query string. It then registers the JavaScript
 * bridge and handles any dynamic link in the launching intent. onResume clears the shared client's
 * isLoading flag, and back presses walk WebView history before leaving.
 */
package com.sysalor.Sysalor

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.onesignal.OSPermissionSubscriptionState
import com.onesignal.OSSubscriptionState
import com.onesignal.OneSignal

class MainActivity : AppCompatActivity() {
    /**
     * Created with this activity as the context it uses to start ArticleViewActivity for links
     * that leave the main site.
     */
    private val webViewClient: SysalorWebViewClient = SysalorWebViewClient(this)
    private var webView: WebView? = null
    private var layoutRefresh: SwipeRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // WebView
        webView = findViewById(R.id.webview)
        this.webView!!.webViewClient = webViewClient
        this.webView!!.webChromeClient = WebChromeClient()
        this.webView!!.settings.javaScriptEnabled = true
        this.webView!!.settings.domStorageEnabled = true
        this.webView!!.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        this.webView!!.settings.cacheMode = WebSettings.LOAD_DEFAULT

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // OneSignal
        OneSignal.startInit(this)
            .setNotificationOpenedHandler(OneSignalNotificationOpenedHandler(this))
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()

        val status: OSPermissionSubscriptionState = OneSignal.getPermissionSubscriptionState()
        val subscriptionStatus: OSSubscriptionState = status.getSubscriptionStatus()
        val playerId = subscriptionStatus.userId
        this.webView!!.loadUrl("https://my.newsreader.example?onesignalplayerid=$playerId")
        // The name registered here must match the object called by the script SysalorWebViewClient
        // injects, and onDestroy removes it under the same name.
        this.webView!!.addJavascriptInterface(JavaScriptInterface(), javascriptObj)

        // Layout
        this.layoutRefresh = findViewById(R.id.swipeLayout)
        this.layoutRefresh?.let { layoutRefresh -> layoutRefresh.setOnRefreshListener {
            // Reload only once a page has been loaded; the spinner is cleared at once rather than
            // when the reload finishes.
            if (this.webView!!.url != null) {
                this.webView!!.reload()
            }
            this.layoutRefresh?.isRefreshing = false
        }
        }
        // Pull-to-refresh starts switched off, so the listener above runs only if the layout is
        // enabled again.
        this.layoutRefresh?.isEnabled = false


        // Dynamic Links Service
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                var deepLink: Uri? = null
                pendingDynamicLinkData?.let { pendingDynamicLinkData ->
                    deepLink = pendingDynamicLinkData.link
                }
                // A link loads in place only when it uses https on the main site's host and does
                // not go through /article-gateway. For example, an http link to the same host, or
                // any link to another host, opens ArticleViewActivity instead.
                deepLink?.let { deepLink ->
                    Log.i("Newsreader", "Received from Dynamic link: $deepLink")
                    // links to the main site load here, everything else opens as Article View
                    if (deepLink.scheme == "https" && deepLink.host == "my.newsreader.example" && !deepLink.toString().contains("/article-gateway")) {
                        this.webView!!.loadUrl(deepLink.toString())
                    } else {
                        val intent: Intent = Intent(this, ArticleViewActivity::class.java).apply {
                            putExtra("url", deepLink.toString() )
                        }
                        ContextCompat.startActivity(this, intent, null)
                    }
                }

            }
            .addOnFailureListener(this) { e -> Log.e("Newsreader", "getDynamicLink:onFailure", e) }

        // Remote debugging of page content is turned on only for debuggable builds on KitKat or
        // later, where the API exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }

    override fun onResume() {
        // SysalorWebViewClient sets this flag when it opens an article view; clearing it on return
        // lets the next outside link open one again.
        this.webViewClient.isLoading = false
        super.onResume()
    }

    override fun onBackPressed() {
        if(this.webView!!.canGoBack()) {
            this.webView?.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        this.webView?.removeJavascriptInterface(javascriptObj)
        super.onDestroy()
    }

    private fun shareURL(url: String) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND

            type = "text/plain"

            putExtra(Intent.EXTRA_TEXT, url)

        }
        startActivity(Intent.createChooser(sendIntent, "Teilen"))
    }


    /**
     * Exposed to page scripts as javascriptObj; only the annotated androidShare can be called from
     * JavaScript, and it opens the share chooser with the given text.
     */
    private inner class JavaScriptInterface {
        @JavascriptInterface
        fun androidShare(url: String) {
            shareURL(url)
        }
    }
}

/**
 * The same name is used by addJavascriptInterface, removeJavascriptInterface and the injected
 * script, so all three stay in step.
 */
internal const val javascriptObj = "javascript_obj"
