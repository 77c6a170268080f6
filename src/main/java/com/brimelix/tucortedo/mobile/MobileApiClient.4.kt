/*
 * Wraps the server endpoints the mobile app uses for address lookup, the home summary, appointment
 * lists and per-appointment chat. Each method first trims, clamps or checks its input and can
 * return a failed MobileApiResult without sending any request. It then calls requestJson and maps
 * the JSON reply into typed results through the parse helpers. Appointment pages are kept in a map
 * owned by the instance, so repeated calls reuse stored pages until forceRefresh is passed. Most
 * failures pass requestJson's error through unchanged, while some paths replace it with their own
 * message.
 */
package com.brimelix.tucortedo.mobile

import org.json.JSONObject

class MobileApiClient {
    /**
     * Keyed as "status|limit|offset". This class never removes entries; an entry is only
     * overwritten when a forced refresh fetches the same key again.
     */
    private val appointmentsCache: MutableMap<String, AppointmentsPayload> = mutableMapOf()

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
        val result = requestJson("POST", "api/mobile/appointments/messages/translate", body = body, jsonBody = true)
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
        val result = requestJson("POST", "api/mobile/appointments/messages", body = body, jsonBody = true)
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

}
