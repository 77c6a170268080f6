/*
 * The legal consent gate: the signed-in user ticks the terms, privacy and cookie policies (each can
 * be read in the browser) and accepts, or signs out. Accepting needs all three boxes and is off
 * while a submission runs.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Keeps the three tick states itself and passes them to onAccept in the order terms, privacy,
 * cookies. The caller owns isAccepting, which locks the checkboxes, the accept button and sign-out
 * while a submission runs, and is expected to clear it once the submission ends.
 */
@Composable
internal fun ComplianceConsentScreen(
    isAccepting: Boolean,
    onAccept: (Boolean, Boolean, Boolean) -> Unit,
    onOpenTerms: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenCookies: () -> Unit,
    onOpenLegalCenter: () -> Unit,
    onLogout: () -> Unit,
    snackbarHostState: SnackbarHostState,
) {
    // rememberSaveable keeps each tick through a configuration change or restored saved state; a
    // fresh entry to the screen starts with every box unticked.
    val terms = rememberSaveable { mutableStateOf(false) }
    val privacy = rememberSaveable { mutableStateOf(false) }
    val cookies = rememberSaveable { mutableStateOf(false) }
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The ticks live only in this screen and are not saved anywhere else until onAccept is
            // called.
            Text("Documentos legales", style = MaterialTheme.typography.headlineSmall)
            Text("Para continuar, revisa y acepta los documentos vigentes de TuCorteDO.")
            ConsentRow("Acepto los Terminos y condiciones", terms, isAccepting, onOpenTerms)
            ConsentRow("Acepto la Politica de privacidad", privacy, isAccepting, onOpenPrivacy)
            ConsentRow("Acepto la Politica de cookies", cookies, isAccepting, onOpenCookies)
            // The legal center link and the "Ver" links stay enabled during a submission, since
            // they only open pages and do not touch the consent state.
            TextButton(onClick = onOpenLegalCenter) { Text("Abrir centro legal") }
            // Enabled needs all three ticks and no running submission, so onAccept is only reached
            // with (true, true, true); for example, with terms and privacy ticked but cookies not,
            // the button stays disabled.
            Button(
                onClick = { onAccept(terms.value, privacy.value, cookies.value) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isAccepting && terms.value && privacy.value && cookies.value,
            ) {
                // While busy, the spinner replaces the label, and the disabled button blocks a
                // second submission.
                if (isAccepting) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text("Aceptar y continuar")
                }
            }
            // Sign-out is disabled during a submission, so the user cannot end the session while
            // the acceptance is still pending.
            TextButton(onClick = onLogout, enabled = !isAccepting, modifier = Modifier.fillMaxWidth()) {
                Text("Cerrar sesion")
            }
        }
    }
}

@Composable
private fun ConsentRow(label: String, checked: MutableState<Boolean>, busy: Boolean, onOpen: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The checkbox writes straight into the state owned by ComplianceConsentScreen, and it is
        // disabled while busy so the values being submitted cannot change mid-request.
        Checkbox(checked = checked.value, onCheckedChange = { checked.value = it }, enabled = !busy)
        Text(label, modifier = Modifier.weight(1f))
        TextButton(onClick = onOpen) { Text("Ver") }
    }
}
