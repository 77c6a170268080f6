/*
 * The "security" screen of the home: the account's security overview (phone, e-mail, active
 * sessions with the current one, recent activity), password change, e-mail change with a code,
 * phone verification (SecurityPhoneVerification.kt), biometric login, keeping this device linked,
 * closing sessions and signing out. Its texts are Spanish and read through AccountSecurityCopy in
 * the UI language; results go to the caller's snackbar through onMessage, still in Spanish, since
 * the caller translates them. Each change reloads the overview.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.brimelix.tucortedo.mobile.MobileActionResult
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileApiResult
import com.brimelix.tucortedo.mobile.MobileSecurityOverview
import com.brimelix.tucortedo.mobile.MobileUser
import kotlinx.coroutines.launch

/**
 * Composes the security tab from remembered state, which holds the overview, the form fields and
 * the expand flags. Each server action goes through runAction, so one runs at a time under busy,
 * and each success bumps reloadTick to restart the overview load. The biometric switch uses its
 * own biometricBusy flag, so configuring biometrics neither blocks nor is blocked by the server
 * actions.
 */
@Composable
internal fun SecurityTab(
    user: MobileUser,
    apiClient: MobileApiClient,
    keepDeviceLinked: Boolean,
    biometricAvailable: Boolean,
    biometricEnabled: Boolean,
    biometricHasStoredCredentials: Boolean,
    biometricUnavailableReason: String?,
    onBiometricEnabledChange: (Boolean) -> Unit,
    onConfigureBiometricNow: suspend (String) -> String?,
    onKeepDeviceLinkedChange: (Boolean) -> Unit,
    onMessage: (String) -> Unit,
    onUserUpdated: (MobileUser) -> Unit,
    onLogout: () -> Unit,
) {
    // The language is normalized once per composition, so every t lookup below uses the same code.
    val language = normalizeLanguageCode(LocalUiLanguage.current)
    // When AccountSecurityCopy has no entry, the Spanish text itself is shown, so an untranslated
    // string still reads instead of vanishing.
    val t: (String) -> String = { text -> AccountSecurityCopy.lookup(text, language) ?: text }
    val scope = rememberCoroutineScope()
    // Stays null until the first load succeeds; sections that read it then show nothing, or show
    // their empty-list text.
    var overview by remember { mutableStateOf<MobileSecurityOverview?>(null) }
    // An empty string means no error; a failed reload sets it while the previous overview stays on
    // screen.
    var overviewError by remember { mutableStateOf("") }
    // Its value matters only as a key of the loading effect below; incrementing it cancels any
    // load in flight and starts a new one.
    var reloadTick by remember { mutableIntStateOf(0) }
    // Guards runAction and disables every button tied to a server action while a call is running.
    var busy by remember { mutableStateOf(false) }
    var biometricBusy by remember { mutableStateOf(false) }
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var newEmail by remember { mutableStateOf("") }
    var emailCode by remember { mutableStateOf("") }
    // Reveals the code field once a code was sent in this composition; the server's pending-change
    // flag can also reveal it.
    var emailCodeSent by remember { mutableStateOf(false) }
    // Both lists start collapsed to one row, and once expanded they stay expanded for this
    // composition.
    var showAllSessions by remember { mutableStateOf(false) }
    var showAllActivity by remember { mutableStateOf(false) }

    // Leaving the tab ends the phone flow, except when the root's flow is kept across the lock
    // (MobileAppRootLifecycleObserver sets retainForLock as the app stops mid-flow); without a root
    // flow the tab keeps its own.
    val rootPhoneFlow = LocalPhoneVerificationFlow.current
    // The root's flow wins when it is provided; otherwise a flow remembered in this composition is
    // used.
    val phoneFlow = rootPhoneFlow ?: remember { PhoneVerificationFlow() }
    DisposableEffect(phoneFlow) {
        // With a local flow, the effect's disposal is left to PhoneFlowDisposer and none of the
        // root handling below applies.
        if (rootPhoneFlow == null) return@DisposableEffect PhoneFlowDisposer(phoneFlow)
        // Clearing the flag on entry means only a stop that happens while this tab is shown can
        // keep the flow past the tab's disposal.
        phoneFlow.retainForLock = false
        // Cancels the root flow on leaving unless retainForLock was set meanwhile.
        onDispose { if (!phoneFlow.retainForLock) phoneFlow.cancel() }
    }

    // Keyed on the user id as well, so switching accounts discards the old overview request and
    // loads the new account's overview.
    LaunchedEffect(user.id, reloadTick) {
        val result = apiClient.securityOverview()
        // A result that is ok but has no data still counts as a failure.
        if (result.ok && result.data != null) {
            overview = result.data
            overviewError = ""
        } else {
            // The fallback is Spanish; it is translated when shown, through t.
            overviewError = result.error ?: "No fue posible cargar el resumen de seguridad."
        }
    }

    // Reloads the overview and, when the account itself changed, the user.
    val refresh: suspend (Boolean) -> Unit = { userChanged ->
        reloadTick++
        if (userChanged) apiClient.me().data?.let(onUserUpdated)
    }

    // Runs one server action at a time; its message (or the given texts) goes to the snackbar.
    fun runAction(
        success: String,
        failure: String,
        call: suspend () -> MobileApiResult<MobileActionResult>,
        onSuccess: suspend () -> Unit = {},
    ) {
        // Taps while a call runs are dropped. busy is set before launching, so two taps in the
        // same frame cannot start two calls.
        if (busy) return
        busy = true
        scope.launch {
            // The finally clears busy even when call() throws; the exception then leaves the
            // coroutine and no message is shown.
            val result = try {
                call()
            } finally {
                busy = false
            }
            if (result.ok) {
                // A blank server message falls back to the given text. For example, data.message
                // "" on a password change shows "Contraseña actualizada.". The text goes to
                // onMessage untranslated.
                onMessage(result.data?.message?.takeIf { it.isNotBlank() } ?: success)
                // onSuccess runs first, so form fields are cleared before the overview reload is
                // requested.
                onSuccess()
                refresh(false)
            } else {
                onMessage(result.error ?: failure)
            }
        }
    }

    // Every section sits in one vertically scrolling column, so the tab scrolls as a whole.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(t("Centro de seguridad"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(t("Protege acceso, verifica contacto y controla sesiones activas."), style = MaterialTheme.typography.bodyMedium)
        if (overviewError.isNotBlank()) {
            // Server error texts also pass through t, so a known Spanish message is shown
            // translated.
            Text(t(overviewError), color = MaterialTheme.colorScheme.error)
        }

        // A local copy lets the sections below read a stable, smart-cast snapshot of the overview.
        val current = overview
        SecuritySection(t("Configuración y seguridad"), t("Revisa rápidamente el estado de acceso y aplica cambios críticos.")) {
            if (current != null) {
                val phoneState = if (current.phoneVerified) t("Verificado") else t("No verificado")
                // A blank phone shows as "No definido", followed by the verification state.
                Text("${t("Teléfono actual:")} ${current.phone.ifBlank { t("No definido") }} · $phoneState")
                if (current.phoneVerified && current.phoneVerifiedAt.isNotBlank()) {
                    Text("${t("Verificado el")} ${current.phoneVerifiedAt}", style = MaterialTheme.typography.bodySmall)
                }
                if (!current.phoneVerified) {
                    Text(t("Debes verificar el teléfono antes de crear tu primera cita."), style = MaterialTheme.typography.bodySmall)
                }
                // The e-mail comes from user, not from the overview, so it changes only when
                // onUserUpdated delivers a new user.
                Text("${t("Correo actual:")} ${user.email}")
                if (current.hasPendingEmailChange) {
                    Text("${t("Pendiente de confirmar:")} ${current.pendingEmail}")
                    if (current.pendingEmailExpiresAt.isNotBlank()) {
                        Text("${t("Expira:")} ${current.pendingEmailExpiresAt}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        SecuritySection(t("Cambiar contraseña"), t("Actualiza el acceso principal de tu cuenta")) {
            SecurityPasswordField(currentPassword, { currentPassword = it }, t("Contraseña actual"))
            SecurityPasswordField(newPassword, { newPassword = it }, t("Nueva contraseña"))
            SecurityPasswordField(confirmPassword, { confirmPassword = it }, t("Confirmar nueva contraseña"))
            // The three passwords go to the server as typed; the fields are cleared only on
            // success, so after a failure the user can correct them.
            Button(
                onClick = {
                    runAction(
                        "Contraseña actualizada.",
                        "No fue posible actualizar la contraseña.",
                        { apiClient.securityChangePassword(currentPassword, newPassword, confirmPassword) },
                    ) {
                        currentPassword = ""
                        newPassword = ""
                        confirmPassword = ""
                    }
                },
                enabled = !busy,
            ) { Text(t("Actualizar contraseña")) }
        }

        SecuritySection(t("Cambiar email"), t("Verificación por código antes de aplicar cambios")) {
            Text(t("Escribe un nuevo correo y confirma con el código recibido."), style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                value = newEmail,
                onValueChange = { newEmail = it },
                label = { Text(t("Nuevo correo")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedButton(
                onClick = {
                    runAction("Código enviado.", "No fue posible enviar el código.", { apiClient.securitySendEmailCode(newEmail) }) {
                        emailCodeSent = true
                    }
                },
                enabled = !busy && newEmail.isNotBlank(),
            ) { Text(t("Enviar código")) }
            // The code field also shows when the server reports a pending change, so a change
            // started in an earlier session can be finished.
            if (emailCodeSent || current?.hasPendingEmailChange == true) {
                OutlinedTextField(
                    value = emailCode,
                    onValueChange = { emailCode = it.trim() },
                    label = { Text(t("Código de verificación")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(
                    onClick = {
                        runAction("Email actualizado.", "No fue posible verificar el código.", { apiClient.securityVerifyEmailCode(emailCode) }) {
                            newEmail = ""
                            emailCode = ""
                            emailCodeSent = false
                            // The e-mail is part of the account, so the user is reloaded as well
                            // as the overview.
                            refresh(true)
                        }
                    },
                    enabled = !busy && emailCode.isNotBlank(),
                ) { Text(t("Verificar y actualizar email")) }
                Text(t("El correo solo cambia cuando verificas el código del nuevo email."), style = MaterialTheme.typography.bodySmall)
            }
        }

        // The phone section needs the overview; its changes start a refresh in this tab's scope,
        // reloading the user when asked.
        if (current != null) {
            PhoneVerificationSection(
                apiClient = apiClient,
                user = user,
                overview = current,
                phoneFlow = phoneFlow,
                t = t,
                onMessage = onMessage,
                onChanged = { userChanged -> scope.launch { refresh(userChanged) } },
            )
        }

        // The subtitle shows the unavailability reason only when biometrics are unavailable and a
        // non-blank reason exists; otherwise it shows the generic text.
        SecuritySwitchCard(
            title = t("Autenticación biométrica"),
            subtitle = if (biometricAvailable || biometricUnavailableReason.isNullOrBlank()) {
                t("Protege el inicio de sesión con biometría")
            } else {
                t(biometricUnavailableReason)
            },
            checked = biometricEnabled,
            enabled = biometricAvailable && !biometricBusy,
        ) { enabled ->
            when {
                // Turning the switch off, or on when stored credentials exist, is only reported to
                // the caller; setup runs only when turning on without stored credentials.
                !enabled -> onBiometricEnabledChange(false)
                biometricHasStoredCredentials -> onBiometricEnabledChange(true)
                else -> {
                    // The device confirms its owner and the server the same account.
                    biometricBusy = true
                    scope.launch {
                        // A null or blank result means success and shows nothing; biometricBusy is
                        // cleared even if the call throws.
                        val error = try {
                            onConfigureBiometricNow("")
                        } finally {
                            biometricBusy = false
                        }
                        if (!error.isNullOrBlank()) onMessage(error)
                    }
                }
            }
        }

        // Always enabled, with the change passed straight to the caller, so it does not wait on
        // busy.
        SecuritySwitchCard(
            title = t("Mantener sesión abierta"),
            subtitle = if (keepDeviceLinked) t("Sesión persistente indefinida activa") else t("Sesión persistente desactivada"),
            checked = keepDeviceLinked,
            enabled = true,
            onChange = onKeepDeviceLinkedChange,
        )

        SecuritySection(t("Sesiones activas y dispositivos"), t("Revisa y cierra dispositivos conectados")) {
            // Sorted newest first by lastSeenAt, so the single row shown while collapsed is the
            // latest session.
            val sessions = current?.activeSessions.orEmpty().sortedByDescending { it.lastSeenAt }
            if (sessions.isEmpty()) Text(t("No hay sesiones activas registradas."))
            // For example, with 3 sessions, 1 row shows until the list is expanded, and then all 3
            // show.
            sessions.take(if (showAllSessions) sessions.size else 1).forEach { session ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(session.userAgent.ifBlank { t("Dispositivo no identificado") }, fontWeight = FontWeight.SemiBold)
                        Text("${session.ipAddress} · ${t("Última actividad")}: ${session.lastSeenAt}", style = MaterialTheme.typography.bodySmall)
                    }
                    // The session in use gets a label instead of a close button; this device is
                    // left only through onLogout.
                    if (session.isCurrent) {
                        Text(t("En uso"), color = MaterialTheme.colorScheme.primary)
                    } else {
                        TextButton(
                            onClick = {
                                runAction("Sesión cerrada.", "No fue posible cerrar la sesión.", { apiClient.securityRevokeSession(session.id) })
                            },
                            enabled = !busy,
                        ) { Text(t("Cerrar")) }
                    }
                }
            }
            // The hint and the expand button appear only while rows are still hidden.
            if (sessions.size > 1 && !showAllSessions) {
                Text(t("Mostrando la última sesión registrada. Puedes desplegar para ver más."), style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { showAllSessions = true }) { Text(t("Ver sesiones adicionales")) }
            }
            OutlinedButton(
                onClick = {
                    runAction("Sesiones cerradas.", "No fue posible cerrar otras sesiones.", { apiClient.securityRevokeOtherSessions() })
                },
                enabled = !busy,
            ) { Text(t("Cerrar otras sesiones")) }
            // Not routed through runAction, so signing out works even while another action is
            // busy.
            Button(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text(t("Cerrar sesión en este dispositivo")) }
        }

        SecuritySection(t("Actividad reciente"), t("Historial de eventos de seguridad")) {
            // Activity keeps the server's order without sorting, so the collapsed view shows
            // whichever entry comes first.
            val activity = current?.recentActivity.orEmpty()
            if (activity.isEmpty()) Text(t("Todavía no hay actividad registrada."))
            activity.take(if (showAllActivity) activity.size else 1).forEach { entry ->
                Column {
                    // An entry with a blank description shows its event type instead.
                    Text(entry.description.ifBlank { entry.eventType }, fontWeight = FontWeight.SemiBold)
                    Text("${entry.createdAt} · ${entry.ipAddress}", style = MaterialTheme.typography.bodySmall)
                }
            }
            // Same collapse rule as the sessions: the expand button shows only when more than one
            // entry exists.
            if (activity.size > 1 && !showAllActivity) {
                Text(t("Mostrando la última actividad registrada. Puedes desplegar para ver más."), style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { showAllActivity = true }) { Text(t("Ver actividades adicionales")) }
            }
        }
    }
}

/**
 * Wraps a titled group in a full-width card; the content lambda runs inside the card's column, so
 * its children share the 8 dp spacing.
 */
@Composable
internal fun SecuritySection(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = appSectionCardContainerColor()),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // A blank subtitle is skipped instead of leaving an empty line.
            if (subtitle.isNotBlank()) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            content()
        }
    }
}

/**
 * A full-width, single-line field that masks the input and asks for the password keyboard; the
 * caller owns the value.
 */
@Composable
private fun SecurityPasswordField(value: String, onValueChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
}

// The whole row toggles, so the title stands for the switch.
@Composable
private fun SecuritySwitchCard(title: String, subtitle: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // A full-width card whose row holds the title and subtitle on the left and a switch on the
    // right.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = appSectionCardContainerColor()),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
                .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onChange)
                .padding(16.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // With a null onCheckedChange the switch does not handle touches itself, so a tap on
            // it reaches the row only once and is not handled twice.
            Switch(checked = checked, onCheckedChange = null, enabled = enabled, colors = appSwitchColors())
        }
    }
}
