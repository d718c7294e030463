// Stand-in for the OneSignal push SDK (3.x API): only the members that the app calls, and
// notificationOpened, the host's part, which hands an opened notification to the registered handler.
package com.onesignal

import android.content.Context
import org.json.JSONObject
import java.util.UUID

object OneSignal {
    private var playerId: String? = null
    private var openedHandler: NotificationOpenedHandler? = null

    enum class OSInFocusDisplayOption { Notification }

    interface NotificationOpenedHandler {
        fun notificationOpened(result: OSNotificationOpenResult)
    }

    class Builder(private val context: Context) {
        private var handler: NotificationOpenedHandler? = null

        fun setNotificationOpenedHandler(handler: NotificationOpenedHandler) = apply { this.handler = handler }

        fun inFocusDisplaying(option: OSInFocusDisplayOption) = this

        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean) = this

        // registers the device: its player id is made once and kept for later launches
        fun init() {
            // The real SDK gets the player id from OneSignal's servers, so userId can be null
            // until registration completes; this stub makes a random UUID locally and has it at
            // once.
            val prefs = context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE)
            playerId = prefs.getString("playerId", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("playerId", it).apply() }
            openedHandler = handler
        }
    }

    fun startInit(context: Context) = Builder(context)

    fun getPermissionSubscriptionState() = OSPermissionSubscriptionState(OSSubscriptionState(playerId))

    fun notificationOpened(additionalData: JSONObject?) {
        openedHandler?.notificationOpened(OSNotificationOpenResult(OSNotification(OSNotificationPayload(additionalData))))
    }
}

class OSPermissionSubscriptionState(private val status: OSSubscriptionState) {
    fun getSubscriptionStatus() = status
}

class OSSubscriptionState(val userId: String?)

class OSNotificationOpenResult(val notification: OSNotification)

class OSNotification(val payload: OSNotificationPayload)

class OSNotificationPayload(val additionalData: JSONObject?)
