/*
 * Builds the body of the login card as a stateless Compose column. It shows a branded header,
 * optional third-party provider buttons with Google browser controls, email and password fields,
 * an error banner, the main submit button, an optional biometric button and a create-account link.
 * All state belongs to the caller: the text fields and the password toggle write straight into the
 * MutableState holders passed in, and every action goes out through a callback. The caller also
 * decides enablement through flags such as controlsEnabled, canSubmitLogin and
 * biometricButtonEnabled. Loading flags only swap button content for progress text or spinners.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * As a ColumnScope extension it must be called inside a Column, where it emits a 3dp accent stripe
 * and then its own padded column. Enablement and loading are separate parameters: isLoading,
 * isProviderLoading and isBiometricLoading change only what a button shows. The caller must also
 * clear canSubmitLogin, controlsEnabled or biometricButtonEnabled if taps should stop while work
 * is running.
 */
@Composable
internal fun ColumnScope.LoginCardContent(
    providers: List<AuthProviderConfig>,
    email: MutableState<String>,
    controlsEnabled: Boolean,
    submitLogin: () -> Unit,
    password: MutableState<String>,
    errorMessage: String?,
    canSubmitLogin: Boolean,
    biometricAvailable: Boolean,
    biometricEnabled: Boolean,
    biometricHasCredentials: Boolean,
    onBiometricLogin: () -> Unit,
    biometricButtonEnabled: Boolean,
    biometricHint: String?,
    onCancelGoogleBrowser: (() -> Unit)?,
    onGoogleBrowserLogin: (() -> Unit)?,
    providerLoginAvailable: Boolean,
    googleBrowserSupported: Boolean,
    isProviderLoading: Boolean,
    activeProviderKey: String?,
    onProviderLogin: (String) -> Unit,
    showPassword: MutableState<Boolean>,
    onRecoverPassword: () -> Unit,
    isLoading: Boolean,
    isBiometricLoading: Boolean,
    onCreateAccount: () -> Unit
) {
    // accent stripe at top
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(3.dp)
            .background(MaterialTheme.colorScheme.primary)
    )
    // The 20dp padding applies to everything except the stripe, so the stripe spans the card's
    // full width while the content is inset.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Luminance runs from 0 to 1, so a black background (0.0) selects the dark icon and a
            // white one (1.0) selects the regular icon; the cut-off is 0.5.
            val isDarkBackground = MaterialTheme.colorScheme.background.luminance() < 0.5f
            Image(
                painter = painterResource(
                    if (isDarkBackground) {
                        R.drawable.tucortedo_icon_dark
                    } else {
                        R.drawable.tucortedo_icon
                    }
                ),
                contentDescription = "TuCorteDO",
                modifier = Modifier.size(124.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = "Bienvenido",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )
            Text(
                text = "Ingresa para continuar.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // With an empty provider list, both the provider section and the "o con email" divider are
        // skipped, so the card goes straight from the header to the email field.
        if (providers.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Buttons appear in list order. Each one is enabled when controlsEnabled is true
                // and either native provider login is available or the key is "google" with the
                // browser flow supported. For example, if providerLoginAvailable is false and
                // googleBrowserSupported is true, only the Google button is enabled.
                providers.forEach { provider ->
                    val canSubmitProvider =
                        controlsEnabled &&
                            (
                                providerLoginAvailable ||
                                    (provider.backendKey == "google" && googleBrowserSupported)
                                )
                    // Only the keys "google" and "apple" have icons; any other key falls through
                    // to the text-only branch of the button content.
                    val providerIcon: Int? = when (provider.backendKey) {
                        "google" -> R.drawable.ic_google
                        "apple" -> R.drawable.ic_apple
                        else -> null
                    }

                    // Google and Apple get fixed colours that ignore the theme, while any other
                    // key follows the theme's primaryContainer pair with a faint outline.
                    val btnStyle = when (provider.backendKey) {
                        // Web-style: light button, gray border, dark text
                        "google" -> ProviderButtonStyle(
                            containerColor = Color(0xFFF1F3F4),
                            contentColor = Color(0xFF1F1F1F),
                            borderColor = Color(0xFFD3D9E3),
                            iconTint = Color.Unspecified
                        )
                        "apple" -> ProviderButtonStyle(
                            containerColor = Color(0xFF111111),
                            contentColor = Color.White,
                            borderColor = null,
                            iconTint = Color.White
                        )
                        else -> ProviderButtonStyle(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                            borderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
                            iconTint = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    }

                    // The progress label goes only on the button whose key equals
                    // activeProviderKey. If isProviderLoading is true but the key is null or
                    // matches nothing, every button keeps its normal label.
                    val isLoadingThis = isProviderLoading && activeProviderKey == provider.backendKey
                    // Disabled colours are the same style colours at 60% alpha, so a disabled
                    // brand button keeps its look but fades. A border is drawn only when the style
                    // has a borderColor, which the Apple style leaves null.
                    Button(
                        onClick = { onProviderLogin(provider.backendKey) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        enabled = canSubmitProvider,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = btnStyle.containerColor,
                            contentColor = btnStyle.contentColor,
                            disabledContainerColor = btnStyle.containerColor.copy(alpha = 0.6f),
                            disabledContentColor = btnStyle.contentColor.copy(alpha = 0.6f)
                        ),
                        border = btnStyle.borderColor?.let { border ->
                            BorderStroke(width = 1.dp, color = border)
                        }
                    ) {
                        // Labels insert backendKey exactly as given, so a key of "google" reads
                        // "Continuar con google".
                        if (isLoadingThis) {
                            Text("Iniciando ${provider.backendKey}...")
                        } else if (providerIcon != null) {
                            Icon(
                                painter = painterResource(providerIcon),
                                contentDescription = null,
                                tint = btnStyle.iconTint,
                                modifier = Modifier.size(20.dp)
                            )
                            Spacer(modifier = Modifier.size(10.dp))
                            Text("Continuar con ${provider.backendKey}")
                        } else {
                            Text("Continuar con ${provider.backendKey}")
                        }
                    }
                }
                // The cancel callback takes priority. When it is non-null, the browser hint and
                // cancel button appear and the open-in-browser button is hidden. When both
                // callbacks are null, neither control is shown.
                if (onCancelGoogleBrowser != null) {
                    // The hint follows the current UI language code. Codes other than "es", "fr",
                    // "ht" and "zh" fall back to English.
                    val browserHint = when (LocalUiLanguage.current) {
                        "es" -> "Completa el acceso con Google en el navegador y vuelve a TuCorteDO."
                        "fr" -> "Connectez-vous \u00e0 Google dans le navigateur, puis revenez \u00e0 TuCorteDO."
                        "ht" -> "Konekte ak Google nan navigat\u00e8 a, epi retounen nan TuCorteDO."
                        "zh" -> "\u8bf7\u5728\u6d4f\u89c8\u5668\u4e2d\u5b8c\u6210 Google \u767b\u5f55\uff0c\u7136\u540e\u8fd4\u56de TuCorteDO\u3002"
                        else -> "Finish signing in with Google in the browser, then return to TuCorteDO."
                    }
                    Text(text = browserHint)
                    // The cancel button has no enabled flag, so it stays tappable even while
                    // controlsEnabled disables everything else.
                    TextButton(onClick = onCancelGoogleBrowser) {
                        Text("Cancelar y usar email")
                    }
                } else if (onGoogleBrowserLogin != null) {
                    // Unlike the cancel button, this one follows controlsEnabled.
                    TextButton(
                        onClick = onGoogleBrowserLogin,
                        enabled = controlsEnabled
                    ) {
                        Text("Abrir Google en navegador")
                    }
                }
                // This notice appears only when both flags are false, which is also the case where
                // every provider button is disabled.
                if (!providerLoginAvailable && !googleBrowserSupported) {
                    Text(
                        "Google y Apple no estan disponibles en este dispositivo.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // ── OR divider ─────────────────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both dividers have weight 1f, so they split the width left after the text
                // equally and keep the label centred.
                HorizontalDivider(modifier = Modifier.weight(1f))
                Text(
                    text = "o con email",
                    modifier = Modifier.padding(horizontal = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                HorizontalDivider(modifier = Modifier.weight(1f))
            }
        }

        // Every keystroke goes straight into the caller's email state. ImeAction.Next moves focus
        // onward instead of submitting.
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = controlsEnabled,
            label = { Text("Email o username") },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next
            ),
            singleLine = true
        )
        // The trailing toggle flips showPassword and is disabled while the field is empty. The
        // keyboard Done action calls submitLogin directly, without checking canSubmitLogin, so
        // that callback can run even when the Ingresar button is disabled.
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = controlsEnabled,
            label = { Text("Password") },
            trailingIcon = {
                TextButton(
                    onClick = { showPassword.value = !showPassword.value },
                    enabled = controlsEnabled && password.value.isNotEmpty()
                ) {
                    // The label names the action the toggle will take: "Ocultar" while the text is
                    // visible, "Ver" while it is masked.
                    Text(if (showPassword.value) "Ocultar" else "Ver")
                }
            },
            visualTransformation = if (showPassword.value) {
                VisualTransformation.None
            } else {
                // Masking affects only how the text is drawn; password.value always holds the
                // typed characters.
                PasswordVisualTransformation()
            },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { submitLogin() }),
            singleLine = true
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End
        ) {
            // The Row's End arrangement pushes the recovery link to the right edge.
            TextButton(onClick = onRecoverPassword, enabled = controlsEnabled) {
                Text("Olvidaste tu password?")
            }
        }
        // A message that is null, empty or only whitespace produces no banner, so the caller can
        // clear the error with an empty string.
        if (errorMessage != null && errorMessage.isNotBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.errorContainer,
                shape = RoundedCornerShape(12.dp)
            ) {
                Text(
                    text = errorMessage,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The fixed 48dp height keeps the button the same size when its content switches between
        // the label and the spinner.
        Button(
            onClick = submitLogin,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = canSubmitLogin
        ) {
            // Only the content changes while loading; the enabled state still comes from
            // canSubmitLogin alone.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary
                )
            } else {
                Text("Ingresar")
            }
        }
        // The biometric block appears if any of the three flags is set. The label depends on
        // stored credentials: if biometricAvailable is true and biometricHasCredentials is false,
        // it reads "Activar biometria".
        if (biometricAvailable || biometricEnabled || biometricHasCredentials) {
            OutlinedButton(
                onClick = onBiometricLogin,
                modifier = Modifier.fillMaxWidth(),
                enabled = biometricButtonEnabled
            ) {
                // The spinner uses the primary colour because an outlined button has no filled
                // container for an onPrimary tint to contrast with.
                if (isBiometricLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.primary
                    )
                } else if (biometricHasCredentials) {
                    Text("Entrar con biometria")
                } else {
                    Text("Activar biometria")
                }
            }
            // The hint is drawn only inside the biometric block, so it stays hidden whenever all
            // three biometric flags are false.
            if (biometricHint != null) {
                Text(
                    text = biometricHint,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The sign-up prompt and its button are centred together as one unit, with a 4dp gap
        // between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "No tienes cuenta?",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.size(4.dp))
            // Account creation follows controlsEnabled like the other secondary actions.
            TextButton(onClick = onCreateAccount, enabled = controlsEnabled) {
                Text("Crear una", fontWeight = FontWeight.Bold)
            }
        }
    }
}
