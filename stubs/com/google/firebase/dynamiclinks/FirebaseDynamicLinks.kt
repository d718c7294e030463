// Stand-in for Firebase Dynamic Links (the service is shut down): only the members that the app calls.
// The deep link is the "link" parameter of the long dynamic link that opened the app, else null.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {
    fun getDynamicLink(intent: Intent?): Task<PendingDynamicLinkData> =
        Tasks.forResult(intent?.data?.getQueryParameter("link")?.let { PendingDynamicLinkData(Uri.parse(it)) })

    companion object {
        private val instance = FirebaseDynamicLinks()

        fun getInstance() = instance
    }
}

class PendingDynamicLinkData(val link: Uri)
