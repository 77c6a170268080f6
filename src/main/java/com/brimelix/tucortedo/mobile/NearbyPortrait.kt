/*
 * Loads a portrait by a 32-character reference instead of a numeric id. It applies the same
 * origin, status, type, size and session-generation checks as the id-based loader. The generation
 * is read before the call and compared twice afterwards, so bytes that arrive after a session
 * change are dropped. Cancellation still propagates.
 */
package com.brimelix.tucortedo.mobile

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun MobileApiClient.nearbyPortraitRequest(ref: String): ByteArray? =
  withContext(Dispatchers.IO) {
    // Only exactly 32 lowercase hex characters pass, so "ABC…" or a 31-character value returns
    // null. The accepted value needs no escaping in the query string.
    if (!Regex("^[a-f0-9]{32}$").matches(ref)) return@withContext null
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
    val maxPortraitBytes = 3_145_728L
    val request = Request.Builder()
      .url("https://${NativeAppConfig.WEB_HOST}:${NativeAppConfig.WEB_PORT}/api/mobile/barbers/profile?barber_ref=$ref&portrait=1")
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
        // A declared length of -1 (unknown) passes this check and is left to the source.request
        // limit below.
        if (contentType.type != "image" || contentType.subtype !in listOf("jpeg", "png") || body.contentLength() > maxPortraitBytes) {
          return@use null
        }
        val source = body.source()
        // More bytes than the limit available means the portrait is too large.
        if (source.request(maxPortraitBytes + 1)) return@use null
        // Discard the portrait if the session changed while it was loading.
        source.readByteArray().takeIf { generation == portraitSessionGeneration }?.takeIf { it.isNotEmpty() }
      }
    } catch (error: CancellationException) {
      // This comes before the Exception catch so that cancellation isn't turned into null.
      throw error
    } catch (error: Exception) {
      null
    }
  }
