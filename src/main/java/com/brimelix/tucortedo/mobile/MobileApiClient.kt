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
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.URI
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.JavaNetCookieJar
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONObject

class MobileApiClient(context: Context, baseUrl: String) {
    private val appContext = context.applicationContext
    private val rootUrl: String = baseUrl.trim().trimEnd('/')
    /**
     * Null when rootUrl is not a valid http or https URL.
     */
    internal val rootHttpUrl = rootUrl.toHttpUrlOrNull()
    private val rootUri: URI = resolveRootUri()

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

    companion object {
        private const val KEY_COOKIES_JSON = "session_cookies_json"
        private const val KEY_KEEP_SESSION_OPEN = "keep_session_open"
        private const val KEY_REALTIME_SOCKET_HOST = "realtime_socket_host"
        private const val KEY_REALTIME_SOCKET_PATH = "realtime_socket_path"
        private const val KEY_REALTIME_SOCKET_PORT = "realtime_socket_port"
        private const val KEY_REALTIME_SOCKET_URL = "realtime_socket_url"
        private const val KEY_REALTIME_TOKEN = "realtime_token"
        private const val PREFS_NAME = "tucortedo_mobile_preferences"

        private val JSON_MEDIA: MediaType = "application/json; charset=utf-8".toMediaType()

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
