/*
 * Phone verification on the security screen. Where the server offers it (nativePhoneOptions), the
 * user first confirms the account through Firebase (password, Google or Apple) and the server
 * checks that ID token (nativePhoneIdentity); then, with consent, the server reserves the number
 * (nativePhoneBegin), Firebase sends the SMS, and the six-digit code signs in to Firebase, whose
 * phone ID token the server checks (nativePhoneConfirm). Otherwise the server sends the SMS itself
 * (securitySendPhoneCode / securityVerifyPhoneCode). The steps keep their state in
 * PhoneVerificationFlow; a step whose generation changed meanwhile (cancel) drops its result.
 */
package com.brimelix.tucortedo

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileSecurityOverview
import com.brimelix.tucortedo.mobile.MobileUser
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// How long a confirmed account may ask for the SMS before confirming again.
private const val IDENTITY_CONFIRMED_MS = 10 * 60 * 1000L
/**
 * matches() needs the whole string to be exactly six ASCII digits, so "123456" passes while
 * "12345" or "1234567" fail; it only gates a typed code, never an automatic credential.
 */
private val SIX_DIGITS = Regex("[0-9]{6}")

/**
 * The when below is checked top to bottom and the first true case wins: verified, options still
 * loading, no native options (server SMS), native disabled, native unavailable, identity not yet
 * confirmed, SMS not yet requested, and finally code entry.
 */
