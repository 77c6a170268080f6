/*
 * Wraps the mobile account endpoints. Each call builds a JSON payload and sends it through
 * requestJson. When the response carries a "user" object, the call refreshes the CSRF and realtime
 * data from that response, writes the cookies to storage and returns the parsed user. The instance
 * holds the session between calls in a shared cookie store, a CSRF token and two volatile flags.
 * me() reloads stored cookies when memory is empty, and logout() invalidates local state before it
 * contacts the server.
 */
package com.brimelix.tucortedo.mobile

import java.net.CookieManager
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject

class MobileApiClient {
    @Volatile
    internal var portraitSessionGeneration: Long = 0L

    /**
     * In-memory cookie jar; me() treats an empty store as the cue to reload cookies from storage.
     */
    internal val cookieManager: CookieManager = CookieManager()

    private val client: OkHttpClient = OkHttpClient()

    /**
     * Sent as "_token" by changeInterfaceLanguage; with org.json, putting a null value removes the
     * key, so the field is simply absent while this is null.
     */
    @Volatile
    private var csrfToken: String? = null

    /**
     * Cleared by logout inside the same lock that bumps the generation counter.
     */
    @Volatile
    private var keepSessionOpen: Boolean = false

    @Throws(JSONException::class)
    suspend fun pollBrowserGoogleLogin(ticket: String, verifier: String): MobileApiResult<MobileUser> {
        val payload = JSONObject()
            .put("action", "poll")
            .put("ticket", ticket)
            .put("verifier", verifier)
        val result = requestJson("POST", "api/mobile/login/browser", emptyMap(), payload, false)
        val data = result.data
        if (result.ok && data != null) {
            // The browser sign-in has not finished yet.
            if (data.optBoolean("pending", false)) {
                return MobileApiResult(ok = true)
            }
            val userObject = data.optJSONObject("user")
                ?: return MobileApiResult(ok = false, error = "Invalid sign-in response.")
            // Token and realtime settings are taken from the response before cookies are
            // persisted, so storage reflects the session the server just issued.
            updateCsrfFrom(data)
            updateRealtimeConfigFrom(data)
            persistCookiesToStorage()
            return MobileApiResult(ok = true, data = parseUser(userObject))
        }
        // Unlike the other calls, failures here also forward errorCode and registrationGrant from
        // the request result.
        return MobileApiResult(
            ok = false,
            error = result.error,
            errorCode = result.errorCode,
            registrationGrant = result.registrationGrant
        )
    }

    suspend fun changeInterfaceLanguage(language: String): MobileApiResult<MobileUser> {
        // Only these five codes are accepted; any other value fails at once with no error text and
        // no network call.
        if (!listOf("es", "en", "fr", "zh", "ht").contains(language)) {
            return MobileApiResult(ok = false)
        }
        val body = JSONObject()
            .put("_token", csrfToken)
            .put("ui_language", language)
        val result = requestJson("POST", "api/mobile/account/language", body = body, requireCsrf = true, retry = true)
        if (!result.ok) {
            return MobileApiResult(ok = false, error = result.error)
        }
        // The language endpoint returns no user, so the profile is fetched again to return the
        // updated user.
        return me()
    }

    suspend fun me(): MobileApiResult<MobileUser> {
        // Reload the stored session cookies before asking the server who is signed in.
        if (cookieManager.cookieStore.cookies.isEmpty() && hasRestorableSession()) {
            restoreCookiesFromStorage()
            if (cookieManager.cookieStore.cookies.isEmpty() && hasRestorableSession()) {
                return MobileApiResult(ok = false, error = "Secure session is temporarily unavailable.")
            }
        }
        val jsonResult = requestJson("GET", "api/mobile/me")
        val data = jsonResult.data
        if (jsonResult.ok && data != null) {
            val userObject = data.optJSONObject("user")
                ?: return MobileApiResult(ok = false, error = "Respuesta de sesi\u00f3n inv\u00e1lida.")
            updateCsrfFrom(data)
            updateRealtimeConfigFrom(data)
            persistCookiesToStorage()
            return MobileApiResult(ok = true, data = parseUser(userObject))
        }
        // transportFailure is passed on so callers can tell a network failure from a rejected
        // session.
        return MobileApiResult(ok = false, error = jsonResult.error, transportFailure = jsonResult.transportFailure)
    }

