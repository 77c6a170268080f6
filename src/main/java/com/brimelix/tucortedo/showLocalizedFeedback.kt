/*
 * Localizes the caller's message for uiLanguage and shows it in a single snackbar.
 */
package com.brimelix.tucortedo

import androidx.compose.material3.SnackbarHostState

suspend fun showLocalizedFeedback(
    snackbar: SnackbarHostState,
    message: String,
    uiLanguage: String,
) {
    snackbar.showSnackbar(localizeFeedback(uiLanguage, message))
}
