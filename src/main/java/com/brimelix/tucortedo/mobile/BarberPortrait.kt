/*
 * Fetches a barber's portrait bytes on the IO dispatcher and returns null for a non-positive id, a
 * root URL other than the server's HTTPS origin, a non-200 reply, a type other than JPEG or PNG, an
 * oversized or empty body, or any failure. portraitSessionGeneration is captured before the
 * request and checked again after the response and after reading, so a session change during the
 * load discards the result.
 */
package com.brimelix.tucortedo.mobile

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun MobileApiClient.barberPortraitRequest(barberId: Int): ByteArray? =
  withContext(Dispatchers.IO) {
    if (barberId <= 0) return@withContext null
    val origin = rootHttpUrl ?: return@withContext null
    // Portraits are only loaded from the server's origin (NativeAppConfig), never with credentials in the URL.
    if (
      origin.scheme != "https" ||
      origin.host != NativeAppConfig.WEB_HOST ||
      origin.port != NativeAppConfig.WEB_PORT ||
      origin.username.isNotEmpty() ||
      origin.password.isNotEmpty()
    ) return@withContext null
    val generation = portraitSessionGeneration
    // The limit is 3,145,728 bytes. It is checked against Content-Length and again by the buffered
    // read, because contentLength() is -1 when the header is absent.
    val maxPortraitBytes = 3_145_728L
    val request = Request.Builder()
      .url("https://${NativeAppConfig.WEB_HOST}:${NativeAppConfig.WEB_PORT}/api/mobile/barbers/profile?barber_id=$barberId&portrait=1")
      .header("Accept", "image/jpeg, image/png")
      .header("Cache-Control", "no-store")
      .header("X-Requested-With", "TuCorteDO-Android")
      .get()
    applyKeepSessionHeaders(request)
    try {
      portraitClient.newCall(request.build()).execute().use { response ->
        if (response.code != 200 || generation != portraitSessionGeneration) return@use null
        val body = response.body ?: return@use null
        val contentType = body.contentType() ?: return@use null
        if (
          contentType.type != "image" ||
          contentType.subtype !in listOf("jpeg", "png") ||
          body.contentLength() > maxPortraitBytes
        ) return@use null
        val source = body.source()
        // More bytes than the limit available means the portrait is too large.
        if (source.request(maxPortraitBytes + 1)) return@use null
        // Discard the portrait if the session changed while it was loading.
        source.readByteArray().takeIf { generation == portraitSessionGeneration }?.takeIf { it.isNotEmpty() }
      }
    } catch (error: CancellationException) {
      // CancellationException is an Exception, so it must be rethrown here, before the general
      // handler below would swallow it.
      throw error
    } catch (error: Exception) {
      // Network and read errors give the same null as a rejected portrait.
      null
    }
  }
