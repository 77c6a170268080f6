/*
 * Holds a client's HTTP session state: the parsed base URL, the CSRF and realtime tokens, the
 * realtime socket URL, cookies, and a server time zone shared by all instances. On restore, saved
 * values come from secure storage only when the session is kept open; otherwise persisted cookies
 * are cleared. Cookies are put back into the cookie manager only when their domain matches the
 * base host. The lateinit fields must be assigned before the restore and migration methods run.
 */
package com.brimelix.tucortedo.mobile

import android.content.Context
import android.content.SharedPreferences
import java.net.CookieManager
import java.net.HttpCookie
import java.net.URI
import java.util.TimeZone
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

class MobileApiClient(
    rawBaseUrl: String,
    context: Context,
    private val onSessionUnauthorized: (() -> Unit)? = null,
    onAppUpdateRequired: ((String) -> Unit)? = null,
) {
    private val appVersionName = MobileAppVersionConfig.APP_VERSION_NAME

    companion object {
        @Volatile
        private var serverTimeZoneId: String = ""

        fun currentServerTimeZone(): TimeZone {
            val zoneId = serverTimeZoneId.trim()
            // A blank id falls back to UTC, and TimeZone.getTimeZone returns GMT for an id it does
            // not recognize.
            return if (zoneId.isBlank()) TimeZone.getTimeZone("UTC") else TimeZone.getTimeZone(zoneId)
        }
    }

    /**
     * Null when the value is blank or cannot be parsed, for example a URL without a scheme.
     */
    internal val rootHttpUrl: okhttp3.HttpUrl? = rawBaseUrl.trim().let { value ->
        if (value.isBlank()) null else value.toHttpUrlOrNull()
    }
    /**
     * Declared after rootHttpUrl because resolveRootUri reads it during construction.
     */
    private val rootUri: URI? = resolveRootUri()
    private val appContext = context.applicationContext
    private lateinit var preferences: SharedPreferences
    private lateinit var secureSessionStorage: SecureSessionStorage
    internal lateinit var cookieManager: CookieManager
    @Volatile private var csrfToken: String = ""
    @Volatile private var realtimeToken: String = ""
    @Volatile private var realtimeSocketUrl: String = ""
    @Volatile private var keepSessionOpen: Boolean = false

    private fun restoreCookiesFromStorage() {
        if (!keepSessionOpen) {
            clearPersistedCookies()
            return
        }
        val savedValues = secureSessionStorage.load()
        csrfToken = savedValues["csrf_token"].orEmpty().trim()
        realtimeToken = savedValues["realtime_token"].orEmpty().trim()
        realtimeSocketUrl = savedValues["realtime_url"].orEmpty().trim()
        // The tokens are restored even when no cookies were saved; a missing cookies entry ends
        // the method after them.
        val raw = savedValues["cookies"] ?: return
        // Malformed JSON becomes an empty array, so nothing is restored and no exception escapes.
        val serialized = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        repeat(serialized.length()) { index ->
            val cookieJson = serialized.optJSONObject(index) ?: return@repeat
            val name = cookieJson.optString("name", "").trim()
            val value = cookieJson.optString("value", "").trim()
            if (name.isBlank()) return@repeat

            // Any exception while building or adding a cookie is dropped, and only that cookie is
            // skipped.
            runCatching {
                val restored = HttpCookie(name, value).apply {
                    version = 0
                    val domainValue = cookieJson.optString("domain", "").trim()
                    val pathValue = cookieJson.optString("path", "").trim()
                    if (domainValue.isNotBlank()) domain = domainValue
                    if (pathValue.isNotBlank()) path = pathValue
                    // A missing max_age gives -1, which HttpCookie treats as having no expiry.
                    maxAge = cookieJson.optLong("max_age", -1L)
                    secure = cookieJson.optBoolean("secure", false)
                    isHttpOnly = cookieJson.optBoolean("http_only", false)
                }
                val cookieDomain = cookieJson.optString("domain", "").trim()
                // A blank domain, or one that differs from the base host, leaves the cookie out of
                // the store.
                val scopeUri = resolveCookieUri(cookieDomain) ?: return@runCatching
                cookieManager.cookieStore.add(scopeUri, restored)
            }
        }
    }

    /**
     * Elimina de `SharedPreferences` las claves de sesión heredadas y, si la sesión no
     * se mantiene abierta, vacía el almacenamiento seguro. Es idempotente: si no hay
     * nada que eliminar, las llamadas a `remove` son no-op.
     */
    private fun migrateLegacySessionStorage() {
        preferences.edit()
            .remove("session_cookies_json")
            .remove("realtime_token")
            .remove("realtime_socket_url")
            .commit()
        if (!keepSessionOpen) {
            secureSessionStorage.clear()
        }
    }

    private fun resolveRootUri(): URI? = rootHttpUrl?.host?.let { host ->
        try {
            URI("${rootHttpUrl.scheme}://$host")
        } catch (_: Throwable) {
            null
        }
    }

    private fun resolveCookieUri(cookieDomain: String): URI? {
        val host = rootHttpUrl?.host?.lowercase()?.trim().orEmpty()
        if (host.isBlank()) return null
        // One leading dot is stripped and case is ignored, so ".API.Host" matches the host
        // "api.host".
        val domain = cookieDomain.trim().trimStart('.').lowercase()
        val matchesHost = domain == host
        return if (matchesHost) rootUri else null
    }

    private fun JSONObject.optDoubleOrNull(name: String): Double? {
        // JSONObject.isNull is also true when the key is absent, so a missing field yields null.
        if (isNull(name)) return null
        return when (val value = opt(name)) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull()
            else -> null
        }
    }


    data class NativePhoneOptions(
        val verified: Boolean,
        val enabled: Boolean,
        val available: Boolean,
        val providers: Set<String>,
    )

    data class NativePhoneReservation(
        val phone: String,
        val retryAfter: Int,
        val reason: String = "",
        val expiresIn: Int = 300,
    )

}
