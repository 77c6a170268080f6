/*
 * Shows a fixed appointment-created confirmation as one snackbar, localized for uiLanguage.
 */
package com.brimelix.tucortedo

import androidx.compose.material3.SnackbarHostState

suspend fun showAppointmentCreated(
    snackbar: SnackbarHostState,
    uiLanguage: String,
) {
    snackbar.showSnackbar(localizeFeedback(uiLanguage, "Cita creada correctamente."))
}
