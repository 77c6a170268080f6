/*
 * Shows the raw message as a snackbar after running it through nativeHomeLocalizeFeedback for the
 * current UI language.
 */
package com.brimelix.tucortedo

import androidx.compose.material3.SnackbarHostState

private suspend fun showNativeHomeSnackbarSecond(
    snackbar: SnackbarHostState,
    rawMessage: String,
    uiLanguage: String
) {
    snackbar.showSnackbar(
        nativeHomeLocalizeFeedback(uiLanguage, rawMessage)
    )
}
