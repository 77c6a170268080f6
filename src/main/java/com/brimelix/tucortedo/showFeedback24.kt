/*
 * Localizes the message for uiLanguage and shows it in a snackbar, suspending until it is
 * dismissed.
 */
package com.brimelix.tucortedo

import androidx.compose.material3.SnackbarHostState

suspend fun showFeedback24(
    snackbar: SnackbarHostState,
    message: String,
    uiLanguage: String,
) {
    snackbar.showSnackbar(localizeFeedback(uiLanguage, message))
}
