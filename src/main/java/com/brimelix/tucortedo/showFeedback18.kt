/*
 * Passes the message through localizeFeedback for uiLanguage, then shows the result as a snackbar.
 */
package com.brimelix.tucortedo

import androidx.compose.material3.SnackbarHostState

suspend fun showFeedback18(
    snackbar: SnackbarHostState,
    message: String,
    uiLanguage: String,
) {
    snackbar.showSnackbar(localizeFeedback(uiLanguage, message))
}
