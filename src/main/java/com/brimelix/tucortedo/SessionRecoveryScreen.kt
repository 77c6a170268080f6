/*
 * Shown when the saved session could not be restored at launch. The message says why; an expired
 * session can only be left (its local state is dropped at once), while a server out of reach can
 * also be retried. The other way out drops the saved session and goes to the login screen.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun SessionRecoveryScreen(
    message: String,
    retryLabel: String,
    clearSessionLabel: String,
    errorLabel: String,
    sessionExpiredLabel: String,
    accountLabel: String,
    onRetry: () -> Unit,
    onClearSession: () -> Unit,
    onResetSessionState: () -> Unit,
) {
    val expired = message == sessionExpiredLabel
    if (expired) {
        LaunchedEffect(Unit) { onResetSessionState() }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(accountLabel, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
        Text(message.ifBlank { errorLabel }, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        if (!expired) {
            Button(onClick = onRetry, modifier = Modifier.fillMaxWidth()) {
                Text(retryLabel)
            }
        }
        OutlinedButton(onClick = onClearSession, modifier = Modifier.fillMaxWidth()) {
            Text(clearSessionLabel)
        }
    }
}
