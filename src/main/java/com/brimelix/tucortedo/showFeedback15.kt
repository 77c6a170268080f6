/*
 * Localizes the given message for uiLanguage and suspends while it shows as a snackbar.
 */
package com.brimelix.tucortedo

import androidx.compose.material3.SnackbarHostState

suspend fun showFeedback15(
    snackbar: SnackbarHostState,
    message: String,
    uiLanguage: String,
) {
    snackbar.showSnackbar(localizeFeedback(uiLanguage, message))
}
