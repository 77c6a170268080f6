/*
 * Shows the caller's message as one snackbar after localizing it for uiLanguage.
 */
package com.brimelix.tucortedo

import androidx.compose.material3.SnackbarHostState

suspend fun showFeedback19(
    snackbar: SnackbarHostState,
    message: String,
    uiLanguage: String,
) {
    snackbar.showSnackbar(localizeFeedback(uiLanguage, message))
}