@Composable
internal fun PhoneVerificationSection(
    apiClient: MobileApiClient,
    user: MobileUser,
    overview: MobileSecurityOverview,
    phoneFlow: PhoneVerificationFlow,
    t: (String) -> String,
    onMessage: (String) -> Unit,
    onChanged: (userChanged: Boolean) -> Unit,
) {
    // Null when the context is not an Activity; then the Google and Apple buttons are hidden and
    // no activity is passed to Firebase's phone options.
    val activity = LocalContext.current as? Activity
    val scope = rememberCoroutineScope()
    // A separate flag is needed because null options already mean "use the server SMS path";
    // without it that path would show before the first request returns.
    var optionsLoaded by remember { mutableStateOf(false) }
    var options by remember { mutableStateOf<MobileApiClient.NativePhoneOptions?>(null) }
    var password by remember { mutableStateOf("") }
    var consent by remember { mutableStateOf(false) }
    // Reloads whenever the number or its verified state changes; a failed request (ok false)
    // leaves options null, which selects the server-sent SMS path.
    LaunchedEffect(overview.phone, overview.phoneVerified) {
        val result = apiClient.nativePhoneOptions()
        options = result.data?.takeIf { result.ok }
        optionsLoaded = true
    }
    // Busy lives in the shared flow, so a step started from one branch also disables the buttons
    // of whatever branch shows next.
    val busy = phoneFlow.busy.value

    // A verified number ends the flow: Firebase is signed out and the overview and user reload.
    val finish: (String) -> Unit = { message ->
        phoneFlow.cancel()
        onMessage(message)
        onChanged(true)
    }

    SecuritySection(t("Verificación de teléfono"), t("Confirma tu número con código OTP")) {
        Text("${t("Teléfono actual:")} ${overview.phone.ifBlank { t("No definido") }}")
        val native = options
        when {
            overview.phoneVerified -> Text(t("Teléfono verificado."), color = MaterialTheme.colorScheme.primary)
            // Nothing is drawn until the first options request has finished.
            !optionsLoaded -> Unit
            native == null -> {
                // The server sends the SMS; in its test mode the overview shows the code.
                if (!phoneFlow.sent.value) {
                    // This server path has no generation check, so its result is always applied,
                    // even after a cancel.
                    Button(onClick = {
                        scope.launch {
                            phoneFlow.busy.value = true
                            val result = apiClient.securitySendPhoneCode()
                            phoneFlow.busy.value = false
                            // Uses the server message only when the call succeeded and it is not
                            // blank, otherwise the error text, otherwise the fixed fallback.
                            onMessage(result.data?.message?.takeIf { result.ok && it.isNotBlank() } ?: result.error ?: "No fue posible enviar el código.")
                            if (result.ok) {
                                phoneFlow.sent.value = true
                                // False reports a change that leaves the user as is.
                                onChanged(false)
                            }
                        }
                    }, enabled = !busy) { Text(t("Enviar código")) }
                } else {
                    // The preview appears only when test mode is on and the overview carries a
                    // non-blank code.
                    if (overview.phoneTestModeEnabled && overview.phoneTestCodePreview.isNotBlank()) {
                        Text(overview.phoneTestCodePreview, style = MaterialTheme.typography.titleMedium)
                    }
                    PhoneCodeField(phoneFlow, t("Código de verificación"))
                    Button(onClick = {
                        scope.launch {
                            phoneFlow.busy.value = true
                            // The code goes to the server as typed; PhoneCodeField limits it to
                            // six digits, but its length is not checked here.
                            val result = apiClient.securityVerifyPhoneCode(phoneFlow.code.value)
                            phoneFlow.busy.value = false
                            if (result.ok) {
                                finish(result.data?.message?.takeIf { it.isNotBlank() } ?: "Teléfono verificado.")
                            } else {
                                onMessage(result.error ?: "No fue posible verificar el código.")
                            }
                        }
                    }, enabled = !busy) { Text(t("Verificar teléfono")) }
                }
            }
            // Enabled is checked before available, so a disabled service shows the "not enabled"
            // text even if it is also unavailable.
            !native.enabled -> Text(t("La verificación SMS aún no está habilitada."))
            !native.available -> Text(t("Verificación SMS temporalmente no disponible."))
            // The identity step shows again once the confirmation window has passed, but only
            // while no SMS has been sent. Example: confirmed at time T gives confirmedUntil
            // T+600000, so at T+599999 the consent step shows instead.
            !phoneFlow.sent.value && phoneFlow.confirmedUntil.value < System.currentTimeMillis() -> {
                Text(t("Verifica tu número con un SMS real. Primero confirma tu cuenta."))
                // Password sign-in is offered only when the server lists "password"; it signs in
                // with the account's email and the typed password.
                if ("password" in native.providers) {
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text(t("Contraseña de TuCorteDO (solo para cuentas con contraseña)")) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(
                        onClick = { scope.launch { confirmPhoneIdentity(phoneFlow, apiClient) { it.signInWithEmailAndPassword(user.email, password) } } },
                        enabled = !busy && password.isNotBlank(),
                    ) { Text(t("Confirmar con correo y contraseña")) }
                }
                // Buttons keep the list order, Google then Apple, and only providers the server
                // lists are shown.
                if (activity != null) {
                    listOf("google.com" to "Continuar con Google", "apple.com" to "Continuar con Apple")
                        .filter { it.first in native.providers }
                        .forEach { (providerId, label) ->
                            OutlinedButton(
                                onClick = {
                                    scope.launch {
                                        confirmPhoneIdentity(phoneFlow, apiClient) {
                                            it.startActivityForSignInWithProvider(activity, OAuthProvider.newBuilder(providerId).build())
                                        }
                                    }
                                },
                                enabled = !busy,
                            ) { Text(t(label)) }
                        }
                }
            }
            !phoneFlow.sent.value -> {
                Text(t("Google procesa el número para enviar el SMS y prevenir abusos."), style = MaterialTheme.typography.bodySmall)
                // The whole row toggles consent, and the checkbox has no handler of its own, so a
                // tap anywhere on the row is handled once.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth().toggleable(value = consent, role = Role.Checkbox, onValueChange = { consent = it }),
                ) {
                    Checkbox(checked = consent, onCheckedChange = null)
                    Text(t("Acepto solicitar el SMS de verificación."))
                }
                // The button does not depend on consent; beginPhoneVerification checks it and sets
                // a status message instead.
                Button(
                    onClick = { scope.launch { beginPhoneVerification(phoneFlow, apiClient, activity, consent) } },
                    enabled = !busy,
                ) { Text(t("Enviar SMS")) }
            }
            else -> {
                PhoneCodeField(phoneFlow, t("Código SMS de seis dígitos"))
                Button(
                    onClick = {
                        scope.launch {
                            // finish runs only when the server accepted the phone token; on false,
                            // confirmPhoneCode has already set the status.
                            if (confirmPhoneCode(phoneFlow, apiClient)) finish("Teléfono verificado correctamente.")
                        }
                    },
                    enabled = !busy,
                ) { Text(t("Verificar teléfono")) }
            }
        }
        // Status is set by the step functions and shown under whichever branch is active,
        // translated through t.
        val status = phoneFlow.status.value
        if (status.isNotBlank()) Text(t(status), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun PhoneCodeField(phoneFlow: PhoneVerificationFlow, label: String) {
    // Non-digits are dropped before the cut to six, so pasting "123 4567" keeps "123456".
    OutlinedTextField(
        value = phoneFlow.code.value,
        onValueChange = { phoneFlow.code.value = it.filter(Char::isDigit).take(6) },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(),
    )
}

// Step 2-3: a Firebase sign-in as the same account, whose ID token the server must accept.
private suspend fun confirmPhoneIdentity(
    flow: PhoneVerificationFlow,
    apiClient: MobileApiClient,
    signIn: (FirebaseAuth) -> Task<AuthResult>,
) {
    // Captured before any await; if cancel bumps the generation meanwhile, the result is dropped
    // below.
    val generation = flow.generation.value
    // The FirebaseAuth instance is created here and kept on the flow; beginPhoneVerification and
    // confirmPhoneCode return early without it, so this step must come first.
    val auth = flow.auth ?: FirebaseAuth.getInstance().also { flow.auth = it }
    flow.busy.value = true
    flow.status.value = ""
    // getIdToken(true) forces a fresh token; any failure in sign-in or the token fetch becomes
    // null through attempt.
    val token = attempt { signIn(auth).await().user?.getIdToken(true)?.await()?.token }
    // The server is asked only for a non-blank token, and only a result equal to true counts; a
    // thrown error counts as not confirmed.
    val confirmed = !token.isNullOrBlank() && attempt { apiClient.nativePhoneIdentity(token) } == true
    // A dropped result leaves busy and status untouched.
    if (generation != flow.generation.value) return
    flow.busy.value = false
    if (confirmed) {
        // Opens a ten-minute window: confirmed at T, the consent step stays reachable until
        // T+600000 ms.
        flow.confirmedUntil.value = System.currentTimeMillis() + IDENTITY_CONFIRMED_MS
        flow.status.value = "Cuenta confirmada. Completa la comprobación y solicita el SMS."
    } else {
        // After sign-out auth.currentUser is null, so a later begin gets no token and fails
        // without calling the server.
        auth.signOut()
        flow.status.value = "No se pudo confirmar tu identidad."
    }
}

// Steps 4-5: the server reserves the account's number, then Firebase sends the SMS to it.
private suspend fun beginPhoneVerification(
    flow: PhoneVerificationFlow,
    apiClient: MobileApiClient,
    activity: Activity?,
    consent: Boolean,
) {
    val auth = flow.auth
    // Both consent and the FirebaseAuth from the identity step are required.
    if (!consent || auth == null) {
        flow.status.value = "Confirma tu cuenta y acepta el envío."
        return
    }
    // Blocks locally until the server-given retry time, before any token or server call.
    if (System.currentTimeMillis() < flow.cooldownUntil.value) {
        flow.status.value = "Límite de solicitudes alcanzado. Intenta más tarde."
        return
    }
    val generation = flow.generation.value
    flow.busy.value = true
    flow.status.value = ""
    // getIdToken(false) may reuse the cached token that the identity step just refreshed.
    val token = attempt { auth.currentUser?.getIdToken(false)?.await()?.token }
    val reservation = if (token.isNullOrBlank()) null else apiClient.nativePhoneBegin(token)
    if (generation != flow.generation.value) return
    val data = reservation?.data
    // The cooldown is set whenever data comes back, even on failure; retryAfter is in seconds, so
    // 30 gives now+30000 ms.
    if (data != null) flow.cooldownUntil.value = System.currentTimeMillis() + data.retryAfter * 1000L
    if (reservation?.ok != true || data == null) {
        flow.busy.value = false
        // Only the server reason RATE_LIMITED gets the rate-limit text; every other failure shares
        // one message.
        flow.status.value = if (data?.reason == "RATE_LIMITED") {
            "Límite de solicitudes alcanzado. Intenta más tarde."
        } else {
            "No se pudo confirmar la cuenta o completar la solicitud."
        }
        return
    }
    // The SMS goes to the number the server reserved, not to anything typed on this screen.
    flow.phone.value = data.phone
    // expiresIn is in seconds: 300 lets the code be used for five minutes, as checked in
    // confirmPhoneCode.
    flow.codeExpires.value = System.currentTimeMillis() + data.expiresIn * 1000L
    // Each callback compares against the generation captured before the server call, so callbacks
    // from a cancelled attempt change nothing.
    val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        // Busy is cleared here, not after verifyPhoneNumber returns, because sending is
        // asynchronous; the verificationId is needed later by getCredential.
        override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
            if (generation != flow.generation.value) return
            flow.verificationId.value = verificationId
            flow.sent.value = true
            flow.busy.value = false
            flow.status.value = "Código SMS solicitado."
        }

        // This sets neither sent nor busy; confirmPhoneCode then uses this credential in place of
        // the typed code.
        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            // Firebase read the SMS itself; the code still goes through the same confirmation.
            if (generation == flow.generation.value) flow.automatic.value = credential
        }

        override fun onVerificationFailed(exception: FirebaseException) {
            if (generation != flow.generation.value) return
            flow.busy.value = false
            flow.status.value = "Firebase no pudo enviar el SMS. Comprueba la configuración y vuelve a intentar."
        }
    }
    // The catch covers only errors thrown while building or starting the request; a later send
    // failure arrives through onVerificationFailed.
    try {
        val options = PhoneAuthOptions.newBuilder(auth)
            .setPhoneNumber(data.phone)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setCallbacks(callbacks)
        if (activity != null) options.setActivity(activity)
        PhoneAuthProvider.verifyPhoneNumber(options.build())
    } catch (error: Exception) {
        flow.busy.value = false
        flow.status.value = "No se pudo iniciar la verificación segura."
    }
}

