/*
 * When a push notification is tapped, the openURL value in its additional data is passed to
 * ArticleViewActivity. A tap on a notification without that value does nothing.
 */
package com.sysalor.Sysalor

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal
import org.json.JSONObject

internal class OneSignalNotificationOpenedHandler(val clientContext: Context) : OneSignal.NotificationOpenedHandler {

    override fun notificationOpened(result: OSNotificationOpenResult) {
        val data: JSONObject? = result.notification.payload.additionalData
        var openURL: String? = null

        if (data != null) {
            // optString returns the null fallback when the key is absent, so the check below
            // treats that as nothing to open.
            openURL = data.optString("openURL", null)
            if (openURL != null) Log.i("OneSignal", "openURL to webview with URL value: $openURL")
        }

        // the article view needs a URL to load
        if (openURL == null) {
            return
        }

        val intent: Intent = Intent(clientContext, ArticleViewActivity::class.java).apply {
            putExtra("url", openURL)
        }
        ContextCompat.startActivity(clientContext, intent, null)
    }
}
