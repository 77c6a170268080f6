/*
 * Shows a snackbar saying the updates could not be opened, passing the fixed Spanish message
 * through localizeFeedback along with the user and both language preferences.
 */
package com.brimelix.tucortedo

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.brimelix.tucortedo.mobile.MobileUser

suspend fun showUpdatesOpenError(
    snackbar: SnackbarHostState,
    user: MutableState<MobileUser?>,
    guestLanguagePreference: MutableState<String>,
    savedLanguagePreference: MutableState<String>,
) {
                            // Because showSnackbar suspends until the snackbar is dismissed, this
                            // function returns only then.
                            snackbar.showSnackbar(
                                localizeFeedback(
                                    user,
                                    guestLanguagePreference,
                                    savedLanguagePreference,
                                    "No fue posible abrir las actualizaciones.",
                                ),
                            )
}
