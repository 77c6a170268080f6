/*
 * Supplies the bar's trailing actions: a language menu that asks the server to switch the
 * interface language, and a toggle that flips a theme preview. Language requests run on the
 * caller's scope. A successful result that carries a user goes to onUserUpdated; any other result
 * shows a localized error in the snackbar. The theme toggle only reports the next value and stores
 * nothing, so the caller must pass the new currentThemePreference back for the next tap to flip it
 * again.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NativeHomeActions(
    private val uiLanguage: String,
    private val scope: CoroutineScope,
    private val apiClient: MobileApiClient,
    private val onUserUpdated: (MobileUser) -> Unit,
    private val snackbar: SnackbarHostState,
    private val onThemePreviewChange: (String) -> Unit,
    private val currentThemePreference: String,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        val onLanguageSelected = remember(uiLanguage, scope, apiClient, onUserUpdated, snackbar) {
            { code: String ->
                if (code != uiLanguage) {
                    scope.launch {
                        val result = apiClient.changeInterfaceLanguage(code)
                        val nextUser = result.data
                        // A result needs both ok and non-null data to count as success; an ok
                        // result with no user still shows result.error. The message uses the
                        // uiLanguage captured when the lambda was remembered.
                        if (result.ok && nextUser != null) {
                            onUserUpdated(nextUser)
                        } else {
                            snackbar.showSnackbar(localizeFeedback(uiLanguage, result.error))
                        }
                    }
                }
            }
        }

        GuestLanguageMenu(
            onLanguageSelected = onLanguageSelected,
        )
        val onThemePreviewClick = remember(currentThemePreference, onThemePreviewChange) {
            {
                // "dark" maps to "light", and any other value, including "light" or an unexpected
                // string, maps to "dark".
                val nextTheme = if (currentThemePreference == "dark") {
                    "light"
                } else {
                    "dark"
                }
                onThemePreviewChange(nextTheme)
            }
        }

        BrandThemeToggle(
            onToggle = onThemePreviewClick,
        )
    }
}
