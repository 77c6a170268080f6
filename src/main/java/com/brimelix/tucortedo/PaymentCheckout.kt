/*
 * Starts a checkout for one appointment's payment and opens the returned link externally,
 * reporting progress and outcome through two Compose states that the caller observes.
 */
package com.brimelix.tucortedo

import android.content.Context

import androidx.compose.runtime.MutableState

import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobilePaymentItem

internal suspend fun startPaymentCheckout(
    apiClient: MobileApiClient,
    paymentItem: MobilePaymentItem,
    context: Context,
    paymentActionLoading: MutableState<Boolean>,
    paymentActionMessage: MutableState<String>,
) {
    // Loading is cleared right after the suspend call, before any message is written.
    paymentActionLoading.value = true
    val result = apiClient.paymentsStartAppointmentCheckout(paymentItem.appointmentId)
    paymentActionLoading.value = false
    if (result.ok && result.data != null) {
        val opened = openExternalUrl(context, result.data.url)
        paymentActionMessage.value = if (opened) "Se abrió PayPal para pagar la cita." else "No fue posible abrir el navegador."
    } else {
        // The server's error text takes precedence over the generic fallback.
        paymentActionMessage.value = result.error ?: "No fue posible iniciar el pago de la cita."
    }
}
