/*
 * Wraps a set of authenticated JSON POST calls for phone verification, email change and session
 * revocation, each sent through requestJson and turned into a MobileApiResult. The two native
 * phone methods send a Firebase ID token to the same send and verify endpoints that
 * securitySendPhoneCode and securityVerifyPhoneCode use. nativePhoneBegin checks and clamps the
 * server's reply into a NativePhoneReservation. Every other method follows one pattern: a failed
 * call or a missing data object gives ok false with the server error, and otherwise the data is
 * handed to parseActionResult. The shared OkHttpClient is the only state the class holds.
 */
package com.brimelix.tucortedo.mobile

import okhttp3.OkHttpClient
import org.json.JSONObject

class MobileApiClient(
    private val client: OkHttpClient,
) {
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
            path = "api/mobile/security/send-phone-code",
            body = body,
            authorized = true,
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
                    ttlSeconds = ttl,
                    retryAfterSeconds = retryAfter,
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
                retryAfterSeconds = retryAfter,
                reason = reason,
            ),
            error = result.error ?: "Phone verification unavailable.",
        )
    }

    suspend fun nativePhoneConfirm(idToken: String): MobileApiResult<MobileActionResult> {
        val body = JSONObject().put("firebase_id_token", idToken)
        return requestJson(
            method = "POST",
            path = "api/mobile/security/verify-phone-code",
            body = body,
            authorized = true,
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
            path = "api/mobile/security/send-phone-code",
            body = body,
            authorized = true,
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
            path = "api/mobile/security/verify-phone-code",
            body = body,
            authorized = true,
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
            path = "api/mobile/security/send-email-code",
            body = body,
            authorized = true,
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
            path = "api/mobile/security/verify-email-code",
            body = body,
            authorized = true,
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
            path = "api/mobile/security/revoke-session",
            body = body,
            authorized = true,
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
            path = "api/mobile/security/revoke-other-sessions",
            body = body,
            authorized = true,
        ).let { result ->
            if (!result.ok || result.data == null) {
                MobileApiResult(false, error = result.error)
            } else {
                MobileApiResult(true, parseActionResult(result.data))
            }
        }
    }
}
