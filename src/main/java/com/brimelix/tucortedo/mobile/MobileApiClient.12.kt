/*
 * Reads registration data for a user who is not yet logged in: country, state and city lists and
 * searches, address autocomplete suggestions and place details. Every public call goes through
 * registrationRead, which calls the register endpoint to get a guest CSRF token when none is held
 * and then sends an authed GET. The register call runs under a shared mutex, so concurrent callers
 * bootstrap one at a time. The address calls then turn the JSON payload into suggestion and
 * location values.
 */
package com.brimelix.tucortedo.mobile

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import org.json.JSONObject

// Registration requests: reading registration routes with a guest session,
// geography lookups, and address autocomplete and place details.
//
// Members of the class that this part uses but does not declare:
//   suspend fun requestJson(method: String, path: String, query: Map<String, String>? = null, body: JSONObject? = null, authed: Boolean = false, retry: Boolean = false): MobileApiResult<JSONObject>
//   private fun parseAddressSuggestions(array: JSONArray?): List<MobileAddressSuggestion>
//   private fun parseAddressLocation(item: JSONObject): MobileAddressLocation
class MobileApiClient(
    private val client: OkHttpClient
) {
    /**
     * Volatile so the unlocked blank check in registrationRead sees a token written by another
     * thread.
     */
    @Volatile
    private var csrfToken: String = ""

    /**
     * Serializes the guest bootstrap calls so that concurrent reads do not each request a new
     * session.
     */
    private val guestRegistrationLock = Mutex()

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
        val result = requestJson("GET", route, query, authed = true)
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
                requestJson("GET", route, query, authed = true)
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
}
