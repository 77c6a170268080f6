/*
 * Wraps OkHttp calls to a single endpoint that takes the route as a "route" query parameter, and
 * turns each reply into a MobileApiResult. A multipart upload builds the URL, adds fixed and
 * session headers plus the cached CSRF token, and runs the call blocking on the IO dispatcher. It
 * then takes a fresh CSRF token and server time zone from every parsed body, whether the call
 * succeeded or failed. These values live in volatile fields, with the time zone in the companion
 * so all instances share it. Server error text is filtered before it reaches users, and the parser
 * helpers map payment and action JSON into model objects, using defaults for missing keys.
 */
package com.brimelix.tucortedo.mobile

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class MobileApiClient(
    private val rootUrl: String,
    private val secureSessionStorage: SecureSessionStorage,
    private val client: OkHttpClient,
) {
    /**
     * Parsed once so applyKeepSessionHeaders can check scheme and host; null when rootUrl is not a
     * valid http or https URL.
     */
    private val rootHttpUrl: HttpUrl? = rootUrl.toHttpUrlOrNull()

    /**
     * Replaced whenever a response carries a non-blank csrf_token; while blank, multipart uploads
     * stop before any request is sent.
     */
    @Volatile
    private var csrfToken: String = ""

    /**
     * When true, refreshed CSRF tokens are also written through to secureSessionStorage.
     */
    @Volatile
    private var keepSessionOpen: Boolean = false

    companion object {
        /**
         * Shared by every client instance, so the last non-blank server_timezone received by any
         * of them wins.
         */
        @Volatile
        private var serverTimeZoneId: String = ""

        /**
         * Falls back to UTC until a zone arrives; TimeZone.getTimeZone returns GMT for an ID it
         * does not recognise, so a bad ID yields GMT rather than an error.
         */
        fun currentServerTimeZone(): TimeZone {
            val candidate = serverTimeZoneId.trim()
            if (candidate.isBlank()) {
                return TimeZone.getTimeZone("UTC")
            }
            return TimeZone.getTimeZone(candidate)
        }
    }

    /**
     * Posts the fields plus one file as multipart/form-data and throws only on coroutine
     * cancellation; every other failure comes back as a result with success false and a message.
     */
    private suspend fun requestMultipart(
        route: String,
        fileField: String,
        fileBytes: ByteArray,
        fileName: String,
        mimeType: String,
        fields: Map<String, String>,
    ): MobileApiResult<JSONObject> = withContext(Dispatchers.IO) {
        // A null builder means rootUrl did not parse, so the call fails before any network work.
        val httpUrlBuilder = buildHttpUrl(route, emptyMap())
            ?: return@withContext MobileApiResult<JSONObject>(false, null, "BASE_URL inv\u00e1lida: $rootUrl")
        val requestBuilder = Request.Builder()
            .url(httpUrlBuilder.build())
            .header("Accept", "application/json")
            .header("X-Requested-With", "TuCorteDO-Android")
        applyKeepSessionHeaders(requestBuilder)
        // Read once into a local so the check and the header use the same value even if another
        // response replaces the volatile field meanwhile.
        val token = csrfToken
        if (token.isBlank()) {
            return@withContext MobileApiResult<JSONObject>(
                false,
                null,
                "Falta token CSRF. Vuelve a iniciar sesi\u00f3n."
            )
        }
        requestBuilder.header("X-CSRF-Token", token)
        // Text fields are added in the map's iteration order, and the file part always goes last.
        val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((key, value) in fields) {
            multipartBuilder.addFormDataPart(key, value)
        }
        val body = multipartBuilder
            .addFormDataPart(fileField, fileName, fileBytes.toRequestBody(mimeType.toMediaType()))
            .build()
        requestBuilder.post(body)
        try {
            client.newCall(requestBuilder.build()).execute().use { response ->
                val raw = response.body?.string() ?: ""
                // A non-JSON body, such as an HTML error page, is wrapped in a synthetic ok:false
                // object so the rest of the flow treats it like a server error.
                val json = runCatching { JSONObject(raw) }.getOrElse {
                    JSONObject()
                        .put("ok", false)
                        .put("error", sanitizeServerMessage(raw, "Respuesta inesperada del servidor."))
                }
                // Runs before the status checks so that a token or time zone sent with an error
                // reply is still kept.
                updateCsrfFrom(json)
                updateServerTimezoneFrom(json)
                // A JSON auth rejection on the session probe means the stored session is no longer valid.
                if (response.code in listOf(401, 403) && route == "api/mobile/me") {
                    // Only a JSON 401 or 403 clears the local session; an HTML reply or a missing
                    // content type leaves it intact.
                    val contentType = response.header("Content-Type") ?: ""
                    if (contentType.contains("application/json", ignoreCase = true)) {
                        discardLocalSession()
                    }
                }
                // Both HTTP success and a true "ok" field are required, so a 200 with "ok": false,
                // or with no ok key at all, is still a failure.
                if (!response.isSuccessful || !json.optBoolean("ok", false)) {
                    // For example, a 401 with no error text gives the not-authenticated message,
                    // and a 500 gives "Error HTTP 500.".
                    val fallback = if (response.code == 401) {
                        "No autenticado. Inicia sesi\u00f3n."
                    } else {
                        "Error HTTP ${response.code}."
                    }
                    // The server's own error is preferred but still sanitized, so an HTML or
                    // over-long error collapses to the status-based fallback.
                    val serverError = json.optString("error")
                    return@withContext MobileApiResult<JSONObject>(
                        false,
                        null,
                        sanitizeServerMessage(if (serverError.isBlank()) fallback else serverError, fallback)
                    )
                }
                MobileApiResult<JSONObject>(true, json)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so structured concurrency can stop the coroutine instead of
            // reporting a failed request.
            if (e is CancellationException) {
                throw e
            }
            // SSLException is itself an IOException, so TLS cases are matched first to get
            // network_tls; any other IOException counts as network_unavailable.
            val kind = when (e) {
                is SSLException, is CertificateException -> "network_tls"
                is UnknownHostException, is ConnectException, is SocketTimeoutException, is IOException ->
                    "network_unavailable"
                else -> null
            }
            val message = when (kind) {
                "network_tls" -> "No se pudo verificar la conexi\u00f3n segura."
                "network_unavailable" -> "No se pudo conectar con el servidor. Reintenta."
                else -> "No fue posible completar la solicitud."
            }
            // The kind lets callers branch on network_tls or network_unavailable; it is null for
            // every other exception.
            MobileApiResult<JSONObject>(false, null, message, null, null, kind)
        }
    }

    // Hides HTML pages, stack traces, server paths and overly long texts behind the fallback message.
    private fun sanitizeServerMessage(raw: String?, fallback: String): String {
        val trimmed = raw?.trim() ?: ""
        if (trimmed.isBlank()) {
            return fallback
        }
        // Locale.ROOT keeps lowercasing the same whatever the device language, so the marker
        // checks below match reliably.
        val lower = trimmed.lowercase(Locale.ROOT)
        val looksHtml = lower.contains("<html") ||
            lower.contains("<!doctype") ||
            lower.contains("<body") ||
            lower.contains("</")
        val looksStack = lower.contains("stack trace") ||
            lower.contains("fatal error") ||
            lower.contains("warning:") ||
            lower.contains("notice:") ||
            lower.contains("exception")
        val looksPath = lower.contains(".php") ||
            lower.contains("/var/") ||
            lower.contains("c:\\") ||
            (lower.contains(" in ") && lower.contains(" on line "))
        // A plain message passes only if it has at most 240 characters after trimming; one of 241
        // characters returns the fallback even when otherwise harmless.
        if (!looksHtml && !looksStack && !looksPath && trimmed.length <= 240) {
            return trimmed
        }
        return fallback
    }

    private fun buildHttpUrl(route: String, query: Map<String, String>): HttpUrl.Builder? {
        // Existing query parameters of rootUrl are kept; route is appended after them, then query
        // entries in map order, with OkHttp doing the encoding.
        val builder = rootUrl.toHttpUrlOrNull()?.newBuilder() ?: return null
        builder.addQueryParameter("route", route)
        for ((key, value) in query) {
            builder.addQueryParameter(key, value)
        }
        return builder
    }

    private fun updateCsrfFrom(json: JSONObject) {
        // A blank or absent token leaves the current one untouched, so a reply without csrf_token
        // never clears the stored token.
        val token = json.optString("csrf_token", "").trim()
        if (token.isNotBlank()) {
            csrfToken = token
            if (keepSessionOpen) {
                secureSessionStorage.update(mapOf("csrf_token" to token))
            }
        }
    }

    private fun updateServerTimezoneFrom(json: JSONObject) {
        val timezoneId = json.optString("server_timezone", "").trim()
        if (timezoneId.isNotBlank()) {
            // Any non-blank ID is stored as is; currentServerTimeZone decides how it resolves.
            serverTimeZoneId = timezoneId
        }
    }

    private fun updateRealtimeConfigFrom(json: JSONObject) {
        // Missing or invalid values fall back: a socket_port of 0 or less becomes 9101, a blank
        // path becomes /notifications, and a blank token, URL or host becomes null.
        val realtimeObject = json.optJSONObject("realtime_config") ?: return
        val token = realtimeObject.optString("token", "").trim()
        val socketUrl = realtimeObject.optString("socket_url", "").trim()
        val socketHost = realtimeObject.optString("socket_host", "").trim()
        val socketPort = realtimeObject.optInt("socket_port", 9101)
        val socketPath = realtimeObject.optString("socket_path", "/notifications").trim()
        setRealtimeConfig(
            if (token.isNotBlank()) token else null,
            if (socketUrl.isNotBlank()) socketUrl else null,
            if (socketHost.isNotBlank()) socketHost else null,
            if (socketPort > 0) socketPort else 9101,
            if (socketPath.isNotBlank()) socketPath else "/notifications"
        )
    }

    private fun applyKeepSessionHeaders(requestBuilder: Request.Builder) {
        // Sent on every request, whatever the host.
        requestBuilder.header("User-Agent", "TuCorteDO/1.2.7 (Android)")
        // Only the production host over HTTPS may keep the session open.
        if (rootHttpUrl?.scheme == "https" && rootHttpUrl.host == "app.mobile-api.example") {
            requestBuilder.header("X-Mobile-Keep-Session", "1")
        }
    }

    /**
     * Absent keys default to empty strings and to zero closed sessions.
     */
    private fun parseActionResult(json: JSONObject): MobileActionResult {
        return MobileActionResult(
            json.optString("message", ""),
            json.optString("debug_code", ""),
            json.optInt("closed_sessions", 0)
        )
    }

    private fun parsePaymentsOverview(json: JSONObject): MobilePaymentsOverview {
        val profileObject = json.optJSONObject("payment_profile") ?: JSONObject()
        val summaryObject = json.optJSONObject("summary") ?: JSONObject()
        val itemsArray = json.optJSONArray("items")
        val items = mutableListOf<MobilePaymentItem>()
        if (itemsArray != null) {
            // Entries that are not JSON objects are skipped, so the list can be shorter than the
            // array.
            for (index in 0 until itemsArray.length()) {
                val item = itemsArray.optJSONObject(index) ?: continue
                items.add(
                    MobilePaymentItem(
                        item.optInt("appointment_id", 0),
                        item.optString("appointment_status", ""),
                        item.optString("start_time", ""),
                        item.optString("service_name", ""),
                        item.optString("counterpart_name", ""),
                        item.optString("payment_status", ""),
                        item.optString("payment_status_label", ""),
                        item.optDouble("payment_amount_total", 0.0),
                        item.optDouble("payment_barber_amount", 0.0),
                        item.optString("payment_currency", "dop"),
                        item.optBoolean("payment_can_pay", false)
                    )
                )
            }
        }
        val sellerLinkStatus = profileObject.optString("seller_link_status", "")
        // Any seller_link_status outside this set, including an empty one, is stored as null.
        val knownStatuses = setOf("unlinked", "pending", "active", "revoked", "review", "unknown")
        val profile = MobilePaymentProfile(
            profileObject.optBoolean("has_saved_payment_method", false),
            profileObject.optBoolean("payouts_ready", false),
            if (knownStatuses.contains(sellerLinkStatus)) sellerLinkStatus else null
        )
        val paypal = json.optJSONObject("paypal") ?: JSONObject()
        // PayPal features are only offered for the live (non-sandbox) provider.
        val live = paypal.optString("provider") == "paypal" && !paypal.optBoolean("sandbox", true)
        // Because sandbox defaults to true, a reply without that flag disables checkout, vault and
        // seller onboarding alike.
        val checkoutEnabled = live && paypal.optBoolean("checkout_enabled", false)
        val vaultEnabled = live && paypal.optBoolean("vault_enabled", false)
        val sellerOnboardingEnabled = live && paypal.optBoolean("seller_onboarding_enabled", false)
        // The summary currency defaults to the first item's currency, and to "dop" when there are
        // no items.
        val fallbackCurrency = items.firstOrNull()?.paymentCurrency ?: "dop"
        return MobilePaymentsOverview(
            checkoutEnabled,
            vaultEnabled,
            sellerOnboardingEnabled,
            profile,
            summaryObject.optDouble("total", 0.0),
            summaryObject.optDouble("barber_amount", 0.0),
            summaryObject.optInt("paid_count", 0),
            summaryObject.optInt("pending_count", 0),
            summaryObject.optString("currency", fallbackCurrency),
            items
        )
    }
}
