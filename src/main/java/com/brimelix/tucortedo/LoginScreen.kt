/*
 * The guest sign-in screen the root shows while nobody is signed in: a top bar with the guest
 * language menu and theme toggle, the login card and the snackbar. It keeps only what is typed;
 * progress, errors and every action belong to the root. While any sign-in runs, the controls are
 * off, and the "Ingresar" button needs both fields filled.
 */
package com.brimelix.tucortedo

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LoginScreen(
    isLoggingIn: Boolean,
    isBiometricLoginInProgress: Boolean,
    isProviderLoginInProgress: Boolean,
    activeProviderLoginKey: String?,
    loginError: String?,
    canUseBiometric: Boolean,
    biometricEnabled: Boolean,
    hasBiometricCredentials: Boolean,
    providerLoginAvailable: Boolean,
    authProviders: List<AuthProviderConfig>,
    onBiometricLogin: () -> Unit,
    onRegister: () -> Unit,
    onForgotPassword: () -> Unit,
    onProviderLogin: (String) -> Unit,
    onLogin: (String, String) -> Unit,
    snackbarHostState: SnackbarHostState,
    onLanguageChange: (String) -> Unit,
    toggleTheme: () -> Unit,
    googleBrowserLoginEnabled: Boolean,
    onGoogleBrowserLogin: (() -> Unit)?,
    onCancelGoogleBrowserLogin: (() -> Unit)?,
) {
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val showPassword = rememberSaveable { mutableStateOf(false) }
    val busy = isLoggingIn || isBiometricLoginInProgress || isProviderLoginInProgress
    val canSubmitLogin = !busy && email.value.isNotBlank() && password.value.isNotEmpty()
    val browserLogin = onGoogleBrowserLogin.takeIf { googleBrowserLoginEnabled }
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("TuCorteDO") },
                actions = { LoginTopBarActions(onLanguageChange, toggleTheme) },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        LoginScreenContent(
            providers = authProviders,
            email = email,
            controlsEnabled = !busy,
            submitLogin = { if (canSubmitLogin) onLogin(email.value.trim(), password.value) },
            password = password,
            errorMessage = loginError.orEmpty(),
            canSubmitLogin = canSubmitLogin,
            biometricAvailable = canUseBiometric,
            biometricEnabled = biometricEnabled,
            biometricHasCredentials = hasBiometricCredentials,
            onBiometricLogin = onBiometricLogin,
            biometricButtonEnabled = !busy,
            biometricHint = if (canUseBiometric) null else "La biometria no esta disponible en este dispositivo.",
            onCancelGoogleBrowser = onCancelGoogleBrowserLogin,
            onGoogleBrowserLogin = browserLogin,
            providerLoginAvailable = providerLoginAvailable,
            googleBrowserSupported = browserLogin != null,
            isProviderLoading = isProviderLoginInProgress,
            activeProviderKey = activeProviderLoginKey.orEmpty(),
            onProviderLogin = onProviderLogin,
            showPassword = showPassword,
            onRecoverPassword = onForgotPassword,
            isLoading = isLoggingIn,
            isBiometricLoading = isBiometricLoginInProgress,
            onCreateAccount = onRegister,
        )(innerPadding)
    }
}
