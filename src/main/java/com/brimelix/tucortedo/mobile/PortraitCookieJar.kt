/*
 * A read-only jar that supplies productionCookieJar cookies only to HTTPS port-443 requests for
 * the fixed host and ignores every cookie a response sets.
 */
package com.brimelix.tucortedo.mobile

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

internal class PortraitCookieJar(private val client: MobileApiClient) : CookieJar {
  override fun loadForRequest(url: HttpUrl): List<Cookie> =
    if (url.scheme == "https" && url.host == "app.barbers.example" && url.port == 443) {
      client.productionCookieJar.loadForRequest(url)
    } else {
      emptyList()
    }

  override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = Unit
}