    suspend fun acceptCompliance(
        acceptTerms: Boolean = true,
        acceptPrivacy: Boolean = true,
        acceptCookies: Boolean = true
    ): MobileApiResult<MobileUser> {
        // Each flag is sent as the string "1" or "0"; by default all three are "1".
        val payload = JSONObject()
            .put("accept_terms", if (acceptTerms) "1" else "0")
            .put("accept_privacy", if (acceptPrivacy) "1" else "0")
            .put("accept_cookies", if (acceptCookies) "1" else "0")
        val jsonResult = requestJson("POST", "api/mobile/compliance/accept", body = payload, requireCsrf = true)
        val data = jsonResult.data
        if (jsonResult.ok && data != null) {
            val userObject = data.optJSONObject("user")
                ?: return MobileApiResult(ok = false, error = "Respuesta de consentimiento inv\u00e1lida.")
            // This path refreshes only the CSRF token; the realtime config is left as it was.
            updateCsrfFrom(data)
            persistCookiesToStorage()
            return MobileApiResult(ok = true, data = parseUser(userObject))
        }
        return MobileApiResult(ok = false, error = jsonResult.error)
    }

    suspend fun completeOnboarding(): MobileApiResult<MobileUser> {
        val jsonResult = requestJson("POST", "api/mobile/onboarding/complete", body = JSONObject(), requireCsrf = true)
        val data = jsonResult.data
        if (jsonResult.ok && data != null) {
            val userObject = data.optJSONObject("user")
                ?: return MobileApiResult(ok = false, error = "Respuesta de onboarding inv\u00e1lida.")
            updateCsrfFrom(data)
            persistCookiesToStorage()
            return MobileApiResult(ok = true, data = parseUser(userObject))
        }
        return MobileApiResult(ok = false, error = jsonResult.error)
    }

    suspend fun logout(): MobileApiResult<Unit> {
        // Invalidate the local session first so it is gone even if the server call fails.
        val locallyInvalidated = synchronized(this) {
            portraitSessionGeneration += 1L
            keepSessionOpen = false
            clearPersistedCookies()
        }
        // The finally block discards the local session even when requestJson throws, so a failed
        // or interrupted call still leaves nothing in memory.
        val result = try {
            requestJson("POST", "api/mobile/logout", body = JSONObject(), requireCsrf = true)
        } finally {
            discardLocalSession()
        }
        // Cases: storage cleared and server failed gives result.error; storage not cleared and
        // server failed gives this message; server ok always returns ok.
        if (!locallyInvalidated && !result.ok) {
            return MobileApiResult(
                ok = false,
                error = "Secure sign-out could not be verified. Reconnect and revoke this session in account security."
            )
        }
        if (!result.ok) {
            return MobileApiResult(ok = false, error = result.error)
        }
        return MobileApiResult(ok = true, data = Unit)
    }

    suspend fun registerPushDevice(
        token: String,
        platform: String,
        deviceName: String,
        appVersion: String
    ): MobileApiResult<Unit> {
        // Surrounding whitespace is trimmed first, so a token of only spaces is rejected without
        // contacting the server.
        val normalizedToken = token.trim()
        if (normalizedToken.isBlank()) {
            return MobileApiResult(ok = false, error = "Token push invalido.")
        }
        val normalizedPlatform = platform.trim()
        val payload = JSONObject()
            .put("token", normalizedToken)
            .put("platform", if (normalizedPlatform.isBlank()) "android" else normalizedPlatform)
            .put("device_name", deviceName.trim())
            .put("app_version", appVersion.trim())
        val jsonResult = requestJson("POST", "api/mobile/push/register", body = payload, requireCsrf = true)
        if (!jsonResult.ok) {
            return MobileApiResult(ok = false, error = jsonResult.error)
        }
        return MobileApiResult(ok = true, data = Unit)
    }
}