// Steps 6-7: the code signs in to Firebase, whose phone ID token the server checks.
private suspend fun confirmPhoneCode(flow: PhoneVerificationFlow, apiClient: MobileApiClient): Boolean {
    // Without the FirebaseAuth from the identity step it returns false without a status.
    val auth = flow.auth ?: return false
    val credential = flow.automatic.value
    // An automatic credential skips the digit check.
    if (credential == null && !SIX_DIGITS.matches(flow.code.value)) {
        flow.status.value = "Introduce los seis dígitos del SMS."
        return false
    }
    // Expiry applies to automatic credentials too; clearing sent sends the screen back to the
    // consent step, or to the identity step once confirmedUntil has passed.
    if (System.currentTimeMillis() > flow.codeExpires.value) {
        flow.sent.value = false
        flow.code.value = ""
        flow.status.value = "Solicita un código nuevo."
        return false
    }
    val generation = flow.generation.value
    flow.busy.value = true
    flow.status.value = ""
    val token = attempt {
        // The automatic credential wins over the typed code when both exist.
        val signIn = credential ?: PhoneAuthProvider.getCredential(flow.verificationId.value, flow.code.value)
        auth.signInWithCredential(signIn).await().user?.getIdToken(true)?.await()?.token
    }
    val result = if (token.isNullOrBlank()) null else apiClient.nativePhoneConfirm(token)
    if (generation != flow.generation.value) return false
    flow.busy.value = false
    if (result?.ok != true) {
        // Clearing the automatic credential makes the next try use the typed code.
        flow.automatic.value = null
        flow.status.value = "Código incorrecto, vencido o teléfono vinculado a otra cuenta."
        return false
    }
    // verified is set only after the server accepted the phone token; the caller then runs finish.
    flow.verified.value = true
    return true
}

// A failed step gives null; cancelling the coroutine still cancels it.
private suspend fun <T> attempt(block: suspend () -> T): T? = try {
    block()
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    null
}

/**
 * Runnable::run runs the listener on whichever thread completes the task, and the coroutine
 * resumes with its result or its exception.
 */
private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
    addOnCompleteListener(Runnable::run) { task ->
        val error = task.exception
        if (error == null) continuation.resume(task.result) else continuation.resumeWithException(error)
    }
}
