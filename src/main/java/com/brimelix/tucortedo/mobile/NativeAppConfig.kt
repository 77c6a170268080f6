/*
 * The one setting for the booking server. WEB_URL is read at run time: the system property
 * tucortedo.backend.url points the app at another server (the backend stand-in on this machine);
 * without it the app talks to https://app.booking.example. The host and port the cookie jars,
 * portraits and session checks accept are read from it.
 */
package com.brimelix.tucortedo.mobile

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object NativeAppConfig {
    val WEB_URL: String get() = System.getProperty("tucortedo.backend.url") ?: "https://app.booking.example"

    val WEB_HOST: String get() = WEB_URL.toHttpUrlOrNull()?.host.orEmpty()

    val WEB_PORT: Int get() = WEB_URL.toHttpUrlOrNull()?.port ?: 443
}
