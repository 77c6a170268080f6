/*
 * Wraps a backend's mobile appointment and security endpoints in suspend functions. Each method
 * builds a JSONObject body when one is needed and sends it through requestJson with an HTTP method
 * and path. It then turns the returned ok, data and error into a MobileApiResult, or a Boolean for
 * the phone identity check. Appointment actions ignore the response body and return Unit on
 * success, while the security calls read the nested "security" object or hand the response to a
 * parser. The only state held is the injected client, so the calls need no particular order.
 */
package com.brimelix.tucortedo.mobile

import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject

class MobileApiClient(private val client: OkHttpClient) {
    /**
     * The id and the fee flag are sent exactly as given, and any error text from requestJson is
     * passed through unchanged.
     */
    suspend fun cancelAppointment(appointmentId: Int, acceptCancellationFee: Boolean): MobileApiResult<Unit> {
        val body = JSONObject().apply {
            put("appointment_id", appointmentId)
            put("accept_cancellation_fee", acceptCancellationFee)
        }
        val result = requestJson(method = "POST", path = "api/mobile/appointments/cancel", body = body, authenticated = true)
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
        val result = requestJson(method = "POST", path = "api/mobile/appointments/start", body = body, authenticated = true)
        if (!result.ok) {
            return MobileApiResult(ok = false, error = result.error)
        }
        return MobileApiResult(ok = true, data = Unit)
    }

    suspend fun completeAppointment(appointmentId: Int): MobileApiResult<Unit> {
        val body = JSONObject().apply {
            put("appointment_id", appointmentId)
        }
        val result = requestJson(method = "POST", path = "api/mobile/appointments/complete", body = body, authenticated = true)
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
        val result = requestJson(method = "POST", path = "api/mobile/appointments/review", body = body, authenticated = true)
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
        val result = requestJson(method = "POST", path = "api/mobile/appointments/report", body = body, authenticated = true)
        if (!result.ok) {
            return MobileApiResult(ok = false, error = result.error)
        }
        return MobileApiResult(ok = true, data = Unit)
    }

    suspend fun securityOverview(): MobileApiResult<MobileSecurityOverview> {
        val result = requestJson(method = "GET", path = "api/mobile/security/overview")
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
            path = "api/mobile/security/change-password",
            body = body,
            authenticated = true,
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
        val result = requestJson(method = "GET", path = "api/mobile/security/overview")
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
                smsEnabled = security.optBoolean("phone_sms_enabled"),
                smsAvailable = security.optBoolean("phone_sms_available"),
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
        val result = requestJson(method = "POST", path = "api/mobile/security/send-phone-code", body = body, authenticated = true)
        // The result is true only when the request succeeded and identity_confirmed is exactly
        // true. A missing body, a missing key or a failed request all give false, so callers
        // cannot tell these cases apart.
        return result.ok && result.data?.optBoolean("identity_confirmed") == true
    }

}
