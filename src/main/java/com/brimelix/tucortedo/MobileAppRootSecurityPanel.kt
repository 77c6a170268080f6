/*
 * Renders a centered full-screen panel showing a message built from the session restore error key,
 * with a retry button and a logout text button. The class holds no state of its own. Both buttons
 * only write into MutableState objects supplied by the caller, so whatever observes those states
 * decides what happens next.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brimelix.tucortedo.mobile.MobileApiClient

class MobileAppRootSecurityPanel(
    private val effectiveUiLanguage: String,
    private val apiClient: MobileApiClient,
    private val sessionRestoreErrorKey: MutableState<String?>,
    private val booting: MutableState<Boolean>,
    private val sessionRestoreAttempt: MutableState<Int>,
    private val sessionRestoreFailed: MutableState<Boolean>,
    private val hasBiometricCredentials: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The text depends on both the UI language and the current error key. Because
            // sessionRestoreErrorKey.value is read during composition, changing that state
            // recomposes the text.
            Text(deviceSecurityText(effectiveUiLanguage, sessionRestoreErrorKey.value))
            Button(
                onClick = {
                    // Bumping the attempt counter triggers another session restore
                    booting.value = true
                    sessionRestoreAttempt.value = sessionRestoreAttempt.value + 1
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Only the exact tag "en-US" gets English; for example, "en-GB" shows "Reintentar
                // conexión".
                Text(if (effectiveUiLanguage == "en-US") "Retry connection" else "Reintentar conexión")
            }
            // The local session is discarded first, then both flags are reset to false. Booting
            // and the attempt counter are left untouched here.
            TextButton(
                onClick = {
                    apiClient.discardLocalSession()
                    sessionRestoreFailed.value = false
                    hasBiometricCredentials.value = false
                },
            ) {
                Text(if (effectiveUiLanguage == "en-US") "Logout" else "Cerrar sesión")
            }
        }
    }
}
