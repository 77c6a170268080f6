/*
 * Wraps the app's mobile HTTP endpoints behind suspend functions that each return a
 * MobileApiResult carrying either parsed data or an error message. Every method trims and checks
 * its input first and returns early, without a network call, when the input is blank, too short or
 * malformed. Valid input is turned into a query map or JSON body and passed to requestJson. The
 * JSON that comes back is handed to the parse helpers. A failed or empty response is passed up as
 * a failure, carrying either the server's error or a fixed message.
 */
package com.brimelix.tucortedo.mobile

import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import org.json.JSONObject

class MobileApiClient {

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
            path = "api/mobile/push/unregister",
            requiresAuth = true,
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
            path = "api/mobile/barbers/search",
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
            path = "api/mobile/barbers/profile",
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
            path = "api/mobile/barbers/profile",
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
            path = "api/public/maps/autocomplete",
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
            path = "api/mobile/barbers/suggestions",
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

}
