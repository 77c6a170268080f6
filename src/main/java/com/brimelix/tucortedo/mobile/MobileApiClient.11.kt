/*
 * Sends one HTTP call on the IO dispatcher and returns a MobileApiResult, never throwing except on
 * coroutine cancellation. The call's URL comes from buildHttpUrl, and its headers include
 * keep-session values and, when required, the cached CSRF token. The body is a form or JSON for
 * POST, and GET is used otherwise. Every reply body is parsed as JSON, or wrapped into an error
 * object, and then refreshes the CSRF token and server timezone before success is decided.
 * Failures are mapped to messages, with extra fields for phone-code throttling and
 * registration-required replies.
 */
package com.brimelix.tucortedo.mobile

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// This file shows one part of the MobileApiClient class. This part holds the
// suspending request routine that builds and sends an HTTP call on the IO
// dispatcher and turns the reply, or any network failure, into a result.
// Members used here but declared in other parts of the class:
//   fun discardLocalSession(): Boolean
//   private fun clearCollectionCaches()
//   private fun sanitizeServerMessage(raw: String, fallback: String): String
//   private fun buildHttpUrl(route: String, query: Map<String, String>): HttpUrl.Builder?
//   private fun updateCsrfFrom(json: JSONObject)
//   private fun updateServerTimezoneFrom(json: JSONObject)
//   fun applyKeepSessionHeaders(requestBuilder: Request.Builder)
//   companion object, holding JSON_MEDIA
class MobileApiClient {

    private val rootUrl: String
    private val client: OkHttpClient

    /**
     * Volatile because requestJson reads it on IO threads while updateCsrfFrom replaces it from
     * replies.
     */
    @Volatile
    private var csrfToken: String = ""

    private suspend fun requestJson(
        method: String,
        route: String,
        query: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
        requireCsrf: Boolean = false,
        formEncoded: Boolean = false
    ): MobileApiResult<JSONObject> = withContext(Dispatchers.IO) {
        // A route or query that buildHttpUrl cannot turn into a URL yields an error result, and no
        // request is sent.
        val httpUrl = buildHttpUrl(route, query) ?: return@withContext MobileApiResult(
            ok = false,
            error = "BASE_URL inválida: $rootUrl"
        )

        val builder = Request.Builder()
            .url(httpUrl.build())
            .header("Accept", "application/json")
            .header("X-Requested-With", "TuCorteDO-Android")

        applyKeepSessionHeaders(builder)

        if (requireCsrf) {
            // Copied once, so the token that passed the blank check is the same one put in the
            // header.
            val token = csrfToken
            if (token.isBlank()) {
                return@withContext MobileApiResult(
                    ok = false,
                    error = "Falta token CSRF. Vuelve a iniciar sesión."
                )
            }
            builder.header("X-CSRF-Token", token)
        }

        // Method matching ignores case, so "post" also sends a body, and any method other than
        // POST becomes a GET.
        if (method.uppercase(Locale.ROOT) == "POST" && formEncoded) {
            val formBuilder = FormBody.Builder()
            val values = body ?: JSONObject()
            val keys = values.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Each value is sent in its optString form, and a null body produces an empty
                // form.
                formBuilder.add(key, values.optString(key))
            }
            builder.post(formBuilder.build())
        } else if (method.uppercase(Locale.ROOT) == "POST") {
            val payload = (body ?: JSONObject()).toString()
            builder.post(payload.toRequestBody(JSON_MEDIA))
            builder.header("Content-Type", "application/json; charset=utf-8")
        } else {
            builder.get()
        }

        val request = builder.build()

        return@withContext try {
            client.newCall(request).execute().use { response ->
                val rawBody = response.body?.string().orEmpty()
                // A body that is not JSON, including an empty one, becomes an ok=false object
                // whose error is the sanitized raw text, so later steps always have a JSONObject.
                val json = runCatching { JSONObject(rawBody) }
                    .getOrElse {
                        JSONObject()
                            .put("ok", false)
                            .put("error", sanitizeServerMessage(rawBody, "Respuesta inesperada del servidor."))
                    }

                // Runs before the success check, so error replies can still refresh the token and
                // timezone.
                updateCsrfFrom(json)
                updateServerTimezoneFrom(json)

                if (response.code in listOf(401, 403)
                    && route == "api/mobile/me"
                ) {
                    // The local session is discarded only when the rejection is a JSON reply, not
                    // some other 401/403 page.
                    val responseType = response.header("Content-Type").orEmpty()
                    if (responseType.contains("application/json", ignoreCase = true)) {
                        discardLocalSession()
                    }
                }

                // Both a 2xx status and "ok": true are needed; a 200 reply with {"ok":false}, or
                // with non-JSON text, still fails.
                val success = response.isSuccessful && json.optBoolean("ok", false)
                if (!success) {
                    val fallback = if (response.code == 401) "No autenticado. Inicia sesión." else "Error HTTP ${response.code}."
                    // With no "error" field, a 500 reply gives "Error HTTP 500." and a 401 gives
                    // the sign-in message.
                    val message = sanitizeServerMessage(json.optString("error").ifBlank { fallback }, fallback)
                    if (route == "api/mobile/security/send-phone-code" && response.code in listOf(429, 503)) {
                        // A missing retry_after defaults to 60, and a value of 0 is raised to 1.
                        val retryAfter = json.optInt("retry_after", 60).coerceIn(1, 2_592_000)
                        val rawReason = json.optString("reason")
                        // Only 3 to 80 uppercase letters or underscores pass, and anything else
                        // becomes an empty reason.
                        val reason = rawReason.takeIf { it.matches(Regex("[A-Z_]{3,80}")) }.orEmpty()
                        return@withContext MobileApiResult(
                            ok = false,
                            data = JSONObject()
                                .put("retry_after", retryAfter)
                                .put("reason", reason),
                            error = message
                        )
                    }
                    val registrationRequired = response.code == 409 &&
                        json.optString("code") == "REGISTRATION_REQUIRED"
                    val registrationGrant = if (registrationRequired) {
                        // The grant is kept only if it is exactly 64 lowercase hex characters;
                        // otherwise it stays null even though the reason is set.
                        json.optString("registration_grant").takeIf { grant -> grant.matches(Regex("[a-f0-9]{64}")) }
                    } else {
                        null
                    }
                    return@withContext MobileApiResult(
                        ok = false,
                        error = message,
                        reason = if (registrationRequired) "REGISTRATION_REQUIRED" else null,
                        registrationGrant = registrationGrant
                    )
                }

                if (method.uppercase(Locale.ROOT) == "POST") {
                    // Successful POSTs clear the collection caches, so data read afterwards is not
                    // served from before the change.
                    clearCollectionCaches()
                }
                MobileApiResult(ok = true, data = json)
            }
        } catch (error: Exception) {
            // Rethrown so coroutine cancellation is not turned into an error result.
            if (error is CancellationException) throw error
            // SSLException is itself an IOException, so it must be matched before IOException to
            // get "network_tls".
            val reason = when (error) {
                is SSLException,
                is CertificateException -> "network_tls"
                is UnknownHostException,
                is ConnectException,
                is SocketTimeoutException,
                is IOException -> "network_unavailable"
                else -> null
            }
            val message = when (reason) {
                "network_tls" -> "No se pudo verificar la conexión segura."
                "network_unavailable" -> "No se pudo conectar con el servidor. Reintenta."
                else -> "No fue posible completar la solicitud."
            }
            // Positional call: ok false, no data, the message, and the computed reason last.
            MobileApiResult<JSONObject>(false, null, message, null, null, reason)
        }
    }

}
