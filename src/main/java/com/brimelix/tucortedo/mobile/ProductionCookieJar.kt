/*
 * Routes cookies by host. Non-production responses go straight to javaCookieJar. Production
 * responses may only store or delete the single host-only, secure, httpOnly __Host-TCDNative
 * cookie in cookieManager's store. Loading always delegates to javaCookieJar.
 */
package com.brimelix.tucortedo.mobile

import java.net.HttpCookie
import java.net.URI
import kotlin.ranges.coerceAtLeast
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

internal class ProductionCookieJar(private val client: MobileApiClient) : CookieJar {
  override fun loadForRequest(url: HttpUrl): List<Cookie> = client.javaCookieJar.loadForRequest(url)

  override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
    if (url.scheme != "https" || url.host != NativeAppConfig.WEB_HOST) {
      client.javaCookieJar.saveFromResponse(url, cookies)
      return
    }
    // Accepted cookies are stored under the server's origin URI, not the response URL.
    val origin = URI("https://${NativeAppConfig.WEB_HOST}")
    val now = System.currentTimeMillis()
    cookies.forEach { incoming ->
      // Only the host-only, secure native session cookie is stored for production.
      if (
        incoming.domain == url.host &&
        incoming.hostOnly &&
        incoming.secure &&
        incoming.httpOnly &&
        incoming.name == "__Host-TCDNative" &&
        incoming.path == "/"
      ) {
        HttpCookie(incoming.name, incoming.value).also { cookie ->
          cookie.version = 0
          cookie.domain = incoming.domain
          cookie.path = incoming.path
          cookie.secure = incoming.secure
          cookie.isHttpOnly = incoming.httpOnly
          // A session cookie gets -1. A persistent cookie gets its remaining whole seconds. For
          // example, 90,500 ms left becomes 90, and a past expiry clamps to 0.
          cookie.maxAge = if (!incoming.persistent) {
            -1L
          } else {
            ((incoming.expiresAt - now) / 1_000).coerceAtLeast(0L)
          }
          // A zero max-age or an empty value works as a deletion of the stored cookie with the
          // same identity.
          if (cookie.maxAge != 0L && cookie.value.isNotEmpty()) {
            client.cookieManager.cookieStore.add(origin, cookie)
          } else {
            client.cookieManager.cookieStore.remove(origin, cookie)
          }
        }
      }
    }
  }
}
