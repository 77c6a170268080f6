/*
 * The app's Compose root. It creates and remembers what the root screen (MobileAppRootContent)
 * takes: the UI preferences with the guest, saved and theme choices, biometric availability and
 * store, the sign-in providers, the push manager, the snackbar and every flag. At start it
 * restores a kept session; once a user is signed in it registers the device for push and opens
 * the realtime socket; leaving the app with biometric login on locks it.
 */
package com.brimelix.tucortedo

import android.content.Context
import android.content.ContextWrapper
import androidx.biometric.BiometricManager
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import com.brimelix.tucortedo.mobile.BiometricCredentialsStore
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser
import com.brimelix.tucortedo.mobile.NativeAppConfig
import com.brimelix.tucortedo.mobile.PushRegistrationManager
import com.brimelix.tucortedo.mobile.RealtimeWebSocketClient
import com.brimelix.tucortedo.ui.theme.TuCorteDOTheme
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Job
import java.util.Locale

@Composable
fun MobileAppRoot(
    apiClient: MobileApiClient,
    deepLinkBarberId: String?,
    onDeepLinkConsumed: () -> Unit,
) {
    val context = LocalContext.current
    val activity = remember(context) { context.findFragmentActivity() }
    val scope = rememberCoroutineScope()
    val uiPreferences = remember { context.getSharedPreferences("tucortedo_mobile_ui", Context.MODE_PRIVATE) }
    val guestLanguagePreference = remember {
        mutableStateOf(normalizeLanguageCode(uiPreferences.getString("guest_ui_language", null) ?: Locale.getDefault().language))
    }
    val savedLanguagePreference = remember {
        mutableStateOf(normalizeLanguageCode(uiPreferences.getString("ui_language", null) ?: guestLanguagePreference.value))
    }
    val savedThemePreference = remember { mutableStateOf(uiPreferences.getString("theme_preference", null).orEmpty()) }
    val themePreviewPreference = remember { mutableStateOf(savedThemePreference.value) }
    val biometricStore = remember { BiometricCredentialsStore(context) }
    val biometricEnabled = remember { mutableStateOf(biometricStore.isBiometricLoginEnabled()) }
    val hasBiometricCredentials = remember { mutableStateOf(biometricStore.hasStoredCredentials()) }
    val biometricAvailability = remember {
        val status = BiometricManager.from(context).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        )
        BiometricAvailability(
            isAvailable = status == BiometricManager.BIOMETRIC_SUCCESS,
            message = if (status == BiometricManager.BIOMETRIC_SUCCESS) "" else "La biometria no esta disponible en este dispositivo.",
        )
    }
    val firebaseAuth = remember { runCatching { FirebaseAuth.getInstance() }.getOrNull() }
    val authProviders = remember {
        listOf(
            AuthProviderConfig(providerId = "google.com", label = "Google", backendKey = "google", scopes = listOf("email", "profile")),
            AuthProviderConfig(providerId = "apple.com", label = "Apple", backendKey = "apple", scopes = listOf("email", "name")),
        )
    }
    val pushRegistrationManager = remember { PushRegistrationManager(context, apiClient) }
    val snackbar = remember { SnackbarHostState() }
    val phoneFlow = remember { PhoneVerificationFlow() }
    val booting = remember { mutableStateOf(true) }
    val deviceLocked = remember { mutableStateOf(false) }
    val user = remember { mutableStateOf<MobileUser?>(null) }
    val deviceUnlockBusy = remember { mutableStateOf(false) }
    val deviceLockEpoch = remember { mutableStateOf(0) }
    val deviceUnlockError = remember { mutableStateOf<String?>(null) }
    val signingOut = remember { mutableStateOf(false) }
    val loginError = remember { mutableStateOf<String?>(null) }
    val isAcceptingCompliance = remember { mutableStateOf(false) }
    val isCompletingOnboarding = remember { mutableStateOf(false) }
    val sessionRestoreFailed = remember { mutableStateOf(false) }
    val sessionRestoreErrorKey = remember { mutableStateOf<String?>(null) }
    val sessionRestoreAttempt = remember { mutableStateOf(0) }
    val nativeAccountMode = remember { mutableStateOf("") }
    val nativeGoogleFields = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val isLoggingIn = remember { mutableStateOf(false) }
    val isBiometricLoginInProgress = remember { mutableStateOf(false) }
    val isProviderLoginInProgress = remember { mutableStateOf(false) }
    val activeProviderLoginKey = remember { mutableStateOf<String?>(null) }
    val googleBrowserAvailable = remember { mutableStateOf(true) }
    val googleBrowserPending = remember { mutableStateOf(false) }
    val providerLoginJob = remember { mutableStateOf<Job?>(null) }
    val realtimeChatUpdate = remember { mutableStateOf<AppointmentRealtimeUpdate?>(null) }
    val realtimeSupportUpdate = remember { mutableStateOf<SupportCaseRealtimeUpdate?>(null) }

    val refreshBiometricState = {
        biometricEnabled.value = biometricStore.isBiometricLoginEnabled()
        hasBiometricCredentials.value = biometricStore.hasStoredCredentials()
    }
    val signOut = {
        logoutCurrentSession(
            apiClient, scope, signingOut, pushRegistrationManager, refreshBiometricState, snackbar, user,
            guestLanguagePreference, savedLanguagePreference, themePreviewPreference, loginError,
            isAcceptingCompliance, isCompletingOnboarding,
        )
    }
    val systemDark = isSystemInDarkTheme()
    val effectiveThemePreference = themePreviewPreference.value.takeIf { it == "dark" || it == "light" }
        ?: if (systemDark) "dark" else "light"
    val effectiveUiLanguage = if (user.value != null) savedLanguagePreference.value else guestLanguagePreference.value

    // Restores a kept session at start and on each retry of the recovery screen. A network
    // failure offers a retry; a session the server no longer accepts reads as expired. With
    // biometric login on, the kept session waits for the prompt (restoreBiometricSession).
    LaunchedEffect(sessionRestoreAttempt.value) {
        if (!booting.value) return@LaunchedEffect
        if (!biometricEnabled.value && apiClient.mayHaveActiveSession()) {
            val result = apiClient.me()
            val restoredUser = result.data
            if (result.ok && restoredUser != null) {
                applyUserSession(
                    uiPreferences, savedLanguagePreference, themePreviewPreference, user,
                    isAcceptingCompliance, isCompletingOnboarding, sessionUser = restoredUser,
                )
            } else {
                sessionRestoreErrorKey.value = if (result.transportFailure != null) "restore.unavailable" else "restore.expired"
                sessionRestoreFailed.value = true
            }
        }
        booting.value = false
    }
    // Every sign-in registers this device for push.
    LaunchedEffect(user.value?.id) {
        if (user.value != null) pushRegistrationManager.registerCurrentDevice()
    }
    // The realtime socket lives as long as the signed-in user.
    DisposableEffect(user.value?.id) {
        val client = if (user.value != null && !apiClient.getRealtimeToken().isNullOrBlank()) {
            RealtimeWebSocketClient(
                context = context.applicationContext,
                realtimeConfig = mapOf(
                    "token" to apiClient.getRealtimeToken().orEmpty(),
                    "socket_url" to apiClient.getRealtimeSocketUrl().orEmpty(),
                    "socket_host" to apiClient.getRealtimeSocketHost().orEmpty(),
                    "socket_port" to apiClient.getRealtimeSocketPort(),
                    "socket_path" to apiClient.getRealtimeSocketPath().orEmpty(),
                    "base_url" to NativeAppConfig.WEB_URL,
                ),
                onSessionTimeout = { signOut() },
                onChatUpdated = { id, reason -> realtimeChatUpdate.value = AppointmentRealtimeUpdate(id, reason) },
                onSupportCaseUpdated = { id, reason -> realtimeSupportUpdate.value = SupportCaseRealtimeUpdate(id, reason) },
            ).also { it.connect() }
        } else {
            null
        }
        RealtimeDisconnector(client)
    }
    DisposableEffect(activity) {
        val observer = MobileAppRootLifecycleObserver(phoneFlow, user, biometricEnabled, deviceLockEpoch, deviceLocked)
        activity?.lifecycle?.addObserver(observer)
        ActivityObserverRemover(activity, observer)
    }
    DisposableEffect(phoneFlow) { PhoneFlowDisposer(phoneFlow) }

    CompositionLocalProvider(LocalUiLanguage provides effectiveUiLanguage, LocalPhoneVerificationFlow provides phoneFlow) {
        TuCorteDOTheme(darkTheme = effectiveThemePreference == "dark") {
            MobileAppRootContent(
                apiClient = apiClient,
                effectiveUiLanguage = effectiveUiLanguage,
                guestLanguagePreference = guestLanguagePreference,
                uiPreferences = uiPreferences,
                toggleTheme = {
                    themePreviewPreference.value = if (effectiveThemePreference == "dark") "light" else "dark"
                    savedThemePreference.value = themePreviewPreference.value
                    uiPreferences.edit().putString("theme_preference", savedThemePreference.value).apply()
                },
                savedLanguagePreference = savedLanguagePreference,
                themePreviewPreference = themePreviewPreference,
                canUseBiometric = biometricAvailability.isAvailable,
                activity = activity,
                firebaseAuth = firebaseAuth,
                authProviders = authProviders,
                scope = scope,
                context = context,
                biometricAvailability = biometricAvailability,
                biometricEnabled = biometricEnabled,
                biometricStore = biometricStore,
                snackbar = snackbar,
                pushRegistrationManager = pushRegistrationManager,
                refreshBiometricState = refreshBiometricState,
                effectiveThemePreference = effectiveThemePreference,
                savedThemePreference = savedThemePreference,
                deepLinkBarberId = deepLinkBarberId,
                onDeepLinkConsumed = onDeepLinkConsumed,
                booting = booting,
                deviceLocked = deviceLocked,
                user = user,
                deviceUnlockBusy = deviceUnlockBusy,
                deviceLockEpoch = deviceLockEpoch,
                deviceUnlockError = deviceUnlockError,
                signingOut = signingOut,
                loginError = loginError,
                isAcceptingCompliance = isAcceptingCompliance,
                isCompletingOnboarding = isCompletingOnboarding,
                sessionRestoreFailed = sessionRestoreFailed,
                sessionRestoreErrorKey = sessionRestoreErrorKey,
                sessionRestoreAttempt = sessionRestoreAttempt,
                hasBiometricCredentials = hasBiometricCredentials,
                nativeAccountMode = nativeAccountMode,
                nativeGoogleFields = nativeGoogleFields,
                isLoggingIn = isLoggingIn,
                isBiometricLoginInProgress = isBiometricLoginInProgress,
                isProviderLoginInProgress = isProviderLoginInProgress,
                activeProviderLoginKey = activeProviderLoginKey,
                googleBrowserAvailable = googleBrowserAvailable,
                googleBrowserPending = googleBrowserPending,
                providerLoginJob = providerLoginJob,
                realtimeChatUpdate = realtimeChatUpdate,
                realtimeSupportUpdate = realtimeSupportUpdate,
            )()
        }
    }
}

private fun Context.findFragmentActivity(): FragmentActivity? = when (this) {
    is FragmentActivity -> this
    is ContextWrapper -> baseContext.findFragmentActivity()
    else -> null
}
