/*
 * Opens web pages outside the app: any URL, or a route of the backend's web site (legal pages and
 * the like), in whatever app handles the link. Both report false when nothing could open it.
 */
package com.brimelix.tucortedo

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brimelix.tucortedo.mobile.NativeAppConfig
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun openExternalUrl(context: Context, url: String): Boolean {
    val uri = Uri.parse(url.trim())
    if (uri.scheme != "https" && uri.scheme != "http") return false
    return try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (error: ActivityNotFoundException) {
        false
    }
}

fun openExternalAuthRoute(context: Context, route: String): Boolean {
    val url = NativeAppConfig.WEB_URL.toHttpUrlOrNull()?.newBuilder()
        ?.addQueryParameter("route", route.trim('/'))?.build() ?: return false
    return openExternalUrl(context, url.toString())
}
