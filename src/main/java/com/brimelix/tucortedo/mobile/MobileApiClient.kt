/*
 * Keeps one signed-in session for a mobile backend and builds the OkHttp clients that carry it.
 * The session lives in in-memory fields (CSRF token, realtime token and socket URL, cookies in
 * cookieManager) and is mirrored to SecureSessionStorage and shared preferences. Every login entry
 * point first wipes all local state through beginFreshSession, then posts via requestJson. On
 * success it copies the CSRF and realtime data from the response and persists cookies. The
 * keepSessionOpen flag decides whether realtime values are persisted and whether a stored snapshot
 * counts as restorable.
 */
package com.brimelix.tucortedo.mobile

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.IOException
import java.net.ConnectException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpCookie
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.JavaNetCookieJar
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MobileApiClient(context: Context, baseUrl: String) {
    private val appContext = context.applicationContext
    private val rootUrl: String = baseUrl.trim().trimEnd('/')
    /**
     * Null when rootUrl is not a valid http or https URL.
     */
    internal val rootHttpUrl = rootUrl.toHttpUrlOrNull()
    private val rootUri: URI? = resolveRootUri()

    private val preferences = appContext.getSharedPreferences(
        PREFS_NAME,
        android.content.Context.MODE_PRIVATE,
    )
    private val secureSessionStorage = SecureSessionStorage(appContext)
    /**
     * With ACCEPT_ALL the store keeps every cookie the jars hand it, whatever its domain.
     */
    internal val cookieManager: CookieManager = CookieManager().apply {
        setCookiePolicy(CookiePolicy.ACCEPT_ALL)
    }

    /**
     * Both jars work on the same cookieManager, so cookies written through one are visible through
     * the other.
     */
    internal val javaCookieJar = JavaNetCookieJar(cookieManager)
    internal val productionCookieJar = ProductionCookieJar(this)

    /**
     * Redirects are disabled, so 3xx responses come back to the caller instead of being followed.
     * All four timeouts are 60 seconds.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(productionCookieJar)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(60L, TimeUnit.SECONDS)
        .readTimeout(60L, TimeUnit.SECONDS)
        .writeTimeout(60L, TimeUnit.SECONDS)
        .callTimeout(60L, TimeUnit.SECONDS)
        .build()

    /**
     * Built on first use from client.newBuilder(), so it shares the base client's timeouts but
     * swaps in its own cookie jar and drops any cache.
     */
    internal val portraitClient: OkHttpClient by lazy {
        client.newBuilder()
            .cookieJar(PortraitCookieJar(this))
            .cache(null)
            // Portrait requests use their own cookie jar and no HTTP cache.
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    // Incremented every time the local session is discarded.
    @Volatile internal var portraitSessionGeneration: Long = 0

    /**
     * An empty string means no token, and mayHaveActiveSession treats any non-blank value as a
     * live session.
     */
    @Volatile private var csrfToken: String = ""
    @Volatile private var realtimeToken: String = ""

    @Volatile private var realtimeSocketUrl: String = ""

    /**
     * Held only in memory: setKeepSessionOpen deletes the old preference key instead of writing
     * one, so every new instance starts at true.
     */
    @Volatile private var keepSessionOpen: Boolean = true

    /**
     * These four maps are emptied together by clearCollectionCaches whenever the session is
     * discarded.
     */
    private val appointmentsCache = mutableMapOf<String, AppointmentsPayload>()
    private val notificationsCache = mutableMapOf<String, MobileNotificationFeed>()
    private val supportCasesCache = mutableMapOf<String, MobileSupportCaseFeed>()
    private val supportMessagesCache = mutableMapOf<String, MobileSupportThread>()

    init {
        // Migration runs before any cookie restore reads storage.
        migrateLegacySessionStorage()
        // With biometric login enabled, cookies are not restored up front.
        if (!BiometricCredentialsStore(appContext).isBiometricLoginEnabled()) {
            restoreCookiesFromStorage()
        }
    }

    private val guestRegistrationLock = Mutex()

    fun isKeepSessionOpenEnabled(): Boolean = keepSessionOpen

    @Synchronized
    fun setKeepSessionOpen(enabled: Boolean) {
        keepSessionOpen = enabled
        // commit() writes synchronously. The legacy key is removed whether the flag is turned on
        // or off.
        preferences.edit().remove(KEY_KEEP_SESSION_OPEN).commit()
        if (!enabled) {
            // Turning the flag off deletes only persisted cookies; in-memory cookies stay, so the
            // current session keeps working until it is discarded.
            clearPersistedCookies()
        }
    }

    fun hasRestorableSession(): Boolean = keepSessionOpen && secureSessionStorage.hasSnapshot()

    fun restoreProtectedSession(): Boolean {
        if (!hasRestorableSession()) return false
        restoreCookiesFromStorage()
        // Returns true only if the restore actually put at least one cookie in memory. A snapshot
        // that holds no cookies gives false.
        return cookieManager.cookieStore.cookies.isNotEmpty()
    }

    @Synchronized
    fun discardLocalSession(): Boolean {
        // The generation is bumped first, so anything holding an earlier value can tell that the
        // session changed.
        portraitSessionGeneration += 1
        keepSessionOpen = false
        csrfToken = ""
        clearCollectionCaches()
        clearRuntimeCookies()
        // The return value reflects only the persisted-cookie clear. Memory state, caches and the
        // CSRF token are cleared either way.
        return clearPersistedCookies()
    }

    @Synchronized
    private fun beginFreshSession(): Boolean {
        // If the persisted clear fails, keepSessionOpen stays false and the caller must abort.
        if (!discardLocalSession()) return false
        keepSessionOpen = true
        return true
    }

    /**
     * In-memory signals are checked first. Storage is consulted only when memory is empty and
     * keepSessionOpen is true.
     */
    fun mayHaveActiveSession(): Boolean {
        if (csrfToken.isNotBlank()) return true
        if (cookieManager.cookieStore.cookies.isNotEmpty()) return true
        if (!keepSessionOpen) return false
        return hasRestorableSession()
    }

    fun getRealtimeToken(): String? {
        // The lambda runs only when the field is blank. A stored blank value becomes null, so
        // callers see either a non-blank token or null.
        return realtimeToken.ifBlank {
            secureSessionStorage.load()[KEY_REALTIME_TOKEN]?.takeIf { it.isNotBlank() }
        }
    }

    fun getRealtimeSocketUrl(): String? {
        return realtimeSocketUrl.ifBlank {
            secureSessionStorage.load()["realtime_url"]?.takeIf { it.isNotBlank() }
        }
    }

    fun getRealtimeSocketHost(): String? = preferences.getString(KEY_REALTIME_SOCKET_HOST, null)

    /**
     * Falls back to 9101 when no port was saved.
     */
    fun getRealtimeSocketPort(): Int = preferences.getInt(KEY_REALTIME_SOCKET_PORT, 9101)

    fun getRealtimeSocketPath(): String? = preferences.getString(KEY_REALTIME_SOCKET_PATH, null)

    internal fun setRealtimeConfig(
        token: String?,
        socketUrl: String?,
        socketHost: String?,
        socketPort: Int,
        socketPath: String?,
    ) {
        // A null argument is stored as "", which the getters treat as absent.
        this.realtimeToken = token?.trim().orEmpty()
        this.realtimeSocketUrl = socketUrl?.trim().orEmpty()
        // Persisted only while keepSessionOpen is true. Blank values are passed as null.
        if (keepSessionOpen) {
            secureSessionStorage.update(
                mapOf(
                    KEY_REALTIME_TOKEN to realtimeToken.takeIf { it.isNotBlank() },
                    "realtime_url" to realtimeSocketUrl.takeIf { it.isNotBlank() },
                ),
            )
        }
        // The legacy token and URL keys are dropped on every call. A port of 0 or below removes
        // the stored port, so getRealtimeSocketPort returns 9101 again.
        preferences.edit()
            .remove(KEY_REALTIME_TOKEN)
            .remove(KEY_REALTIME_SOCKET_URL)
            .apply {
                if (socketHost != null) putString(KEY_REALTIME_SOCKET_HOST, socketHost)
                else remove(KEY_REALTIME_SOCKET_HOST)

                if (socketPort > 0) putInt(KEY_REALTIME_SOCKET_PORT, socketPort)
                else remove(KEY_REALTIME_SOCKET_PORT)

                if (socketPath != null) putString(KEY_REALTIME_SOCKET_PATH, socketPath)
                else remove(KEY_REALTIME_SOCKET_PATH)
            }
            .apply()
    }

    private fun clearCollectionCaches() {
        appointmentsCache.clear()
        notificationsCache.clear()
        supportCasesCache.clear()
        supportMessagesCache.clear()
    }

    suspend fun login(email: String, password: String): MobileApiResult<MobileUser> {
        // Every attempt starts from a wiped session, so a failed login also leaves the user signed
        // out.
        if (!beginFreshSession()) {
            return MobileApiResult(ok = false, error = "Secure session storage is temporarily unavailable.")
        }

        val payload = JSONObject()
            .put("email", email)
            .put("password", password)

        val result = requestJson(
            method = "POST",
            route = "api/mobile/login",
            query = emptyMap(),
            body = payload,
            requireCsrf = false,
        )

        if (!result.ok || result.data == null) {
            return MobileApiResult(ok = false, error = result.error)
        }

        // Even a successful response without a "user" object is a failure; the CSRF token,
        // realtime config and cookies are then left unsaved.
        val userJson = result.data.optJSONObject("user")
            ?: return MobileApiResult(ok = false, error = "Respuesta de login inválida.")

        // CSRF and realtime values are captured before cookies are persisted, and only after the
        // user object is confirmed.
        updateCsrfFrom(result.data)
        updateRealtimeConfigFrom(result.data)
        persistCookiesToStorage()
        return MobileApiResult(ok = true, data = parseUser(userJson))
    }

    suspend fun loginWithProvider(idToken: String, provider: String): MobileApiResult<MobileUser> {
        if (!beginFreshSession()) {
            return MobileApiResult(ok = false, error = "Secure session storage is temporarily unavailable.")
        }

        val payload = JSONObject()
            .put("id_token", idToken)
            .put("provider", provider.trim())

        val result = requestJson(
            method = "POST",
            route = "api/mobile/login/provider",
            query = emptyMap(),
            body = payload,
            requireCsrf = false,
        )

        if (!result.ok || result.data == null) {
            // Unlike the password login, failures here pass errorCode and registrationGrant
            // through to the caller.
            return MobileApiResult(
                ok = false,
                error = result.error,
                errorCode = result.errorCode,
                registrationGrant = result.registrationGrant,
            )
        }

        val userJson = result.data.optJSONObject("user")
            ?: return MobileApiResult(ok = false, error = "Respuesta de login inválida.")

        updateCsrfFrom(result.data)
        updateRealtimeConfigFrom(result.data)
        persistCookiesToStorage()
        return MobileApiResult(ok = true, data = parseUser(userJson))
    }

    suspend fun startBrowserGoogleLogin(
        challenge: String,
        idToken: String? = null,
    ): MobileApiResult<String> {
        if (!beginFreshSession()) {
            return MobileApiResult(ok = false, error = "Secure session storage is temporarily unavailable.")
        }

        val payload = JSONObject()
            .put("action", "start")
            .put("challenge", challenge)
            .put("native_registration", "1")

        // A null or blank idToken is left out of the payload entirely.
        if (!idToken.isNullOrBlank()) {
            payload.put("id_token", idToken)
        }

        val result = requestJson(
            method = "POST",
            route = "api/mobile/login/browser",
            query = emptyMap(),
            body = payload,
            requireCsrf = false,
        )

        val ticket = result.data?.optString("ticket").orEmpty()
        // The ticket must be exactly 64 lowercase hex characters; an uppercase or 63-character
        // value fails even when result.ok is true, and then result.error or the default message is
        // returned.
        return if (result.ok && ticket.matches(Regex("[a-f0-9]{64}"))) {
            MobileApiResult(ok = true, data = ticket)
        } else {
            MobileApiResult(ok = false, error = result.error ?: "Unable to start secure sign-in.")
        }
    }

    /*
     * Wraps the mobile account endpoints. Each call builds a JSON payload and sends it through
     * requestJson. When the response carries a "user" object, the call refreshes the CSRF and realtime
     * data from that response, writes the cookies to storage and returns the parsed user. The instance
     * holds the session between calls in a shared cookie store, a CSRF token and two volatile flags.
     * me() reloads stored cookies when memory is empty, and logout() invalidates local state before it
     * contacts the server.
     */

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
        val result = requestJson("POST", "api/mobile/account/language", body = body, requireCsrf = true)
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

    /*
     * Wraps the app's mobile HTTP endpoints behind suspend functions that each return a
     * MobileApiResult carrying either parsed data or an error message. Every method trims and checks
     * its input first and returns early, without a network call, when the input is blank, too short or
     * malformed. Valid input is turned into a query map or JSON body and passed to requestJson. The
     * JSON that comes back is handed to the parse helpers. A failed or empty response is passed up as
     * a failure, carrying either the server's error or a fixed message.
     */

    /**
     * A blank or whitespace-only token counts as already unregistered, so the method reports
     * success without contacting the server.
     */
    suspend fun unregisterPushDevice(token: String): MobileApiResult<Unit> {
        val normalizedToken = token.trim()
        if (normalizedToken.isBlank()) {
            return MobileApiResult(true, Unit)
        }

        val result = requestJson(
            method = "POST",
            route = "api/mobile/push/unregister",
            requireCsrf = true,
            body = JSONObject().put("token", normalizedToken)
        )
        // Only the error is passed on; the response body is ignored, and a successful call yields
        // Unit.
        if (!result.ok) {
            return MobileApiResult(false, error = result.error)
        }
        return MobileApiResult(true, Unit)
    }

    suspend fun searchBarbers(
        date: String,
        quick: String,
        shopName: String,
        address: String,
        barberName: String,
        timeFrom: String = "",
        timeTo: String = "",
        clientLatitude: String = "",
        clientLongitude: String = "",
        limit: Int = 60
    ): MobileApiResult<List<MobileBarber>> {
        // The default time zone's current offset is sent in minutes, so an offset of -14400000 ms
        // becomes "-240"; using the current instant makes the value follow daylight-saving
        // changes.
        val tz = TimeZone.getDefault()
        // Blank values are dropped before sending, so optional filters left empty never show up as
        // empty query parameters. The limit is clamped, so 5 becomes "10" and 200 becomes "120".
        val query = linkedMapOf(
            "date" to date,
            "quick" to quick.trim(),
            "shop_name" to shopName.trim(),
            "address" to address.trim(),
            "barber_name" to barberName.trim(),
            "time_from" to timeFrom.trim(),
            "time_to" to timeTo.trim(),
            "client_timezone" to tz.id,
            "client_utc_offset_minutes" to (tz.getOffset(System.currentTimeMillis()) / 60000L).toString(),
            "limit" to limit.coerceIn(10, 120).toString()
        ).filterValues { it.isNotBlank() }.toMutableMap()

        // Text that does not parse as a number becomes null, and then no coordinates are sent.
        val lat = clientLatitude.trim().toDoubleOrNull()
        val lon = clientLongitude.trim().toDoubleOrNull()
        // Only send coordinates that are in range and not the 0,0 placeholder.
        if (
            lat != null &&
            lon != null &&
            lat in -90.0..90.0 &&
            lon in -180.0..180.0 &&
            abs(lat) + abs(lon) >= 0.000001
        ) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale is, so
            // 18.4861 is sent as "18.4861000".
            query["client_latitude"] = String.format(Locale.US, "%.7f", lat)
            query["client_longitude"] = String.format(Locale.US, "%.7f", lon)
        }

        val result = requestJson(
            method = "GET",
            route = "api/mobile/barbers/search",
            query = query
        )
        // A missing "barbers" array is left to parseBarbers to handle; only a missing response
        // object counts as a failure here.
        if (!result.ok || result.data == null) {
            return MobileApiResult(false, error = result.error)
        }
        return MobileApiResult(true, parseBarbers(result.data.optJSONArray("barbers")))
    }

    suspend fun getPublishedBarberProfile(ref: String): MobileApiResult<MobileBarber> {
        // Only exactly 32 lowercase hex characters are accepted, so uppercase or shorter refs fail
        // before any request is made.
        if (!Regex("^[a-f0-9]{32}$").matches(ref)) {
            return MobileApiResult(false, error = "No fue posible cargar el perfil.")
        }

        val result = requestJson(
            method = "GET",
            route = "api/mobile/barbers/profile",
            query = mapOf("discover_profile" to ref)
        )
        // Every failure path returns the same fixed message, and the server's own error text is
        // not exposed for this lookup.
        if (!result.ok || result.data == null) {
            return MobileApiResult(false, error = "No fue posible cargar el perfil.")
        }
        val barberObject = result.data.optJSONObject("barber")
            ?: return MobileApiResult(false, error = "No fue posible cargar el perfil.")
        return MobileApiResult(true, parseBarber(barberObject))
    }

    suspend fun getBarberProfile(barberId: Int): MobileApiResult<MobileBarber> {
        // Zero and negative ids are rejected locally, before any request.
        if (barberId <= 0) {
            return MobileApiResult(false, error = "Debes seleccionar un barbero válido.")
        }

        val result = requestJson(
            method = "GET",
            route = "api/mobile/barbers/profile",
            query = mapOf("barber_id" to barberId.toString())
        )
        if (!result.ok || result.data == null) {
            return MobileApiResult(false, error = result.error)
        }
        val barberObject = result.data.optJSONObject("barber")
            ?: return MobileApiResult(false, error = "Respuesta de barbero inválida.")
        return MobileApiResult(true, parseBarber(barberObject))
    }

    suspend fun autocompleteAddress(
        query: String,
        sessionToken: String = "",
        countryCode: String = "do"
    ): MobileApiResult<List<MobileAddressSuggestion>> {
                val normalizedQuery = query.trim()
        // Queries under two characters after trimming return an empty list as a success, so
        // callers can clear their suggestions without making a request.
        if (normalizedQuery.length < 2) {
            return MobileApiResult(true, emptyList())
        }
        val params = linkedMapOf(
            "q" to normalizedQuery,
            "country" to countryCode.trim().ifBlank { "do" }
        )
        val token = sessionToken.trim()
        // The session token is sent only when one is given.
        if (token.isNotBlank()) {
            params["session_token"] = token
        }
        val result = requestJson(
            method = "GET",
            route = "api/public/maps/autocomplete",
            query = params
        )
        if (!result.ok || result.data == null) {
            return MobileApiResult(false, error = result.error)
        }
        return MobileApiResult(true, parseAddressSuggestions(result.data.optJSONArray("suggestions")))
    }

    suspend fun autocompleteBarberDirectory(
        query: String,
        limit: Int = 12
    ): MobileApiResult<MobileBarberDirectorySuggestions> {
        val normalizedQuery = query.trim()
        // Queries that are too short return three empty lists as a success, matching the shape of
        // a real response.
        if (normalizedQuery.length < 2) {
            return MobileApiResult(
                true,
                MobileBarberDirectorySuggestions(emptyList(), emptyList(), emptyList())
            )
        }
        val result = requestJson(
            method = "GET",
            route = "api/mobile/barbers/suggestions",
            query = mapOf(
                "q" to normalizedQuery,
                "limit" to limit.coerceIn(5, 20).toString()
            )
        )
        if (!result.ok || result.data == null) {
            return MobileApiResult(false, error = result.error)
        }
        // The three lists are built in the fixed order barber names, shop names, then quick terms.
        return MobileApiResult(
            true,
            MobileBarberDirectorySuggestions(
                parseSimpleStringList(result.data.optJSONArray("barber_names")),
                parseSimpleStringList(result.data.optJSONArray("shop_names")),
                parseSimpleStringList(result.data.optJSONArray("quick"))
            )
        )
    }

    /*
     * Wraps the server endpoints the mobile app uses for address lookup, the home summary, appointment
     * lists and per-appointment chat. Each method first trims, clamps or checks its input and can
     * return a failed MobileApiResult without sending any request. It then calls requestJson and maps
     * the JSON reply into typed results through the parse helpers. Appointment pages are kept in a map
     * owned by the instance, so repeated calls reuse stored pages until forceRefresh is passed. Most
     * failures pass requestJson's error through unchanged, while some paths replace it with their own
     * message.
     */

    suspend fun resolveAddressPlace(placeId: String, sessionToken: String = ""): MobileApiResult<MobileAddressLocation> {
        val normalizedPlaceId = placeId.trim()
        if (normalizedPlaceId.isBlank()) {
            return MobileApiResult(ok = false, error = "Debes seleccionar una dirección válida.")
        }
        // Keeps place_id ahead of session_token in insertion order. session_token is sent only
        // when it is non-blank after trimming.
        val params = linkedMapOf("place_id" to normalizedPlaceId)
        val normalizedSessionToken = sessionToken.trim()
        if (normalizedSessionToken.isNotBlank()) {
            params["session_token"] = normalizedSessionToken
        }
        val result = requestJson("GET", "api/public/maps/place-details", query = params)
        if (!result.ok || result.data == null) {
            return MobileApiResult(ok = false, error = result.error)
        }
        // An ok reply without a "location" object still fails, with its own message, instead of
        // passing partial data.
        val location = result.data.optJSONObject("location")
            ?: return MobileApiResult(ok = false, error = "Respuesta de ubicación inválida.")
        return MobileApiResult(ok = true, data = parseAddressLocation(location))
    }

    suspend fun homeSummary(filter: String = ""): MobileApiResult<JSONObject> {
        // Any other value, including the default empty string, sends no establishment_type.
        val query = if (filter in listOf("all", "barber", "salon")) {
            mapOf("establishment_type" to filter)
        } else {
            emptyMap()
        }
        val result = requestJson("GET", "api/mobile/home", query = query)
        val home = result.data?.optJSONObject("home")
        // Success needs both an ok result and a "home" object. An ok reply that lacks "home" fails
        // and carries result.error.
        return if (result.ok && home != null) {
            MobileApiResult(ok = true, data = home)
        } else {
            MobileApiResult(ok = false, error = result.error)
        }
    }

    suspend fun listAppointments(
        status: String,
        limit: Int = 20,
        offset: Int = 0,
        forceRefresh: Boolean = false
    ): MobileApiResult<AppointmentsPayload> {
        // Clamped so that a limit of 0 sends 1 and a limit of 500 sends 100. The cache key uses
        // the clamped values, so limits of 500 and 100 share one entry.
        val safeLimit = limit.coerceIn(1, 100)
        val safeOffset = offset.coerceAtLeast(0)
        val safeStatus = status.trim()
        val queryParams = mutableMapOf<String, String>()
        if (safeStatus.isNotBlank()) {
            queryParams["status"] = safeStatus
        }
        queryParams["limit"] = safeLimit.toString()
        queryParams["offset"] = safeOffset.toString()

        // Pages are cached per status, limit and offset unless a refresh is forced.
        val cacheKey = listOf(
            safeStatus,
            safeLimit.toString(),
            safeOffset.toString(),
        ).joinToString("|")

        // A stored page is returned without contacting the server.
        if (!forceRefresh) {
            appointmentsCache[cacheKey]?.let { cached ->
                return MobileApiResult(ok = true, data = cached)
            }
        }

        val result = requestJson("GET", "api/mobile/appointments", query = queryParams)
        if (!result.ok || result.data == null) {
            return MobileApiResult(ok = false, error = result.error)
        }

        val role = result.data.optString("role", "client")
        val appointments = parseAppointments(result.data.optJSONArray("appointments"))
        // When the server omits has_more, a full page is taken to mean more pages exist. With a
        // limit of 20, 20 items give true and 12 items give false.
        val hasMore = result.data.optBoolean("has_more", appointments.size >= safeLimit)
        // When next_offset is missing, it defaults to the offset plus the number of items
        // received, so offset 40 with 20 items gives 60. A negative server value is raised to 0.
        val nextOffset = result.data
            .optInt("next_offset", safeOffset + appointments.size)
            .coerceAtLeast(0)
        val payload = AppointmentsPayload(
            role = role,
            appointments = appointments,
            hasMore = hasMore,
            nextOffset = nextOffset,
        )
        // Only successful replies are stored, so a failure leaves any earlier entry for this key
        // in place.
        appointmentsCache[cacheKey] = payload
        return MobileApiResult(ok = true, data = payload)
    }

    suspend fun listAppointmentMessages(appointmentId: Int, limit: Int = 120): MobileApiResult<MobileAppointmentChatThread> {
        if (appointmentId <= 0) {
            return MobileApiResult(ok = false, error = "appointment_id invalido.")
        }
        // The limit is clamped to 1..300 before sending. Nothing is cached here, so each call
        // reaches the server.
        val query = linkedMapOf(
            "appointment_id" to appointmentId.toString(),
            "limit" to limit.coerceIn(1, 300).toString(),
        )
        val result = requestJson("GET", "api/mobile/appointments/messages", query = query)
        if (!result.ok || result.data == null) {
            return MobileApiResult(ok = false, error = result.error)
        }
        val messages = parseAppointmentMessages(result.data.optJSONArray("messages"))
        return MobileApiResult(
            ok = true,
            data = MobileAppointmentChatThread(
                appointmentId = result.data.optInt("appointment_id", appointmentId),
                counterpartName = result.data.optString("counterpart_name", ""),
                counterpartRole = result.data.optString("counterpart_role", ""),
                canSend = result.data.optBoolean("can_send", true),
                messages = messages,
                translationAvailable = result.data.optBoolean("translation_available", false),
            ),
        )
    }

    suspend fun translateAppointmentMessage(
        appointmentId: Int,
        messageId: Int,
        targetLanguage: String,
    ): MobileApiResult<String> {
        // Unlike sending, no ids or language are checked locally; they are sent exactly as given.
        val body = JSONObject()
            .put("appointment_id", appointmentId)
            .put("message_id", messageId)
            .put("target_language", targetLanguage)
        val result = requestJson("POST", "api/mobile/appointments/messages/translate", body = body, requireCsrf = true)
        // orEmpty covers a null data object, so a missing reply and a blank translation both count
        // as failures below.
        val translatedText = result.data?.optString("translated_text").orEmpty()
        return if (result.ok && translatedText.isNotBlank()) {
            MobileApiResult(ok = true, data = translatedText)
        } else {
            // Every failure, including a server error, yields this fixed text and discards
            // result.error.
            MobileApiResult(ok = false, error = "Translation unavailable")
        }
    }

    suspend fun sendAppointmentMessage(appointmentId: Int, message: String): MobileApiResult<MobileActionResult> {
        // Trimming happens before the checks, so a whitespace-only message is rejected. The id is
        // checked first, so an invalid id reports its own error even when the message is also
        // blank.
        val normalizedMessage = message.trim()
        if (appointmentId <= 0) {
            return MobileApiResult(ok = false, error = "appointment_id invalido.")
        }
        if (normalizedMessage.isBlank()) {
            return MobileApiResult(ok = false, error = "Debes escribir un mensaje.")
        }

        val body = JSONObject()
            .put("appointment_id", appointmentId)
            .put("message", normalizedMessage)
        val result = requestJson("POST", "api/mobile/appointments/messages", body = body, requireCsrf = true)
        if (!result.ok || result.data == null) {
            return MobileApiResult(ok = false, error = result.error)
        }
        return MobileApiResult(
            ok = true,
            data = MobileActionResult(
                message = result.data.optString("message", "Mensaje enviado."),
            ),
        )
    }

    /*
     * Wraps the mobile payment endpoints and returns PayPal links to the app. Every method calls
     * requestJson, turns a failed call or a null body into a MobileApiResult with ok false that
     * carries the call's error, and otherwise reads fields from the JSON. Saved-method setup, seller
     * onboarding and appointment checkout first fetch the payments overview and stop unless its
     * matching flag is on, so each makes two requests. Every link is passed through isLivePayPalUrl
     * before it is returned.
     */

    /**
     * GETs the overview, passing no requireCsrf flag, and hands the JSON to
     * parsePaymentsOverview only when the call succeeded with data. Three of the other methods use
     * it as a gate.
     */
    suspend fun paymentsOverview(): MobileApiResult<MobilePaymentsOverview> {
        val result = requestJson(
            method = "GET",
            route = "api/mobile/payments/overview",
        )
        if (!result.ok || result.data == null) {
            return MobileApiResult(false, error = result.error)
        }
        return MobileApiResult(true, parsePaymentsOverview(result.data))
    }

    // Accepts only https links on the PayPal hosts, on the default port and without user info.
    private fun isLivePayPalUrl(value: String): Boolean {
        return try {
            val uri = URI(value)
            uri.scheme.equals("https", ignoreCase = true) &&
                uri.host?.lowercase(Locale.ROOT) in setOf("www.paypal.com", "paypal.com") &&
                (uri.port == -1 || uri.port == 443) &&
                uri.rawUserInfo == null
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks paypalVaultEnabled on the overview, then POSTs an empty JSON body with requireCsrf
     * set.
     */
    suspend fun paymentsSetupMethod(): MobileApiResult<MobileCheckoutLink> {
        val overview = paymentsOverview()
        val payments = overview.data
        // A failed overview, a missing overview and a disabled flag all give the same fixed
        // message, so the overview's own error is dropped here.
        if (!overview.ok || payments == null || !payments.paypalVaultEnabled) {
            return MobileApiResult(false, error = "PayPal no disponible para guardar métodos de pago.")
        }
        val result = requestJson(
            method = "POST",
            route = "api/mobile/payments/setup-method",
            body = JSONObject(),
            requireCsrf = true,
        )
        if (!result.ok || result.data == null) {
            return MobileApiResult(false, error = result.error)
        }
        val json = result.data
        // optString turns a missing key into an empty string. The session id is never checked and
        // can come back empty alongside a valid link.
        val checkoutUrl = json.optString("checkout_url", "").trim()
        val sessionId = json.optString("checkout_session_id", "").trim()
        // An empty or non-PayPal checkout_url gives an invalid-response error instead of a link.
        return if (!isLivePayPalUrl(checkoutUrl)) {
            MobileApiResult(false, error = "Respuesta de checkout invalida.")
        } else {
            MobileApiResult(true, MobileCheckoutLink(checkoutUrl, sessionId))
        }
    }

    /**
     * Works like paymentsSetupMethod, but it is gated on paypalSellerOnboardingEnabled and reads
     * onboarding_url.
     */
    suspend fun paymentsConnectOnboarding(): MobileApiResult<MobileCheckoutLink> {
        val overview = paymentsOverview()
        val payments = overview.data
        if (!overview.ok || payments == null || !payments.paypalSellerOnboardingEnabled) {
            return MobileApiResult(false, error = "PayPal no disponible para configurar cobros.")
        }
        val result = requestJson(
            method = "POST",
            route = "api/mobile/payments/connect/onboarding",
            body = JSONObject(),
            requireCsrf = true,
        )
        if (!result.ok || result.data == null) {
            return MobileApiResult(false, error = result.error)
        }
        val json = result.data
        val url = json.optString("onboarding_url", "").trim()
        return if (!isLivePayPalUrl(url)) {
            MobileApiResult(false, error = "Respuesta de onboarding invalida.")
        } else {
            MobileApiResult(
                true,
                MobileCheckoutLink(
                    url,
                    json
                        .optString("connect_account_id", json.optString("account_id", ""))
                        .trim(),
                ),
            )
        }
    }

    /**
     * Has no overview gate. It takes dashboard_url, or url when that key is absent, and always
     * leaves the second field of the link empty.
     */
    suspend fun paymentsConnectDashboard(): MobileApiResult<MobileCheckoutLink> {
        val result = requestJson(
            method = "GET",
            route = "api/mobile/payments/connect/dashboard",
        )
        if (!result.ok || result.data == null) {
            return MobileApiResult(false, error = result.error)
        }
        val json = result.data
        val url = json.optString("dashboard_url", json.optString("url", "")).trim()
        return if (!isLivePayPalUrl(url)) {
            MobileApiResult(false, error = "Respuesta de dashboard invalida.")
        } else {
            MobileApiResult(true, MobileCheckoutLink(url, ""))
        }
    }

    /**
     * Gated on paypalCheckoutEnabled. The request body sends the appointment id as appointment_id.
     */
    suspend fun paymentsStartAppointmentCheckout(appointmentId: Int): MobileApiResult<MobileCheckoutLink> {
        val overview = paymentsOverview()
        val payments = overview.data
        if (!overview.ok || payments == null || !payments.paypalCheckoutEnabled) {
            return MobileApiResult(false, error = "PayPal no disponible para nuevas citas.")
        }
        val result = requestJson(
            method = "POST",
            route = "api/mobile/payments/appointments/checkout",
            body = JSONObject()
                .put("appointment_id", appointmentId),
            requireCsrf = true,
        )
        if (!result.ok || result.data == null) {
            return MobileApiResult(false, error = result.error)
        }
        val json = result.data
        val url = json.optString("checkout_url", "").trim()
        val sessionId = json.optString("checkout_session_id", "").trim()
        return if (!isLivePayPalUrl(url)) {
            MobileApiResult(false, error = "Respuesta de checkout invalida.")
        } else {
            MobileApiResult(true, MobileCheckoutLink(url, sessionId))
        }
    }

    /*
     * Wraps the mobile notification and support endpoints. It turns their JSON replies into feed
     * objects inside MobileApiResult. The three list methods clamp their paging inputs, then build
     * both the query and a cache key from the clamped values. Unless forceRefresh is set, they return
     * a cached feed. Only parsed successes are stored. The write calls, marking notifications read and
     * creating a case, send requireCsrf and do not touch the caches themselves; requestJson empties
     * every list cache after a successful POST.
     */

    suspend fun listNotifications(
        limit: Int,
        offset: Int,
        forceRefresh: Boolean,
    ): MobileApiResult<MobileNotificationFeed> {
        // Out-of-range limits are clamped, so 0 becomes 1 and 500 becomes 200. Because the key
        // uses the clamped value, a request for 500 and one for 200 share a cache entry.
        val safeLimit = limit.coerceIn(1, 200)
        val safeOffset = offset.coerceAtLeast(0)
        val query = mapOf(
            "limit" to safeLimit.toString(),
            "offset" to safeOffset.toString(),
        )
        val cacheKey = "$safeLimit|$safeOffset"
        if (!forceRefresh) {
            notificationsCache[cacheKey]?.let { cached ->
                return MobileApiResult(true, cached)
            }
        }
        val result = requestJson(
            method = "GET",
            route = "api/mobile/notifications",
            query = query,
        )
        val data = result.data
        return if (!result.ok || data == null) {
            MobileApiResult(false, error = result.error)
        } else {
            val notifications = parseNotifications(data.optJSONArray("notifications"))
            // These fallbacks apply only when the server omits a field. The unread count is taken
            // from this page alone. hasMore assumes a full page means more, so limit 20 with 20
            // items gives true. nextOffset advances by the page size, so offset 40 plus 20 items
            // gives 60.
            val unreadCount = data.optInt("unread_count", notifications.count { !it.isRead }).coerceAtLeast(0)
            val hasMore = data.optBoolean("has_more", notifications.size >= safeLimit)
            val nextOffset = data.optInt("next_offset", safeOffset + notifications.size).coerceAtLeast(0)
            val feed = MobileNotificationFeed(
                items = notifications,
                unreadCount = unreadCount,
                hasMore = hasMore,
                nextOffset = nextOffset,
            )
            // Failed requests are returned without being stored, so the next call retries the
            // network.
            notificationsCache[cacheKey] = feed
            MobileApiResult(true, feed)
        }
    }
    /**
     * Posts an empty JSON object and returns read_count, defaulting to 0 and floored at 0. Cached
     * notification feeds are not updated, so they keep their old read flags until refreshed.
     */
    suspend fun markAllNotificationsRead(): MobileApiResult<Int> =
        requestJson(
            method = "POST",
            route = "api/mobile/notifications/read",
            body = JSONObject(),
            requireCsrf = true,
        ).let { result ->
            val data = result.data
            if (!result.ok || data == null) {
                MobileApiResult(false, error = result.error)
            } else {
                MobileApiResult(true, data.optInt("read_count", 0).coerceAtLeast(0))
            }
        }
    suspend fun listSupportCases(
        status: String = "all",
        limit: Int = 20,
        offset: Int = 0,
        forceRefresh: Boolean = false,
    ): MobileApiResult<MobileSupportCaseFeed> {
        // The minimum here is 20, not 1, so a limit of 5 still asks for 20 cases.
        val safeLimit = limit.coerceIn(20, 300)
        val safeOffset = offset.coerceAtLeast(0)
        // A blank status leaves out the status parameter but still adds an empty first segment to
        // the key, giving for example "|20|0". The default "all" is sent as written.
        val normalizedStatus = status.trim() 
        val query = linkedMapOf<String, String>().apply {
            if (normalizedStatus.isNotBlank()) {
                put("status", normalizedStatus)
            }
            put("limit", safeLimit.toString())
            put("offset", safeOffset.toString())
        }
        val cacheKey = listOf(
            normalizedStatus,
            safeLimit.toString(),
            safeOffset.toString(),
        ).joinToString("|")
        if (!forceRefresh) {
            supportCasesCache[cacheKey]?.let { cached ->
                return MobileApiResult(true, cached)
            }
        }
        val result = requestJson(
            method = "GET",
            route = "api/mobile/support/cases",
            query = query,
        )
        val data = result.data
        if (!result.ok || data == null) {
            return MobileApiResult(false, error = result.error)
        }
        // Any exception thrown while parsing becomes the generic support error instead of
        // propagating to the caller.
        return try {
            val cases = parseSupportCases(data.optJSONArray("cases"))
            MobileApiResult(true, MobileSupportCaseFeed(
                items = cases,
                hasMore = data.optBoolean("has_more", cases.size >= safeLimit),
                nextOffset = data.optInt("next_offset", safeOffset + cases.size).coerceAtLeast(0),
            ).also { feed ->
                supportCasesCache[cacheKey] = feed
            })
        } catch (_: Throwable) {
            MobileApiResult(false, error = "Respuesta de soporte inválida.")
        }
    }
    suspend fun createSupportCase(
        subject: String,
        category: String,
        priority: String,
        message: String,
        appointmentId: Int? = null,
        requestOrigin: String? = null,
    ): MobileApiResult<MobileSupportCase> {
        val body = JSONObject()
            .put("subject", subject.trim())
            .put("category", category.trim())
            .put("priority", priority.trim())
            .put("message", message.trim())
        // A null, zero or negative appointmentId is left out of the body.
        if ((appointmentId ?: 0) > 0) {
            body.put("appointment_id", appointmentId)
        }
        // request_origin is sent only when it is non-blank after trimming.
        requestOrigin?.trim()?.takeIf { it.isNotBlank() }?.let { body.put("request_origin", it) }
        val result = requestJson(
            method = "POST",
            route = "api/mobile/support/cases",
            body = body,
            requireCsrf = true,
        )
        val data = result.data
        if (!result.ok || data == null) {
            return MobileApiResult(false, error = result.error)
        }
        // A successful reply with no "case" object is still reported as a failure.
        val caseObject = data.optJSONObject("case")
            ?: return MobileApiResult(false, error = "Respuesta de soporte inválida.")
        return try {
            MobileApiResult(true, parseSupportCase(caseObject))
        } catch (_: Throwable) {
            MobileApiResult(false, error = "Respuesta de soporte inválida.")
        }
    }
    suspend fun listSupportMessages(
        caseId: Int,
        limit: Int = 20,
        beforeId: Int? = null,
        forceRefresh: Boolean = false,
    ): MobileApiResult<MobileSupportThread> {
        // beforeId values of 0 or below count as absent. So null and 0 both produce a key with an
        // empty last segment, such as "7|20|".
        val safeLimit = limit.coerceIn(20, 800)
        val safeBeforeId = beforeId?.takeIf { it > 0 }
        val query = linkedMapOf<String, String>(
            "case_id" to caseId.toString(),
            "limit" to safeLimit.toString(),
        ).apply {
            if (safeBeforeId != null) {
                put("before_id", safeBeforeId.toString())
            }
        }
        val cacheKey = listOf(
            caseId.toString(),
            safeLimit.toString(),
            safeBeforeId?.toString().orEmpty(),
        ).joinToString("|")
        if (!forceRefresh) {
            supportMessagesCache[cacheKey]?.let { cached ->
                return MobileApiResult(true, cached)
            }
        }
        val result = requestJson(
            method = "GET",
            route = "api/mobile/support/messages",
            query = query,
        )
        val data = result.data
        if (!result.ok || data == null) {
            return MobileApiResult(false, error = result.error)
        }
        return try {
            val supportCase = data.optJSONObject("case")
            val messages = parseSupportMessages(data.optJSONArray("messages"))
            MobileApiResult(true, MobileSupportThread(
                // A case that fails to parse is left out instead of failing the whole thread.
                supportCase = supportCase?.let { runCatching { parseSupportCase(it) }.getOrNull() },
                messages = messages,
                hasMore = data.optBoolean("has_more", false),
                nextBeforeMessageId = data.optInt("next_before_id", 0).coerceAtLeast(0),
            ).also { thread ->
                supportMessagesCache[cacheKey] = thread
            })
        } catch (_: Throwable) {
            MobileApiResult(false, error = "Respuesta de soporte inválida.")
        }
    }

    /*
     * A client for a barber booking backend's mobile API: it handles support messages, a barber's
     * service catalogue, the lookup of free appointment slots, and the creation and confirmation of
     * appointments. Each method builds a JSON body or a query map and hands it to requestJson with an
     * HTTP method and a relative path. It then maps the reply into a MobileApiResult. A failed request
     * passes requestJson's error through unchanged. A reply missing its expected object gets a fixed
     * Spanish error message.
     */

    /**
     * The message is trimmed before sending, but caseId is sent exactly as given.
     */
    suspend fun sendSupportMessage(caseId: Int, message: String): MobileApiResult<MobileSupportCase> {
        val payload = JSONObject()
            .put("case_id", caseId)
            .put("message", message.trim())
        val apiResult = requestJson("POST", "api/mobile/support/messages", body = payload, requireCsrf = true)
        if (!apiResult.ok || apiResult.data == null) return MobileApiResult(ok = false, error = apiResult.error)
        // A successful reply without a "case" object is reported as a failure, not as data = null.
        val caseItem = apiResult.data.optJSONObject("case") ?: return MobileApiResult(ok = false, error = "Respuesta de soporte inválida.")
        // runCatching turns any exception thrown by parseSupportCase into the same
        // invalid-response error, so a malformed case never reaches the caller as a throw.
        return runCatching { MobileApiResult(ok = true, data = parseSupportCase(caseItem)) }
            .getOrElse { MobileApiResult(ok = false, error = "Respuesta de soporte inválida.") }
    }

    suspend fun listBarberServices(): MobileApiResult<List<MobileService>> {
        // No requireCsrf flag is passed here, so the call relies on requestJson's default for
        // that parameter.
        val apiResult = requestJson("GET", "api/mobile/barber/services")
        if (!apiResult.ok || apiResult.data == null) return MobileApiResult(ok = false, error = apiResult.error)
        // optJSONArray yields null when "services" is absent or not an array, and that null is
        // handed to parseServices as is.
        val services = parseServices(apiResult.data.optJSONArray("services"))
        return MobileApiResult(ok = true, data = services)
    }

    suspend fun saveBarberService(update: MobileBarberServiceUpdate): MobileApiResult<MobileService> {
        val payload = JSONObject()
            .put("service_id", update.serviceId ?: 0)
            .put("name", update.name.trim())
            .put("description", update.description.trim())
            .put("duration_minutes", update.durationMinutes)
            .put("price", update.price)
            .put("home_pricing_mode", update.homePricingMode.trim())
            .put("home_base_fee", update.homeBaseFee?.toString().orEmpty())
            .put("home_price_per_km", update.homePricePerKm?.toString().orEmpty())
            .put("home_region_fees_json", update.homeRegionFeesJson.trim())
            .put("is_active", update.isActive)
        val apiResult = requestJson("POST", "api/mobile/barber/services", body = payload, requireCsrf = true)
        if (!apiResult.ok || apiResult.data == null) return MobileApiResult(ok = false, error = apiResult.error)
        val service = apiResult.data.optJSONObject("service") ?: return MobileApiResult(ok = false, error = "Respuesta de servicio inválida.")
        return MobileApiResult(ok = true, data = parseService(service))
    }

    suspend fun listAvailableAppointmentSlots(
        barberId: Int,
        barberServiceId: Int,
        appointmentDate: String
    ): MobileApiResult<List<String>> {
        // The device's default zone is sent with every request, so the same date can return
        // different slots on devices set to other zones.
        val tz = TimeZone.getDefault()
        // linkedMapOf keeps the key order, and filterValues drops blank entries. For example, an
        // appointmentDate of "  " trims to "" and the key is left out of the query.
        val query = linkedMapOf(
            "barber_id" to barberId.toString(),
            "barber_service_id" to barberServiceId.toString(),
            "appointment_date" to appointmentDate.trim(),
            "client_timezone" to tz.id,
            "client_utc_offset_minutes" to (tz.getOffset(System.currentTimeMillis()) / 60000L).toString()
        ).filterValues { it.isNotBlank() }
        val apiResult = requestJson(
            method = "GET",
            route = "api/mobile/appointments/available-slots",
            query = query
        )
        if (!apiResult.ok || apiResult.data == null) return MobileApiResult(ok = false, error = apiResult.error)
        val slots = parseSimpleStringList(apiResult.data.optJSONArray("slots"))
        return MobileApiResult(ok = true, data = slots)
    }

    suspend fun createAppointment(
        barberId: Int,
        barberServiceId: Int,
        appointmentDate: String,
        appointmentTime: String,
        notes: String,
        locationType: String = "shop",
        homeClientAddress: String = "",
        homeClientBuildingNumber: String = "",
        homeClientFloor: String = "",
        homeClientUnitNumber: String = "",
        homeClientPlaceId: String = "",
        homeClientLatitude: String = "",
        homeClientLongitude: String = "",
        homeLocationExplicit: Boolean = false
    ): MobileApiResult<Unit> {
        val tz = TimeZone.getDefault()
        val payload = JSONObject()
            .put("barber_id", barberId)
            .put("barber_service_id", barberServiceId)
            .put("appointment_date", appointmentDate)
            .put("appointment_time", appointmentTime)
            .put("location_type", locationType.trim())
            .put("client_timezone", tz.id)
            .put("client_utc_offset_minutes", tz.getOffset(System.currentTimeMillis()) / 60000L)
            .put("notes", notes)
            .apply {
                val address = homeClientAddress.trim()
                val building = homeClientBuildingNumber.trim()
                val floor = homeClientFloor.trim()
                val unit = homeClientUnitNumber.trim()
                val placeId = homeClientPlaceId.trim()
                val lat = homeClientLatitude.trim()
                val lng = homeClientLongitude.trim()
                // Unless the explicit branch below runs, blank home fields are left out of the
                // body entirely.
                if (address.isNotBlank()) {
                    put("home_client_address", address)
                }
                if (building.isNotBlank()) {
                    put("home_client_building_number", building)
                }
                if (floor.isNotBlank()) {
                    put("home_client_floor", floor)
                }
                if (unit.isNotBlank()) {
                    put("home_client_unit_number", unit)
                }
                if (placeId.isNotBlank()) {
                    put("home_client_place_id", placeId)
                }
                if (lat.isNotBlank()) {
                    put("home_client_latitude", lat)
                }
                if (lng.isNotBlank()) {
                    put("home_client_longitude", lng)
                }
                // An explicit home location sends every field, blank ones included, so the server can clear them
                if (homeLocationExplicit && locationType.trim() == "home") {
                    // JSONObject.put replaces existing keys, so fields already set above are
                    // rewritten with the same values and each key still appears once.
                    put("home_client_address", address)
                    put("home_client_building_number", building)
                    put("home_client_floor", floor)
                    put("home_client_unit_number", unit)
                    put("home_client_place_id", placeId)
                    put("home_client_latitude", lat)
                    put("home_client_longitude", lng)
                }
            }
        val apiResult = requestJson("POST", "api/mobile/appointments", body = payload, requireCsrf = true)
        // Only ok is checked here, because the reply body is not read and a null data counts as
        // success.
        if (!apiResult.ok) return MobileApiResult(ok = false, error = apiResult.error)
        return MobileApiResult(ok = true, data = Unit)
    }

    /**
     * Confirmation sends only the appointment id, and as with creation, any successful reply
     * yields Unit.
     */
    suspend fun confirmAppointment(appointmentId: Int): MobileApiResult<Unit> {
        val payload = JSONObject().put("appointment_id", appointmentId)
        val apiResult = requestJson("POST", "api/mobile/appointments/confirm", body = payload, requireCsrf = true)
        if (!apiResult.ok) return MobileApiResult(ok = false, error = apiResult.error)
        return MobileApiResult(ok = true, data = Unit)
    }

    /*
     * Wraps a backend's mobile appointment and security endpoints in suspend functions. Each method
     * builds a JSONObject body when one is needed and sends it through requestJson with an HTTP method
     * and path. It then turns the returned ok, data and error into a MobileApiResult, or a Boolean for
     * the phone identity check. Appointment actions ignore the response body and return Unit on
     * success, while the security calls read the nested "security" object or hand the response to a
     * parser.
     */

    /**
     * The id and the fee flag are sent exactly as given, and any error text from requestJson is
     * passed through unchanged.
     */
    suspend fun cancelAppointment(appointmentId: Int, acceptCancellationFee: Boolean): MobileApiResult<Unit> {
        val body = JSONObject().apply {
            put("appointment_id", appointmentId)
            put("accept_cancellation_fee", acceptCancellationFee)
        }
        val result = requestJson(method = "POST", route = "api/mobile/appointments/cancel", body = body, requireCsrf = true)
        if (!result.ok) {
            return MobileApiResult(ok = false, error = result.error)
        }
        return MobileApiResult(ok = true, data = Unit)
    }

    /**
     * Start, complete, review and report follow the cancel pattern: an authenticated POST whose
     * response data is discarded once ok is true.
     */
    suspend fun startAppointment(appointmentId: Int): MobileApiResult<Unit> {
        val body = JSONObject().apply {
            put("appointment_id", appointmentId)
        }
        val result = requestJson(method = "POST", route = "api/mobile/appointments/start", body = body, requireCsrf = true)
        if (!result.ok) {
            return MobileApiResult(ok = false, error = result.error)
        }
        return MobileApiResult(ok = true, data = Unit)
    }

    suspend fun completeAppointment(appointmentId: Int): MobileApiResult<Unit> {
        val body = JSONObject().apply {
            put("appointment_id", appointmentId)
        }
        val result = requestJson(method = "POST", route = "api/mobile/appointments/complete", body = body, requireCsrf = true)
        if (!result.ok) {
            return MobileApiResult(ok = false, error = result.error)
        }
        return MobileApiResult(ok = true, data = Unit)
    }

    suspend fun reviewAppointment(
        appointmentId: Int,
        rating: Int,
        comment: String?,
    ): MobileApiResult<Unit> {
        val body = JSONObject().apply {
            put("appointment_id", appointmentId)
            put("rating", rating)
            // org.json's put removes the key when the value is null, so a review without text
            // sends only appointment_id and rating.
            put("comment", comment)
        }
        val result = requestJson(method = "POST", route = "api/mobile/appointments/review", body = body, requireCsrf = true)
        if (!result.ok) {
            return MobileApiResult(ok = false, error = result.error)
        }
        return MobileApiResult(ok = true, data = Unit)
    }

    suspend fun reportUser(
        appointmentId: Int,
        reportedUserId: Int,
        reason: String?,
        details: String?,
    ): MobileApiResult<Unit> {
        val body = JSONObject().apply {
            put("appointment_id", appointmentId)
            put("reported_user_id", reportedUserId)
            // Null reason or details are likewise left out of the body rather than sent as JSON
            // null.
            put("reason", reason)
            put("details", details)
        }
        val result = requestJson(method = "POST", route = "api/mobile/appointments/report", body = body, requireCsrf = true)
        if (!result.ok) {
            return MobileApiResult(ok = false, error = result.error)
        }
        return MobileApiResult(ok = true, data = Unit)
    }

    suspend fun securityOverview(): MobileApiResult<MobileSecurityOverview> {
        val result = requestJson(method = "GET", route = "api/mobile/security/overview")
        // A failed request and an ok response without data are both treated as failure, and error
        // is whatever requestJson returned, which may be null.
        if (!result.ok || result.data == null) {
            return MobileApiResult(ok = false, error = result.error)
        }

        // Data that lacks a "security" object gets this fixed message instead of requestJson's
        // error.
        val security = result.data.optJSONObject("security")
            ?: return MobileApiResult(ok = false, error = "Respuesta de seguridad inválida.")

        return MobileApiResult(ok = true, data = parseSecurityOverview(security))
    }

    suspend fun securityChangePassword(
        currentPassword: String?,
        newPassword: String?,
        confirmPassword: String?,
    ): MobileApiResult<MobileActionResult> {
        val body = JSONObject().apply {
            put("current_password", currentPassword)
            put("new_password", newPassword)
            put("new_password_confirm", confirmPassword)
        }
        val result = requestJson(
            method = "POST",
            route = "api/mobile/security/change-password",
            body = body,
            requireCsrf = true,
        )
        if (!result.ok || result.data == null) {
            return MobileApiResult(ok = false, error = result.error)
        }

        // ok = true here only means the request went through, and the outcome of the password
        // change is whatever parseActionResult reads from the body.
        return MobileApiResult(ok = true, data = parseActionResult(result.data))
    }

    suspend fun nativePhoneOptions(): MobileApiResult<NativePhoneOptions> {
        // This reuses the security overview endpoint instead of calling a phone-specific one.
        val result = requestJson(method = "GET", route = "api/mobile/security/overview")
        val security = result.data?.optJSONObject("security")
        // A missing or false phone_providers_available turns a successful response into a failure
        // that carries result.error.
        if (!result.ok || security == null || !security.optBoolean("phone_providers_available", false)) {
            return MobileApiResult(ok = false, error = result.error)
        }
        // If the array is absent the range is 0 until 0, giving an empty set. For example,
        // ["google.com","phone","apple.com"] becomes {"google.com","apple.com"}.
        val providers = security.optJSONArray("phone_providers")
        return MobileApiResult(
            ok = true,
            data = NativePhoneOptions(
                verified = security.optBoolean("phone_verified"),
                enabled = security.optBoolean("phone_sms_enabled"),
                available = security.optBoolean("phone_sms_available"),
                // Only the known sign-in providers are kept.
                providers = (0 until (providers?.length() ?: 0))
                    .mapNotNull { providers?.optString(it) }
                    .filter { it in setOf("password", "google.com", "apple.com") }
                    .toSet(),
            ),
        )
    }

    /**
     * Declares the checked JSONException that org.json's put can throw while the body is being
     * built.
     */
    @Throws(JSONException::class)
    suspend fun nativePhoneIdentity(idToken: String?): Boolean {
        val body = JSONObject().apply {
            put("firebase_id_token", idToken)
            put("prepare_only", true)
        }
        val result = requestJson(method = "POST", route = "api/mobile/security/send-phone-code", body = body, requireCsrf = true)
        // The result is true only when the request succeeded and identity_confirmed is exactly
        // true. A missing body, a missing key or a failed request all give false, so callers
        // cannot tell these cases apart.
        return result.ok && result.data?.optBoolean("identity_confirmed") == true
    }

    /*
     * Wraps a set of authenticated JSON POST calls for phone verification, email change and session
     * revocation, each sent through requestJson and turned into a MobileApiResult. The two native
     * phone methods send a Firebase ID token to the same send and verify endpoints that
     * securitySendPhoneCode and securityVerifyPhoneCode use. nativePhoneBegin checks and clamps the
     * server's reply into a NativePhoneReservation. Every other method follows one pattern: a failed
     * call or a missing data object gives ok false with the server error, and otherwise the data is
     * handed to parseActionResult.
     */

    suspend fun nativePhoneBegin(
        idToken: String,
    ): MobileApiResult<NativePhoneReservation> {
        // The body always sets sms_consent to true, so the caller has no way to send a request
        // without consent.
        val body = JSONObject()
            .put("firebase_id_token", idToken)
            .put("sms_consent", true)
        val result = requestJson(
            method = "POST",
            route = "api/mobile/security/send-phone-code",
            body = body,
            requireCsrf = true,
        )
        // When the data object is null or has no phone key, this is an empty string, which then
        // fails the number check below.
        val phone = result.data?.optString("phone").orEmpty()
        // Missing data or a missing key gives 60 seconds. A value of 0 or a negative value becomes
        // 1, and anything over 2592000 (30 days) is cut to that cap.
        val retryAfter = (result.data?.optInt("retry_after", 60) ?: 60).coerceIn(1, 30 * 24 * 60 * 60)
        // Only machine-style reason codes from the server are passed on
        val reason = result.data?.optString("reason")
            ?.takeIf { Regex("[A-Z_]{3,80}").matches(it) }
            .orEmpty()
        // A reservation is only accepted for Dominican Republic numbers
        if (result.ok && phone.matches(Regex("[+]1(809|829|849)[2-9][0-9]{6}"))) {
            // The expiry defaults to 300 and can never exceed 300. A reply of 900 gives 300, and 0
            // gives 1.
            val ttl = (result.data?.optInt("expires_in", 300)
                ?: 300).coerceIn(1, 300)
            return MobileApiResult(
                ok = true,
                data = NativePhoneReservation(
                    phone = phone,
                    expiresIn = ttl,
                    retryAfter = retryAfter,
                ),
            )
        }
        // This path runs on a transport failure and also when ok is true but the phone is
        // malformed. For example, "+18091551234" fails because the digit after the area code must
        // be 2 to 9. The retry delay and the reason code are still passed back here.
        return MobileApiResult(
            ok = false,
            data = NativePhoneReservation(
                phone = "",
                retryAfter = retryAfter,
                reason = reason,
            ),
            error = result.error ?: "Phone verification unavailable.",
        )
    }

    suspend fun nativePhoneConfirm(idToken: String): MobileApiResult<MobileActionResult> {
        val body = JSONObject().put("firebase_id_token", idToken)
        return requestJson(
            method = "POST",
            route = "api/mobile/security/verify-phone-code",
            body = body,
            requireCsrf = true,
        ).let { result ->
            if (!result.ok || result.data == null) {
                // A successful response with a null data object is also reported as a failure, and
                // its error may be null.
                MobileApiResult(false, error = result.error)
            } else {
                MobileApiResult(true, parseActionResult(result.data))
            }
        }
    }

    /**
     * The body is empty, so the server works from the authorized session alone rather than from a
     * token.
     */
    suspend fun securitySendPhoneCode(): MobileApiResult<MobileActionResult> {
        val body = JSONObject()
        return requestJson(
            method = "POST",
            route = "api/mobile/security/send-phone-code",
            body = body,
            requireCsrf = true,
        ).let { result ->
            if (!result.ok || result.data == null) {
                MobileApiResult(false, error = result.error)
            } else {
                MobileApiResult(true, parseActionResult(result.data))
            }
        }
    }

    suspend fun securityVerifyPhoneCode(code: String): MobileApiResult<MobileActionResult> {
        // The code is sent exactly as given, with no trimming, unlike the email address below.
        val body = JSONObject().put("phone_verification_code", code)
        return requestJson(
            method = "POST",
            route = "api/mobile/security/verify-phone-code",
            body = body,
            requireCsrf = true,
        ).let { result ->
            if (!result.ok || result.data == null) {
                MobileApiResult(false, error = result.error)
            } else {
                MobileApiResult(true, parseActionResult(result.data))
            }
        }
    }

    suspend fun securitySendEmailCode(newEmail: String): MobileApiResult<MobileActionResult> {
        // The address is trimmed, so surrounding spaces do not reach the server.
        val body = JSONObject().put("new_email", newEmail.trim())
        return requestJson(
            method = "POST",
            route = "api/mobile/security/send-email-code",
            body = body,
            requireCsrf = true,
        ).let { result ->
            if (!result.ok || result.data == null) {
                MobileApiResult(false, error = result.error)
            } else {
                MobileApiResult(true, parseActionResult(result.data))
            }
        }
    }

    suspend fun securityVerifyEmailCode(code: String): MobileApiResult<MobileActionResult> {
        val body = JSONObject().put("email_change_code", code)
        return requestJson(
            method = "POST",
            route = "api/mobile/security/verify-email-code",
            body = body,
            requireCsrf = true,
        ).let { result ->
            if (!result.ok || result.data == null) {
                MobileApiResult(false, error = result.error)
            } else {
                MobileApiResult(true, parseActionResult(result.data))
            }
        }
    }

    suspend fun securityRevokeSession(
        sessionRecordId: Int,
    ): MobileApiResult<MobileActionResult> {
        // The session is identified only by this record id. The server's reply decides whether the
        // id was valid.
        val body = JSONObject().put("target_session_record_id", sessionRecordId)
        return requestJson(
            method = "POST",
            route = "api/mobile/security/revoke-session",
            body = body,
            requireCsrf = true,
        ).let { result ->
            if (!result.ok || result.data == null) {
                MobileApiResult(false, error = result.error)
            } else {
                MobileApiResult(true, parseActionResult(result.data))
            }
        }
    }

    suspend fun securityRevokeOtherSessions(): MobileApiResult<MobileActionResult> {
        // The empty body means the server picks which sessions count as "other".
        val body = JSONObject()
        return requestJson(
            method = "POST",
            route = "api/mobile/security/revoke-other-sessions",
            body = body,
            requireCsrf = true,
        ).let { result ->
            if (!result.ok || result.data == null) {
                MobileApiResult(false, error = result.error)
            } else {
                MobileApiResult(true, parseActionResult(result.data))
            }
        }
    }

    /*
     * Wraps account calls to the mobile backend as suspend functions. updateProfile and
     * uploadProfilePhoto send the user's edits through requestJson or requestMultipart and turn the
     * reply into a MobileApiResult holding the parsed user. The portrait readers fetch image bytes on
     * Dispatchers.IO and return null on any problem. portraitSessionGeneration is read before and
     * after the portrait download, so a change made while the download runs drops the result.
     */

    suspend fun updateProfile(update: MobileProfileUpdate): MobileApiResult<MobileUser> {
            // Every string field is trimmed before it is sent.
            val body = JSONObject()
                .put("full_name", update.fullName.trim())
                .put("phone", update.phone.trim())
                .put("theme_preference", update.themePreference.trim())
                .put("native_language", update.nativeLanguage.trim())
                .put("secondary_language", update.secondaryLanguage.trim())
                .put("ui_language", update.nativeLanguage.trim())
                .put("shop_name", update.shopName.trim())
                .put("shop_address", update.shopAddress.trim())
                .put("shop_zone", update.shopZone.trim())
                .put("shop_place_id", update.shopPlaceId.trim())
                .put("shop_latitude", update.shopLatitude.trim())
                .put("shop_longitude", update.shopLongitude.trim())
                .put("availability_start", update.availabilityStart.trim())
                .put("availability_end", update.availabilityEnd.trim())
                .put("working_days", update.workingDays.trim())
                .put("availability_schedule", update.availabilitySchedule.trim())
                .put("client_address", update.clientAddress.trim())
                .put("client_place_id", update.clientPlaceId.trim())
                .put("client_latitude", update.clientLatitude.trim())
                .put("client_longitude", update.clientLongitude.trim())
                .put("client_building_number", update.clientBuildingNumber.trim())
                .put("client_floor", update.clientFloor.trim())
                .put("client_unit_number", update.clientUnitNumber.trim())
                .put("barber_offers_home_service", update.barberOffersHomeService)
            // Keys for null optional fields are left out of the body entirely, not sent as empty
            // strings.
            update.clientCountry?.let { body.put("client_country", it.trim()) }
            update.clientState?.let { body.put("client_state", it.trim()) }
            update.clientCity?.let { body.put("client_city", it.trim()) }
            update.shopCountry?.let { body.put("shop_country", it.trim()) }
            update.shopState?.let { body.put("shop_state", it.trim()) }
            update.shopCity?.let { body.put("shop_city", it.trim()) }
            update.firstName?.let { body.put("first_name", it.trim()) }
            update.middleName?.let { body.put("middle_name", it.trim()) }
            update.lastName?.let { body.put("last_name", it.trim()) }
            // Sin tarifa base se envía base_rate vacío.
            update.baseRate?.let { body.put("base_rate", it) } ?: body.put("base_rate", "")
            val response = requestJson("POST", "api/mobile/account/update", emptyMap(), body, true, false)
            val data = response.data
            // The data null check makes the result a failure even when ok is true.
            if (!response.ok || data == null) {
                return MobileApiResult(false, error = response.error)
            }
            // updateCsrfFrom and persistCookiesToStorage run only after a user object is found, so
            // a malformed reply skips both.
            val userSource = data.optJSONObject("user") ?: return MobileApiResult(false, error = "Respuesta de perfil inválida.")
            updateCsrfFrom(data)
            persistCookiesToStorage()
            return MobileApiResult(true, parseUser(userSource))
        }

        suspend fun accountPortrait(): ByteArray? = withContext(Dispatchers.IO) {
            val base = rootHttpUrl ?: return@withContext null
            // The base URL must be https on TLS_HOST, port TLS_PORT, with no user name or password.
            // Otherwise the method returns null before building a request.
            if (!(base.scheme == "https" && base.host == TLS_HOST && base.port == TLS_PORT && base.username.isEmpty() && base.password.isEmpty())) {
                return@withContext null
            }
            // Recorded so the download can be dropped if the generation changes while the request
            // runs.
            val generationAtStart = portraitSessionGeneration

            val request = Request.Builder()
                .url("https://$TLS_HOST:$TLS_PORT/api/mobile/account/portrait")
                .header("Accept", "image/jpeg, image/png")
                .header("Cache-Control", "no-store")
                .header("X-Requested-With", "TuCorteDO-Android")
                .get()
            applyKeepSessionHeaders(request)

            // 3 × 1024 × 1024 = 3,145,728 bytes.
            val maxPortraitBytes = 3L * 1024 * 1024
            return@withContext try {
                portraitClient.newCall(request.build()).execute().use { response ->
                    if (response.code != 200 || generationAtStart != portraitSessionGeneration) return@withContext null
                    val body = response.body ?: return@use null
                    val mediaType = body.contentType() ?: return@use null
                    // Only image/jpeg and image/png are accepted. Any other or missing content
                    // type gives null.
                    if (mediaType.type != "image" || mediaType.subtype !in listOf("jpeg", "png")) return@withContext null
                    // contentLength is -1 when the size is unknown, so this passes and the
                    // buffered check below applies.
                    if (body.contentLength() > maxPortraitBytes) return@withContext null
                    val source = body.source()
                    // request returns true only when at least limit + 1 bytes can be buffered. A
                    // 3,145,729-byte body is refused, while a body of exactly 3,145,728 bytes is
                    // read.
                    if (source.request(maxPortraitBytes + 1L)) return@withContext null
                    // An empty body gives null. The generation is checked again after reading.
                    source.readByteArray().takeIf { it.isNotEmpty() && generationAtStart == portraitSessionGeneration }
            }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Runs barberPortraitRequest on the IO dispatcher.
         */
        suspend fun barberPortrait(barberId: Int): ByteArray? = withContext(Dispatchers.IO) { barberPortraitRequest(barberId) }

        /**
         * Runs nearbyPortraitRequest on the IO dispatcher.
         */
        suspend fun nearbyPortrait(ref: String): ByteArray? = withContext(Dispatchers.IO) { nearbyPortraitRequest(ref) }

        suspend fun uploadProfilePhoto(
            photoBytes: ByteArray,
            filename: String = "profile.jpg"
        ): MobileApiResult<MobileUser> {
            // Empty input fails at once, with no request sent.
            if (photoBytes.isEmpty()) return MobileApiResult(false, error = "Debes seleccionar una foto válida.")
            // The part is always labelled image/jpeg, whatever the filename says.
            val response = requestMultipart("api/mobile/account/photo", "profile_photo", photoBytes, filename, "image/jpeg", emptyMap())
            if (!response.ok || response.data == null) return MobileApiResult(false, error = response.error)
            val userSource = response.data.optJSONObject("user") ?: return MobileApiResult(false, error = "Respuesta de foto inválida.")
            updateCsrfFrom(response.data)
            persistCookiesToStorage()
            return MobileApiResult(true, parseUser(userSource))
        }

    /*
     * Sends one HTTP call on the IO dispatcher and returns a MobileApiResult, never throwing except on
     * coroutine cancellation. The call's URL comes from buildHttpUrl, and its headers include
     * keep-session values and, when required, the cached CSRF token. The body is a form or JSON for
     * POST, and GET is used otherwise. Every reply body is parsed as JSON, or wrapped into an error
     * object, and then refreshes the CSRF token and server timezone before success is decided.
     * Failures are mapped to messages, with extra fields for phone-code throttling and
     * registration-required replies.
     */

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
                        errorCode = if (registrationRequired) "REGISTRATION_REQUIRED" else null,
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

    /*
     * Reads registration data for a user who is not yet logged in: country, state and city lists and
     * searches, address autocomplete suggestions and place details. Every public call goes through
     * registrationRead, which calls the register endpoint to get a guest CSRF token when none is held
     * and then sends an authed GET. The register call runs under a shared mutex, so concurrent callers
     * bootstrap one at a time. The address calls then turn the JSON payload into suggestion and
     * location values.
     */

    // Reads a registration route, first bootstrapping a guest session (CSRF token) when none
    // exists, and bootstrapping again once if the server answers that a login is required.
    private suspend fun registrationRead(
        route: String,
        query: Map<String, String> = emptyMap()
    ): MobileApiResult<JSONObject> {
        // The check is repeated inside the lock, so a caller that waited while another coroutine
        // bootstrapped skips a second register call. If the token is still blank after the
        // bootstrap, the read fails with the bootstrap's error.
        if (csrfToken.isBlank()) {
            guestRegistrationLock.withLock {
                if (csrfToken.isBlank()) {
                    val bootstrap = requestJson("GET", "api/mobile/auth/register")
                    if (!bootstrap.ok || csrfToken.isBlank()) {
                        return MobileApiResult(ok = false, error = bootstrap.error)
                    }
                }
            }
        }
        val result = requestJson("GET", route, query, requireCsrf = true)
        // Only this exact server message triggers the one retry; any other failure, or success, is
        // returned as is.
        if (result.ok || result.error != "Debes iniciar sesion para acceder a este endpoint.") {
            return result
        }
        // Re-bootstraps unconditionally under the lock, even if another coroutine has just
        // refreshed the token. If that fails, the original login-required result is returned.
        return guestRegistrationLock.withLock {
            val bootstrap = requestJson("GET", "api/mobile/auth/register")
            if (bootstrap.ok && !csrfToken.isBlank()) {
                requestJson("GET", route, query, requireCsrf = true)
            } else {
                result
            }
        }
    }

    /**
     * For city and state a null parent throws IllegalArgumentException from requireNotNull; an
     * unknown level throws IllegalStateException.
     */
    suspend fun registrationGeography(level: String, parent: Int?): MobileApiResult<JSONObject> {
        return when (level) {
            "city" -> registrationRead(
                "api/geo/cities",
                mapOf("state_id" to requireNotNull(parent).toString())
            )
            "state" -> registrationRead(
                "api/geo/states",
                mapOf("country_id" to requireNotNull(parent).toString())
            )
            "country" -> registrationRead("api/geo/countries")
            else -> error("Invalid geographic level")
        }
    }

    suspend fun registrationGeographySearch(
        level: String,
        parent: Int?,
        query: String,
        language: String,
        google: Boolean = true
    ): MobileApiResult<JSONObject> {
        // The query must have at least 2 characters and at most 120 UTF-8 bytes. For example, 40
        // three-byte characters (120 bytes) pass, but 41 (123 bytes) throw.
        require(query.length >= 2 && query.toByteArray(Charsets.UTF_8).size <= 120)
        val params = mapOf(
            "q" to query,
            "google" to if (google) "1" else "0",
            "language" to language
        )
        return when (level) {
            "city" -> registrationRead(
                "api/geo/cities",
                params + ("state_id" to requireNotNull(parent).toString())
            )
            "state" -> registrationRead(
                "api/geo/states",
                params + ("country_id" to requireNotNull(parent).toString())
            )
            "country" -> registrationRead("api/geo/countries", params)
            else -> error("Invalid geographic level")
        }
    }

    suspend fun registrationAddressSuggestions(
        query: String,
        country: String,
        sessionToken: String
    ): MobileApiResult<List<MobileAddressSuggestion>> {
        // take(180) cuts the query to 180 UTF-16 chars rather than bytes.
        val result = registrationRead(
            "api/public/maps/autocomplete",
            mapOf(
                "q" to query.take(180),
                "country" to country,
                "session_token" to sessionToken,
                "google_only" to "1"
            )
        )
        val payload = result.data
        // A successful response from any provider other than google is treated as a failure; its
        // error may then be null.
        if (result.ok && payload != null && payload.optString("provider") == "google") {
            val suggestions = parseAddressSuggestions(payload.optJSONArray("suggestions"))
                .filter { it.placeId.isNotBlank() }
            return MobileApiResult(ok = true, data = suggestions)
        }
        return MobileApiResult(ok = false, error = result.error)
    }

    suspend fun registrationAddressDetails(
        placeId: String,
        country: String,
        sessionToken: String
    ): MobileApiResult<MobileAddressLocation> {
        val result = registrationRead(
            "api/public/maps/place-details",
            mapOf(
                "place_id" to placeId,
                "country" to country,
                "session_token" to sessionToken
            )
        )
        // A successful response with no location object is also reported as a failure.
        val location = result.data?.optJSONObject("location")
        if (result.ok && location != null) {
            return MobileApiResult(ok = true, data = parseAddressLocation(location))
        }
        return MobileApiResult(ok = false, error = result.error)
    }

    /*
     * Wraps the mobile backend's auth and barber-gallery endpoints in suspend calls that return
     * MobileApiResult. Registration-style flows first send a GET to the register endpoint, then a POST
     * or multipart request that relies on the shared csrfToken. Native registration ends by fetching
     * the current user through me().
     */

    suspend fun nativeRecoverPassword(email: String, language: String): MobileApiResult<JSONObject> = guestRegistrationLock.withLock {
        val prepared = requestJson("GET", "api/mobile/auth/register")
        // Fails when the GET fails or no token is held afterwards, and passes on only the GET's
        // error.
        if (!prepared.ok || csrfToken.isBlank()) return@withLock MobileApiResult(false, error = prepared.error)
        requestJson(
            "POST",
            "api/mobile/auth/forgot-password",
            body = JSONObject().put("email", email).put("language", language),
            requireCsrf = true,
        )
    }

    suspend fun nativeGoogleRegistration(grant: String): MobileApiResult<JSONObject> {
        val prepared = requestJson("GET", "api/mobile/auth/register")
        // Returns the GET's own result, so its error passes through unchanged.
        if (!prepared.ok) return prepared
        return requestJson(
            "POST",
            "api/mobile/auth/google-registration",
            body = JSONObject().put("grant", grant),
            requireCsrf = true,
        )
    }

    /** Skips the fresh session and the register bootstrap when [google] is set. */
    suspend fun nativeRegister(fields: Map<String, String>, photo: ByteArray, mime: String, google: Boolean): MobileApiResult<MobileUser> {
        if (!google && !beginFreshSession()) {
            return MobileApiResult(false, error = "Secure session storage is temporarily unavailable.")
        }
        // Google registration skips this GET, so the token sent below is whatever the client
        // already holds.
        if (!google) requestJson("GET", "api/mobile/auth/register")
            .let { if (!it.ok) return MobileApiResult(false, error = it.error) }
        // Adds _token to the multipart fields; an existing _token key in fields is replaced,
        // because the right-hand map wins.
        val payload = fields + ("_token" to csrfToken)
        val upload = requestMultipart(
            "api/mobile/auth/register",
            "profile_photo",
            photo,
            if (mime == "image/png") "photo.png" else "photo.jpg",
            mime,
            payload,
        )
        if (!upload.ok) return MobileApiResult(false, error = upload.error)
        // After a successful upload the result is the user from me(), not the upload response.
        return me()
    }

    suspend fun galleryList(barberId: Int): MobileApiResult<JSONObject> = requestJson("GET", "api/mobile/barber/gallery", query = mapOf("barber_id" to barberId.toString()))

    /**
     * Sends size=thumb when thumbnail is true and size=full otherwise.
     */
    suspend fun galleryImage(barberId: Int, photoId: Int, thumbnail: Boolean): MobileApiResult<JSONObject> = requestJson("GET", "api/mobile/barber/gallery/image", query = mapOf("barber_id" to barberId.toString(), "photo_id" to photoId.toString(), "size" to if (thumbnail) "thumb" else "full"))

    suspend fun galleryDelete(barberId: Int, photoId: Int): MobileApiResult<JSONObject> = requestJson("POST", "api/mobile/barber/gallery", query = mapOf("barber_id" to barberId.toString()), body = JSONObject().put("action", "delete").put("photo_id", photoId), requireCsrf = true)

    /**
     * Always sends JPEG metadata and consent=1 along with the category.
     */
    suspend fun galleryUpload(bytes: ByteArray, category: String): MobileApiResult<JSONObject> = requestMultipart("api/mobile/barber/gallery", "photo", bytes, "gallery.jpg", "image/jpeg", mapOf("action" to "upload", "category" to category, "consent" to "1"))

    /*
     * Wraps OkHttp calls to a single endpoint that takes the route as a "route" query parameter, and
     * turns each reply into a MobileApiResult. A multipart upload builds the URL, adds fixed and
     * session headers plus the cached CSRF token, and runs the call blocking on the IO dispatcher. It
     * then takes a fresh CSRF token and server time zone from every parsed body, whether the call
     * succeeded or failed. These values live in volatile fields, with the time zone in the companion
     * so all instances share it. Server error text is filtered before it reaches users, and the parser
     * helpers map payment and action JSON into model objects, using defaults for missing keys.
     */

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

    internal fun applyKeepSessionHeaders(requestBuilder: Request.Builder) {
        // Sent on every request, whatever the host.
        requestBuilder.header("User-Agent", "TuCorteDO/1.2.7 (Android)")
        // Only the production host over HTTPS may keep the session open.
        if (rootHttpUrl?.scheme == "https" && rootHttpUrl.host == NativeAppConfig.WEB_HOST) {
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

    /*
     * Turns org.json objects and arrays into the app's mobile model types: a security overview, a
     * user, barbers with their services, badges and reviews. Each parser reads fields by key, and any
     * absent field takes a fixed default instead of failing. The list parsers walk an array and pass
     * each object element to a single-item parser; parseBarber in turn calls the services, badges and
     * reviews list parsers for its nested arrays. The parsers keep no state and can be called in any
     * order.
     */

    /**
     * Builds the overview from two optional arrays and a set of flat phone and email fields; a
     * missing array gives an empty list rather than null.
     */
    private fun parseSecurityOverview(json: JSONObject): MobileSecurityOverview {
        val activeSessions = mutableListOf<MobileSecuritySession>()
        val sessionsJson = json.optJSONArray("active_sessions")
        if (sessionsJson != null) {
            for (index in 0 until sessionsJson.length()) {
                // An element that is not a JSON object (a string, number or null) is skipped, so
                // the session list can be shorter than the array but keeps the order of the object
                // elements.
                val item = sessionsJson.optJSONObject(index) ?: continue
                activeSessions += MobileSecuritySession(
                    id = item.optInt("id", 0),
                    ipAddress = item.optString("ip_address", ""),
                    userAgent = item.optString("user_agent", ""),
                    createdAt = item.optString("created_at", ""),
                    lastSeenAt = item.optString("last_seen_at", ""),
                    isCurrent = item.optBoolean("is_current", false)
                )
            }
        }

        // Built the same way as the sessions: a missing array gives an empty list, and elements
        // that are not objects are dropped.
        val recentActivity = mutableListOf<MobileSecurityActivity>()
        val logsJson = json.optJSONArray("recent_activity")
        if (logsJson != null) {
            for (index in 0 until logsJson.length()) {
                val item = logsJson.optJSONObject(index) ?: continue
                recentActivity += MobileSecurityActivity(
                    eventType = item.optString("event_type", ""),
                    description = item.optString("description", ""),
                    ipAddress = item.optString("ip_address", ""),
                    userAgent = item.optString("user_agent", ""),
                    createdAt = item.optString("created_at", "")
                )
            }
        }

        // Booleans default to false and strings to empty, so an overview from an empty object
        // reports an unverified, unknown phone with no pending email change.
        return MobileSecurityOverview(
            phone = json.optString("phone", ""),
            phoneVerified = json.optBoolean("phone_verified", false),
            phoneVerifiedAt = json.optString("phone_verified_at", ""),
            phoneTestModeEnabled = json.optBoolean("phone_test_mode_enabled", false),
            phoneTestCodePreview = json.optString("phone_test_code_preview", ""),
            pendingEmail = json.optString("pending_email", ""),
            pendingEmailExpiresAt = json.optString("pending_email_expires_at", ""),
            hasPendingEmailChange = json.optBoolean("has_pending_email_change", false),
            activeSessions = activeSessions,
            recentActivity = recentActivity
        )
    }

    /**
     * Maps every user key one to one; the non-empty defaults are role "client", theme "light" and
     * native language "en", while base_rate goes through optDoubleOrNull rather than a 0.0
     * default.
     */
    private fun parseUser(json: JSONObject): MobileUser {
        return MobileUser(
            id = json.optInt("id", 0),
            name = json.optString("name", ""),
            email = json.optString("email", ""),
            role = json.optString("role", "client"),
            phone = json.optString("phone", ""),
            profilePhotoPath = json.optString("profile_photo_path", ""),
            shopName = json.optString("shop_name", ""),
            shopAddress = json.optString("shop_address", ""),
            shopZone = json.optString("shop_zone", ""),
            shopPlaceId = json.optString("shop_place_id", ""),
            shopLatitude = json.optString("shop_latitude", ""),
            shopLongitude = json.optString("shop_longitude", ""),
            baseRate = json.optDoubleOrNull("base_rate"),
            availabilityStart = json.optString("availability_start", ""),
            availabilityEnd = json.optString("availability_end", ""),
            workingDays = json.optString("working_days", ""),
            availabilitySchedule = json.optString("availability_schedule", ""),
            clientAddress = json.optString("client_address", ""),
            clientPlaceId = json.optString("client_place_id", ""),
            clientLatitude = json.optString("client_latitude", ""),
            clientLongitude = json.optString("client_longitude", ""),
            clientBuildingNumber = json.optString("client_building_number", ""),
            clientFloor = json.optString("client_floor", ""),
            clientUnitNumber = json.optString("client_unit_number", ""),
            barberOffersHomeService = json.optBoolean("barber_offers_home_service", false),
            themePreference = json.optString("theme_preference", "light"),
            nativeLanguage = json.optString("native_language", "en"),
            secondaryLanguage = json.optString("secondary_language", ""),
            // uiLanguage is also filled from native_language.
            uiLanguage = json.optString("native_language", "en"),
            hasSavedPaymentMethod = json.optBoolean("has_saved_payment_method", false),
            legalTermsVersion = json.optString("legal_terms_version", ""),
            legalPrivacyVersion = json.optString("legal_privacy_version", ""),
            legalCookiesVersion = json.optString("legal_cookies_version", ""),
            legalConsentedAt = json.optString("legal_consented_at", ""),
            termsAcceptedAt = json.optString("terms_accepted_at", ""),
            privacyAcceptedAt = json.optString("privacy_accepted_at", ""),
            cookiesAcceptedAt = json.optString("cookies_accepted_at", ""),
            onboardingVersion = json.optString("onboarding_version", ""),
            onboardingCompletedAt = json.optString("onboarding_completed_at", ""),
            requiresLegalConsent = json.optBoolean("requires_legal_consent", false),
            requiresOnboarding = json.optBoolean("requires_onboarding", false),
            clientCountry = json.optString("client_country", ""),
            clientState = json.optString("client_state", ""),
            clientCity = json.optString("client_city", ""),
            shopCountry = json.optString("shop_country", ""),
            shopState = json.optString("shop_state", ""),
            shopCity = json.optString("shop_city", ""),
            firstName = json.optString("first_name", ""),
            middleName = json.optString("middle_name", ""),
            lastName = json.optString("last_name", ""),
            publicProfileRef = json.optString("public_profile_ref", ""),
            emailVerifiedAt = if (json.isNull("email_verified_at")) "" else json.optString("email_verified_at")
        )
    }

    /**
     * A null array yields an empty list; otherwise each object element becomes one barber through
     * parseBarber.
     */
    private fun parseBarbers(array: JSONArray?): List<MobileBarber> {
        if (array == null) return emptyList()

        val result = mutableListOf<MobileBarber>()
        for (index in 0 until array.length()) {
            // Non-object elements are skipped without an error, so one bad entry does not discard
            // the rest of the list.
            val item = array.optJSONObject(index) ?: continue
            result += parseBarber(item)
        }
        return result
    }

    /**
     * Unlike parseUser, base_rate here defaults to 0.0 through optDouble, and schedule_state
     * defaults to "unknown" when absent.
     */
    private fun parseBarber(item: JSONObject): MobileBarber {
        // Parsed first so the nested list is ready before the barber is built; a missing services
        // key gives an empty list.
        val services = parseServices(item.optJSONArray("services"))
        return MobileBarber(
            id = item.optInt("id", 0),
            fullName = item.optString("full_name", ""),
            phone = item.optString("phone", ""),
            profilePhotoPath = item.optString("profile_photo_path", ""),
            shopName = item.optString("shop_name", ""),
            shopAddress = item.optString("shop_address", ""),
            shopZone = item.optString("shop_zone", ""),
            shopLatitude = item.optString("shop_latitude", ""),
            shopLongitude = item.optString("shop_longitude", ""),
            barberOffersHomeService = item.optBoolean("barber_offers_home_service", false),
            baseRate = item.optDouble("base_rate", 0.0),
            barberRating = item.optDouble("barber_rating", 0.0),
            barberRatingCount = item.optInt("barber_rating_count", 0),
            servicesCount = item.optInt("services_count", 0),
            experienceLabel = item.optString("experience_label", ""),
            badges = parseBadges(item.optJSONArray("badges")),
            reviewsTop = parseReviews(item.optJSONArray("reviews_top")),
            reviews = parseReviews(item.optJSONArray("reviews")),
            availabilityStart = item.optString("availability_start", ""),
            availabilityEnd = item.optString("availability_end", ""),
            nextAvailableAt = item.optString("next_available_at", ""),
            scheduleState = item.optString("schedule_state", "unknown"),
            estimatedWaitMinutes = item.takeIf {
                // The wait is null unless the key exists, is not JSON null and reads as a
                // non-negative int. For example, 15 gives 15; -3, or a value optInt cannot read as
                // an int (it then returns the -1 default), gives null through the final takeIf.
                it.has("estimated_wait_minutes") && !it.isNull("estimated_wait_minutes")
            }?.optInt("estimated_wait_minutes", -1)?.takeIf { it >= 0 },
            highlyRated = item.optBoolean("highly_rated", false),
            distanceKm = item.optDoubleOrNull("distance_km"),
            services = services,
            publicProfileRef = item.optString("public_profile_ref", ""),
            bio = item.optString("bio", ""),
            hasPortrait = item.optBoolean("has_portrait", false)
        )
    }

    /**
     * Yields only badges that have an id or a label after trimming, with the label falling back to
     * the id.
     */
    private fun parseBadges(array: JSONArray?): List<MobileBadge> {
        if (array == null) return emptyList()

        val result = mutableListOf<MobileBadge>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // Each text field is trimmed before the blank checks, so a whitespace-only id or label
            // counts as missing.
            val id = item.optString("id", "").trim()
            val label = item.optString("label", "").trim()
            val detail = item.optString("detail", "").trim()
            // Drops a badge only when both id and label are blank; one with just a detail is
            // discarded.
            if (id.isBlank() && label.isBlank()) continue

            // For example, {"id":"top","label":"  "} becomes id "top" and label "top", while the
            // detail may stay empty.
            result += MobileBadge(
                id = id,
                label = label.ifBlank { id },
                detail = detail
            )
        }
        return result
    }

    /**
     * Shared by the barber's "reviews_top" and "reviews" arrays; a null array gives an empty list.
     */
    private fun parseReviews(array: JSONArray?): List<MobileReview> {
        if (array == null) return emptyList()

        val result = mutableListOf<MobileReview>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // Every text field is trimmed, and a missing rating becomes 0. Unlike badges, no
            // review is filtered out for having blank text.
            result += MobileReview(
                rating = item.optInt("rating", 0),
                comment = item.optString("comment", "").trim(),
                serviceName = item.optString("service_name", "").trim(),
                clientName = item.optString("client_name", "").trim(),
                createdAt = item.optString("created_at", "").trim(),
                updatedAt = item.optString("updated_at", "").trim()
            )
        }
        return result
    }


    /**
     * Same pattern as the other list parsers: a null array gives an empty list, and each object
     * element goes to parseService.
     */
    private fun parseServices(array: JSONArray?): List<MobileService> {
        if (array == null) return emptyList()

        val result = mutableListOf<MobileService>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            result += parseService(item)
        }
        return result
    }

    /**
     * Builds one service and is called only from parseServices.
     */
    private fun parseService(item: JSONObject): MobileService {
        // A service with no is_active key counts as active (default true), and home_pricing_mode
        // defaults to "none". The two home fees use optDoubleOrNull rather than a numeric default,
        // and the region fees stay a raw string here.
        return MobileService(
            id = item.optInt("id", 0),
            barberId = item.optInt("barber_id", 0),
            name = item.optString("name", ""),
            description = item.optString("description", ""),
            durationMinutes = item.optInt("duration_minutes", 0),
            price = item.optDouble("price", 0.0),
            homePricingMode = item.optString("home_pricing_mode", "none"),
            homeBaseFee = item.optDoubleOrNull("home_base_fee"),
            homePricePerKm = item.optDoubleOrNull("home_price_per_km"),
            homeRegionFeesJson = item.optString("home_region_fees_json", ""),
            isActive = item.optBoolean("is_active", true)
        )
    }

    /*
     * Turns JSON arrays and objects from the server into the app's appointment, appointment chat,
     * notification, address and support case models, and keeps the session cookie and realtime tokens
     * of the client. Each parser walks its array by index, skips entries that are not objects, and
     * fills every field from a fallback when the key is missing, so a partial payload never throws.
     * The session state lives in the in-memory cookie store and the volatile token fields.
     * persistCookiesToStorage copies that state to secure storage only while keepSessionOpen is true,
     * and the two clear methods wipe the runtime copy and the stored copy separately.
     */

    /**
     * A null array yields an empty list. Any element that is not an object is dropped, so the
     * result can be shorter than the array.
     */
    internal fun parseAppointments(array: JSONArray?): List<MobileAppointment> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // The payment totals fall back to "price" when their own key is missing: with no
                // payment_amount_total and price 500, the total is 500.0. review_rating is tested
                // with isNull because optInt would turn a JSON null into 0, which reads as a real
                // rating. A negative unread count such as -3 is raised to 0.
                add(
                    MobileAppointment(
                        id = item.optInt("id", 0),
                        clientId = item.optInt("client_id", 0),
                        barberId = item.optInt("barber_id", 0),
                        startTime = item.optString("start_time", ""),
                        endTime = item.optString("end_time", ""),
                        status = item.optString("status", ""),
                        locationType = item.optString("location_type", "shop"),
                        notes = item.optString("notes", ""),
                        homeBasePrice = item.optDoubleOrNull("home_base_price"),
                        homeTravelPrice = item.optDoubleOrNull("home_travel_price"),
                        homeTotalPrice = item.optDoubleOrNull("home_total_price"),
                        homeDistanceKm = item.optDoubleOrNull("home_distance_km"),
                        homeClientAddress = item.optString("home_client_address", ""),
                        homeClientBuildingNumber = item.optString("home_client_building_number", ""),
                        homeClientFloor = item.optString("home_client_floor", ""),
                        homeClientUnitNumber = item.optString("home_client_unit_number", ""),
                        serviceName = item.optString("service_name", ""),
                        price = item.optDouble("price", 0.0),
                        barberName = item.optString("barber_name", ""),
                        clientName = item.optString("client_name", ""),
                        clientPhone = item.optString("client_phone", ""),
                        reviewRating = if (item.isNull("review_rating")) null else item.optInt("review_rating", 0),
                        reviewComment = item.optString("review_comment", ""),
                        canReview = item.optBoolean("can_review", false),
                        canReport = item.optBoolean("can_report", false),
                        reportedUserId = item.optInt("reported_user_id", 0),
                        unreadMessageCount = item.optInt("unread_message_count", 0).coerceAtLeast(0),
                        paymentStatus = item.optString("payment_status", "pending"),
                        paymentStatusLabel = item.optString("payment_status_label", "Pendiente"),
                        paymentAmountTotal = item.optDouble("payment_amount_total", item.optDouble("price", 0.0)),
                        paymentBarberAmount = item.optDouble("payment_barber_amount", item.optDouble("price", 0.0)),
                        paymentCurrency = item.optString("payment_currency", "dop"),
                        paymentCanPay = item.optBoolean("payment_can_pay", false),
                        canConfirm = item.optBoolean("can_confirm", false),
                        canStart = item.optBoolean("can_start", false)
                    )
                )
            }
        }
    }

    /**
     * Builds each chat message from flat keys. isMine comes only from the server's is_mine flag
     * and defaults to false; it is never worked out by comparing sender ids.
     */
    private fun parseAppointmentMessages(array: JSONArray?): List<MobileAppointmentMessage> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    MobileAppointmentMessage(
                        id = item.optInt("id", 0),
                        appointmentId = item.optInt("appointment_id", 0),
                        senderId = item.optInt("sender_id", 0),
                        senderName = item.optString("sender_name", ""),
                        senderRole = item.optString("sender_role", ""),
                        senderProfilePhotoPath = item.optString("sender_profile_photo_path", ""),
                        message = item.optString("message", ""),
                        createdAt = item.optString("created_at", ""),
                        isMine = item.optBoolean("is_mine", false)
                    )
                )
            }
        }
    }

    /**
     * Uses the same skip and default rules as parseAppointments.
     */
    private fun parseNotifications(array: JSONArray?): List<MobileNotification> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // When is_read is missing, the read state comes from read_at instead: any
                // non-blank read_at makes isRead true, and a missing or blank one makes it false.
                add(
                    MobileNotification(
                        id = item.optInt("id", 0),
                        appointmentId = item.optInt("appointment_id", 0),
                        supportCaseId = item.optInt("support_case_id", 0),
                        channel = item.optString("channel", ""),
                        type = item.optString("type", ""),
                        title = item.optString("title", ""),
                        message = item.optString("message", ""),
                        scheduledAt = item.optString("scheduled_at", ""),
                        sentAt = item.optString("sent_at", ""),
                        status = item.optString("status", ""),
                        createdAt = item.optString("created_at", ""),
                        readAt = item.optString("read_at", ""),
                        isRead = item.optBoolean("is_read", item.optString("read_at", "").isNotBlank()),
                        iconKey = item.optString("icon_key", "")
                    )
                )
            }
        }
    }

    /**
     * Trims every text field before it is used. A suggestion with both description and main_text
     * blank is dropped, so each kept item has visible text even when placeId is empty.
     */
    private fun parseAddressSuggestions(array: JSONArray?): List<MobileAddressSuggestion> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val description = item.optString("description", "").trim()
                val mainText = item.optString("main_text", "").trim()
                val placeId = item.optString("place_id", "").trim()
                // description wins over main_text. With description blank and main_text "Calle 5",
                // both description and mainText become "Calle 5".
                val safeDescription = when {
                    description.isNotBlank() -> description
                    mainText.isNotBlank() -> mainText
                    else -> ""
                }
                if (safeDescription.isBlank()) continue

                add(
                    MobileAddressSuggestion(
                        description = safeDescription,
                        placeId = placeId,
                        mainText = mainText.ifBlank { safeDescription },
                        secondaryText = item.optString("secondary_text", "").trim(),
                        latitude = item.optDoubleOrNull("latitude"),
                        longitude = item.optDoubleOrNull("longitude")
                    )
                )
            }
        }
    }

    /**
     * Returns the coordinates as strings, not doubles, and a missing coordinate becomes an empty
     * string.
     */
    private fun parseAddressLocation(item: JSONObject): MobileAddressLocation {
        val latitude = item.optDoubleOrNull("latitude")
        val longitude = item.optDoubleOrNull("longitude")
        // Locale.US forces a dot as the decimal separator on devices of any locale. The fixed
        // seven decimals turn 18.4861 into "18.4861000".
        return MobileAddressLocation(
            placeId = item.optString("place_id", "").trim(),
            address = item.optString("address", "").trim(),
            zone = item.optString("zone", "").trim(),
            latitude = latitude?.let { String.format(Locale.US, "%.7f", it) } ?: "",
            longitude = longitude?.let { String.format(Locale.US, "%.7f", it) } ?: ""
        )
    }

    /**
     * Gives trimmed, non-blank and unique values. buildSet drops repeats and keeps the order in
     * which values first appear, so ["a", " a ", 3] gives ["a", "3"].
     */
    private fun parseSimpleStringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        return buildSet {
            for (index in 0 until array.length()) {
                // Non-string entries such as numbers are turned into text with toString, and a
                // Kotlin null becomes an empty string that the blank check then drops.
                val value = array.opt(index).let { raw -> if (raw is String) raw else raw?.toString() }
                    ?.trim()
                    .orEmpty()
                if (value.isNotBlank()) add(value)
            }
        }.toList()
    }

    /**
     * Uses parseSupportCase for each object entry, so the list parser and the single-case parser
     * build identical records.
     */
    private fun parseSupportCases(array: JSONArray?): List<MobileSupportCase> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(parseSupportCase(item))
            }
        }
    }

    /**
     * The category, priority and status defaults ("general", "medium", "open") apply only when the
     * key is missing.
     */
    private fun parseSupportCase(item: JSONObject): MobileSupportCase {
        return MobileSupportCase(
            id = item.optInt("id", 0),
            requesterUserId = item.optInt("requester_user_id", 0),
            assignedAnalystUserId = if (item.isNull("assigned_analyst_user_id")) null else item.optInt("assigned_analyst_user_id", 0).takeIf { it > 0 },
            subject = item.optString("subject", ""),
            category = item.optString("category", "general"),
            priority = item.optString("priority", "medium"),
            status = item.optString("status", "open"),
            requesterName = item.optString("requester_name", ""),
            requesterEmail = item.optString("requester_email", ""),
            requesterRole = item.optString("requester_role", ""),
            assignedAnalystName = item.optString("assigned_analyst_name", ""),
            lastMessagePreview = item.optString("last_message_preview", ""),
            lastMessageSenderRole = item.optString("last_message_sender_role", ""),
            lastMessageCreatedAt = item.optString("last_message_created_at", ""),
            lastMessageAt = item.optString("last_message_at", ""),
            closedAt = item.optString("closed_at", ""),
            createdAt = item.optString("created_at", ""),
            updatedAt = item.optString("updated_at", "")
        )
    }

    /**
     * Reads the sender id from sender_user_id. The appointment chat parser reads it from sender_id
     * instead.
     */
    private fun parseSupportMessages(array: JSONArray?): List<MobileSupportMessage> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    MobileSupportMessage(
                        id = item.optInt("id", 0),
                        supportCaseId = item.optInt("support_case_id", 0),
                        senderUserId = item.optInt("sender_user_id", 0),
                        senderRole = item.optString("sender_role", ""),
                        senderName = item.optString("sender_name", ""),
                        senderAccountRole = item.optString("sender_account_role", ""),
                        senderProfilePhotoPath = item.optString("sender_profile_photo_path", ""),
                        message = item.optString("message", ""),
                        createdAt = item.optString("created_at", ""),
                        isMine = item.optBoolean("is_mine", false)
                    )
                )
            }
        }
    }

    /**
     * Empties the in-memory cookie store and the realtime token and URL. It leaves the stored
     * snapshot, csrfToken and keepSessionOpen as they are; clearPersistedCookies handles storage.
     */
    private fun clearRuntimeCookies() {
        cookieManager.cookieStore.removeAll()
        realtimeToken = ""
        realtimeSocketUrl = ""
    }

    /**
     * The result reports only whether the secure storage was cleared. The plain-preference removal
     * runs with commit, which blocks until the write finishes, and its result is not checked.
     */
    private fun clearPersistedCookies(): Boolean {
        val clearedSecureSession = secureSessionStorage.clear()
        preferences.edit()
            .remove(KEY_COOKIES_JSON)
            .remove(KEY_REALTIME_TOKEN)
            .remove(KEY_REALTIME_SOCKET_URL)
            .commit()

        return clearedSecureSession
    }

    /**
     * Synchronized so that two saves cannot interleave while reading the cookie store and writing
     * the snapshot. While keepSessionOpen is false, the method writes nothing and leaves existing
     * storage as it is.
     */
    @Synchronized
    private fun persistCookiesToStorage() {
        if (!keepSessionOpen) return
        val array = JSONArray()
        // Only the secure, host-only session cookie of the trusted HTTPS host is kept.
        cookieManager.cookieStore.cookies.forEach { cookie ->
            if (rootHttpUrl?.scheme != "https") return@forEach
            // Both the configured root URL and the cookie's domain, with a leading dot removed and
            // lowercased, must equal the server host in NativeAppConfig. Cookies set by any other site are
            // therefore never stored.
            if (rootHttpUrl?.host != NativeAppConfig.WEB_HOST) return@forEach
            val domain = cookie.domain.orEmpty().trimStart('.').lowercase(Locale.ROOT)
            if (domain != NativeAppConfig.WEB_HOST) return@forEach
            // The __Host- name prefix requires a cookie that is Secure, has path "/" and sets no
            // Domain. The next line checks those attributes, as well as HttpOnly and expiry,
            // before a cookie is kept.
            if (cookie.name != "__Host-TCDNative") return@forEach
            if (cookie.path != "/" || !cookie.secure || !cookie.isHttpOnly || cookie.hasExpired()) return@forEach
            array.put(
                JSONObject()
                    .put("name", cookie.name)
                    .put("value", cookie.value)
                    .put("domain", cookie.domain.orEmpty())
                    .put("path", cookie.path.orEmpty())
                    .put("max_age", cookie.maxAge)
                    .put("secure", cookie.secure)
                    .put("http_only", cookie.isHttpOnly)
            )
        }

        // Blank tokens are written as null rather than as empty strings. The array is saved even
        // when it is empty, so the stored cookie list always matches the current filtered set.
        val storedSecurely = secureSessionStorage.update(
            snapshot = mapOf(
                "cookies" to array.toString(),
                KEY_CSRF_TOKEN to csrfToken.ifBlank { null },
                KEY_REALTIME_TOKEN to realtimeToken.ifBlank { null },
                "realtime_url" to realtimeSocketUrl.ifBlank { null }
            )
        )
        // A failed secure write only logs a warning and is not retried; the in-memory session
        // keeps working.
        if (!storedSecurely) {
            Log.w("TuCorteDOSession", "Secure session snapshot not updated")
        }

        // Removes the same three keys from plain preferences whether or not the secure update
        // succeeded, so the cookie JSON and realtime values are not kept in plain preferences.
        // apply writes in the background, so the method does not wait for it.
        preferences.edit()
            .remove(KEY_COOKIES_JSON)
            .remove(KEY_REALTIME_TOKEN)
            .remove(KEY_REALTIME_SOCKET_URL)
            .apply()
    }

    /*
     * Holds a client's HTTP session state: the parsed base URL, the CSRF and realtime tokens, the
     * realtime socket URL, cookies, and a server time zone shared by all instances. On restore, saved
     * values come from secure storage only when the session is kept open; otherwise persisted cookies
     * are cleared. Cookies are put back into the cookie manager only when their domain matches the
     * base host.
     */

    private val appVersionName = MobileAppVersionConfig.APP_VERSION_NAME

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

    companion object {
        private const val KEY_COOKIES_JSON = "session_cookies_json"
        private const val KEY_CSRF_TOKEN = "csrf_token"
        private const val KEY_KEEP_SESSION_OPEN = "keep_session_open"
        private const val KEY_REALTIME_SOCKET_HOST = "realtime_socket_host"
        private const val KEY_REALTIME_SOCKET_PATH = "realtime_socket_path"
        private const val KEY_REALTIME_SOCKET_PORT = "realtime_socket_port"
        private const val KEY_REALTIME_SOCKET_URL = "realtime_socket_url"
        private const val KEY_REALTIME_TOKEN = "realtime_token"
        private const val PREFS_NAME = "tucortedo_mobile_preferences"

        private val JSON_MEDIA: MediaType = "application/json; charset=utf-8".toMediaType()

        /**
         * Used both to check rootHttpUrl and to build the portrait URL: the server's host and port
         * in NativeAppConfig.
         */
        private val TLS_HOST: String get() = NativeAppConfig.WEB_HOST
        private val TLS_PORT: Int get() = NativeAppConfig.WEB_PORT

        /**
         * Lives in the companion, so all instances share one value; it starts as the device's
         * default zone ID.
         */
        @Volatile private var serverTimeZoneId: String = TimeZone.getDefault().id

        /**
         * A blank ID gives UTC. An unrecognised ID such as "Mars/Base" gives GMT, since that is
         * what TimeZone.getTimeZone returns for unknown IDs.
         */
        fun currentServerTimeZone(): TimeZone {
            val candidate = serverTimeZoneId.trim()
            if (candidate.isBlank()) {
                return TimeZone.getTimeZone("UTC")
            }
            return TimeZone.getTimeZone(candidate)
        }
    }
}
