/*
 * A read-only jar that supplies productionCookieJar cookies only to HTTPS requests for
 * the server's host and port (NativeAppConfig) and ignores every cookie a response sets.
 */
package com.brimelix.tucortedo.mobile

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

internal class PortraitCookieJar(private val client: MobileApiClient) : CookieJar {
  override fun loadForRequest(url: HttpUrl): List<Cookie> =
    if (url.scheme == "https" && url.host == NativeAppConfig.WEB_HOST && url.port == NativeAppConfig.WEB_PORT) {
      client.productionCookieJar.loadForRequest(url)
    } else {
      emptyList()
    }

  override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = Unit
}
