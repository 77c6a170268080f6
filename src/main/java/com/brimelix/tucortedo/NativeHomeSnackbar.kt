/*
 * Localizes a raw feedback message for the UI language and shows it, suspending until the snackbar
 * is dismissed.
 */
package com.brimelix.tucortedo

import androidx.compose.material3.SnackbarHostState

private suspend fun showNativeHomeSnackbar(
    snackbar: SnackbarHostState,
    rawMessage: String,
    uiLanguage: String
) {
    snackbar.showSnackbar(
        nativeHomeLocalizeFeedback(uiLanguage, rawMessage)
    )
}
