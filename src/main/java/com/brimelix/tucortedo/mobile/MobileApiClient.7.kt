/*
 * A client for a barber booking backend's mobile API: it handles support messages, a barber's
 * service catalogue, the lookup of free appointment slots, and the creation and confirmation of
 * appointments. Each method builds a JSON body or a query map and hands it to requestJson with an
 * HTTP method and a relative path. It then maps the reply into a MobileApiResult. A failed request
 * passes requestJson's error through unchanged. A reply missing its expected object gets a fixed
 * Spanish error message. The methods share only the injected OkHttpClient and keep no state
 * between calls, so they may be called in any order.
 */
package com.brimelix.tucortedo.mobile

import java.util.TimeZone
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * The OkHttpClient can be injected, and a fresh default instance is built when none is given.
 */
class MobileApiClient(
    private val client: OkHttpClient = OkHttpClient()
) {
    /**
     * The message is trimmed before sending, but caseId is sent exactly as given.
     */
    suspend fun sendSupportMessage(caseId: Int, message: String): MobileApiResult<MobileSupportCase> {
        val payload = JSONObject()
            .put("case_id", caseId)
            .put("message", message.trim())
        val apiResult = requestJson("POST", "api/mobile/support/messages", body = payload, authenticated = true)
        if (!apiResult.ok || apiResult.data == null) return MobileApiResult(ok = false, error = apiResult.error)
        // A successful reply without a "case" object is reported as a failure, not as data = null.
        val caseItem = apiResult.data.optJSONObject("case") ?: return MobileApiResult(ok = false, error = "Respuesta de soporte inválida.")
        // runCatching turns any exception thrown by parseSupportCase into the same
        // invalid-response error, so a malformed case never reaches the caller as a throw.
        return runCatching { MobileApiResult(ok = true, data = parseSupportCase(caseItem)) }
            .getOrElse { MobileApiResult(ok = false, error = "Respuesta de soporte inválida.") }
    }

    suspend fun listBarberServices(): MobileApiResult<List<MobileService>> {
        // No authenticated flag is passed here, so the call relies on requestJson's default for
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
        val apiResult = requestJson("POST", "api/mobile/barber/services", body = payload, authenticated = true)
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
            path = "api/mobile/appointments/available-slots",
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
        val apiResult = requestJson("POST", "api/mobile/appointments", body = payload, authenticated = true)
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
        val apiResult = requestJson("POST", "api/mobile/appointments/confirm", body = payload, authenticated = true)
        if (!apiResult.ok) return MobileApiResult(ok = false, error = apiResult.error)
        return MobileApiResult(ok = true, data = Unit)
    }

}
