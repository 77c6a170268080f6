/*
 * Fetches the current user from the API client. On success it passes the user to the callback,
 * then shows a localized confirmation snackbar. On failure it shows the returned error text
 * instead.
 */
package com.brimelix.tucortedo

import androidx.compose.material3.SnackbarHostState
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser

suspend fun refreshUserProfile(
    apiClient: MobileApiClient,
    onUserRefreshed: (MobileUser) -> Unit,
    snackbar: SnackbarHostState,
    uiLanguage: String,
) {
    val result = apiClient.me()
    val data = result.data
    // This branch needs both ok and non-null data, so an ok result that has no data goes to the
    // error branch.
    if (result.ok && data != null) {
        onUserRefreshed(data)
        // The callback runs before this call, because showSnackbar suspends until the snackbar is
        // dismissed.
        snackbar.showSnackbar(localizeFeedback(uiLanguage, "Perfil recargado."))
    } else {
        // A null or blank error shows no snackbar, so that failure produces no visible feedback.
        result.error?.takeIf { it.isNotBlank() }?.let {
            snackbar.showSnackbar(localizeFeedback(uiLanguage, it))
        }
    }
}
