/*
 * Shows one localized snackbar about the session and suspends until it is dismissed. The enabled
 * flag picks which of two fixed messages is shown.
 */
package com.brimelix.tucortedo

import androidx.compose.material3.SnackbarHostState

suspend fun showSessionNotice(
    enabled: Boolean,
    snackbar: SnackbarHostState,
    uiLanguage: String,
) {
    snackbar.showSnackbar(
        localizeFeedback(
            uiLanguage,
            if (enabled) {
                "La sesión podrá reanudarse mientras siga vigente."
            } else {
                "La sesión se conserva mientras siga vigente."
            },
        ),
    )
}
