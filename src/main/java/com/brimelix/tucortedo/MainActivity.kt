/*
 * Reads a barber id from an incoming link into observable state and passes it, with one API
 * client, to the Compose root, which clears it once used.
 */
package com.brimelix.tucortedo

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.fragment.app.FragmentActivity
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.NativeAppConfig
import com.brimelix.tucortedo.update.WebUpdater

class MainActivity : FragmentActivity() {
    private val deepLinkBarberId = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WebUpdater(this)
        enableEdgeToEdge()
        handleDeepLink(intent)
        setContent {
            // remember keeps one client for the composition rather than building a new one on each
            // recomposition.
            val apiClient = remember {
                MobileApiClient(applicationContext, NativeAppConfig.WEB_URL)
            }
            MobileAppRoot(
                apiClient = apiClient,
                deepLinkBarberId = deepLinkBarberId.value,
                onDeepLinkConsumed = { deepLinkBarberId.value = null },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link arriving while the activity already exists updates the same state, recomposing
        // with the new id.
        handleDeepLink(intent)
    }

    // Accepts only https://booking.example/p/<32 hex chars> links on the default port without user info.
    private fun handleDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (!uri.isHierarchical || uri.scheme != "https" || uri.host != "booking.example" || (uri.port != -1 && uri.port != 443) || uri.userInfo != null) {
            return
        }
        // Only lowercase hex matches, so "/p/" plus 32 uppercase digits, or a trailing slash,
        // fails and leaves any earlier id unchanged.
        val match = Regex("^/p/([a-f0-9]{32})\$").matchEntire(uri.encodedPath.orEmpty())
        if (match != null) {
            deepLinkBarberId.value = match.groupValues[1]
        }
    }
}
