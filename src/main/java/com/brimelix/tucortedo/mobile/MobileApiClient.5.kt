/*
 * Wraps the mobile payment endpoints and returns PayPal links to the app. Every method calls
 * requestJson, turns a failed call or a null body into a MobileApiResult with ok false that
 * carries the call's error, and otherwise reads fields from the JSON. Saved-method setup, seller
 * onboarding and appointment checkout first fetch the payments overview and stop unless its
 * matching flag is on, so each makes two requests. Every link is passed through isLivePayPalUrl
 * before it is returned.
 */
package com.brimelix.tucortedo.mobile

import java.net.URI
import java.util.Locale
import okhttp3.OkHttpClient
import org.json.JSONObject

class MobileApiClient(
    private val client: OkHttpClient,
) {

    /**
     * GETs the overview, passing no authenticated flag, and hands the JSON to
     * parsePaymentsOverview only when the call succeeded with data. Three of the other methods use
     * it as a gate.
     */
    suspend fun paymentsOverview(): MobileApiResult<MobilePaymentsOverview> {
        val result = requestJson(
            method = "GET",
            path = "api/mobile/payments/overview",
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
     * Checks paypalVaultEnabled on the overview, then POSTs an empty JSON body with authenticated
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
            path = "api/mobile/payments/setup-method",
            body = JSONObject(),
            authenticated = true,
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
            path = "api/mobile/payments/connect/onboarding",
            body = JSONObject(),
            authenticated = true,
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
            path = "api/mobile/payments/connect/dashboard",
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
            path = "api/mobile/payments/appointments/checkout",
            body = JSONObject()
                .put("appointment_id", appointmentId),
            authenticated = true,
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

}
