/*
 * Shows the outcome of a logout request as a snackbar, passing the result's error text through
 * localizeFeedback with the user's, guest and saved language preferences.
 */
package com.brimelix.tucortedo

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.brimelix.tucortedo.mobile.MobileApiResult
import com.brimelix.tucortedo.mobile.MobileUser

internal suspend fun showLogoutFeedback(
    snackbar: SnackbarHostState,
    result: MobileApiResult<Unit>,
    user: MutableState<MobileUser?>,
    guestLanguagePreference: MutableState<String>,
    savedLanguagePreference: MutableState<String>
) {
    snackbar.showSnackbar(
        localizeFeedback(user, guestLanguagePreference, savedLanguagePreference, result.error)
    )
}
