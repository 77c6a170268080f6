/*
 * Shows a lock screen for a signed-in user, with a button that starts a device unlock and another
 * that signs out. The class holds shared MutableState values and reads them while composing, so
 * the buttons and the error line update when the unlock or logout code changes those values.
 * Unlock goes through unlockDevice, which records the user id and lock epoch, sets the busy flag
 * and then hands off to unlockDeviceSession in a coroutine. Sign-out hands the same shared state
 * to logoutCurrentSession, and both buttons stay disabled while the busy flag is set.
 */
/*
 * Chooses which full-screen UI the app root shows, based on hoisted Compose state passed in by the
 * caller. Each `MutableState` is shared with the screens below, which change it through callbacks;
 * Compose then recomposes and picks a new branch. The order is: startup loading, biometric device
 * lock, failed session restore, native account form, login, and finally an authenticated area. In
 * the authenticated area, legal consent comes before onboarding, and both come before the home
 * screen. Every successful sign-in, consent or onboarding step ends in `applyUserSession`, which
 * writes the new user into `user` and so drives the next branch.
 */
package com.brimelix.tucortedo

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.brimelix.tucortedo.mobile.BiometricCredentialsStore
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser
import com.brimelix.tucortedo.mobile.PushRegistrationManager
import com.google.firebase.auth.FirebaseAuth
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Implements a composable () -> Unit, so an instance can be passed wherever composable content is
 * expected, and every value the screen reads or changes comes in through the constructor.
 */
internal class MobileAppRootLockedContent(
    private val effectiveUiLanguage: String,
    private val activity: FragmentActivity?,
    private val scope: CoroutineScope,
    private val apiClient: MobileApiClient,
    private val deviceLocked: MutableState<Boolean>,
    private val pushRegistrationManager: PushRegistrationManager,
    private val guestLanguagePreference: MutableState<String>,
    private val savedLanguagePreference: MutableState<String>,
    private val themePreviewPreference: MutableState<String>,
    private val refreshBiometricState: () -> Unit,
    private val deviceUnlockBusy: MutableState<Boolean>,
    private val user: MutableState<MobileUser?>,
    private val deviceLockEpoch: MutableState<Int>,
    private val deviceUnlockError: MutableState<String?>,
    private val signingOut: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val loginError: MutableState<String?>,
    private val isAcceptingCompliance: MutableState<Boolean>,
    private val isCompletingOnboarding: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The column fills the screen with 24dp padding, and its children are centred both ways
        // with 16dp gaps between them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("TuCorteDO", style = MaterialTheme.typography.headlineMedium)
            // The "locked" key picks the lock message in the effective UI language.
            Text(deviceSecurityText(effectiveUiLanguage, "locked"))
            // The button reads deviceUnlockBusy.value, so it is disabled from the next
            // recomposition after unlockDevice sets the flag and enabled again once some other
            // code clears it.
            Button(
                onClick = {
                    unlockDevice(
                        activity = activity,
                        scope = scope,
                        user = user,
                        deviceLockEpoch = deviceLockEpoch,
                        deviceUnlockBusy = deviceUnlockBusy,
                        deviceUnlockError = deviceUnlockError,
                        apiClient = apiClient,
                        effectiveUiLanguage = effectiveUiLanguage,
                        deviceLocked = deviceLocked,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !deviceUnlockBusy.value,
            ) {
                UnlockButtonLabel(effectiveUiLanguage)
            }
            // A blank string means no error, and unlockDevice resets this to "" at the start of
            // each attempt, so an old message goes away when the user retries.
            if (!deviceUnlockError.value.isNullOrBlank()) {
                Text(deviceUnlockError.value.orEmpty(), color = MaterialTheme.colorScheme.error)
            }
            // Sign-out is also disabled while an unlock is in progress, so a logout cannot begin
            // while the unlock coroutine may still write to user and lock state.
            OutlinedButton(
                onClick = {
                    logoutCurrentSession(
                        apiClient = apiClient,
                        scope = scope,
                        signingOut = signingOut,
                        pushRegistrationManager = pushRegistrationManager,
                        refreshBiometricState = refreshBiometricState,
                        snackbar = snackbar,
                        user = user,
                        guestLanguagePreference = guestLanguagePreference,
                        savedLanguagePreference = savedLanguagePreference,
                        themePreviewPreference = themePreviewPreference,
                        loginError = loginError,
                        isAcceptingCompliance = isAcceptingCompliance,
                        isCompletingOnboarding = isCompletingOnboarding,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !deviceUnlockBusy.value,
            ) {
                SignOutButtonLabel(effectiveUiLanguage)
            }
        }
    }
}

// Does nothing unless there is a host activity and a signed-in user.
private fun unlockDevice(
    activity: FragmentActivity?,
    scope: CoroutineScope,
    user: MutableState<MobileUser?>,
    deviceLockEpoch: MutableState<Int>,
    deviceUnlockBusy: MutableState<Boolean>,
    deviceUnlockError: MutableState<String?>,
    apiClient: MobileApiClient,
    effectiveUiLanguage: String,
    deviceLocked: MutableState<Boolean>,
) {
    // Both early returns happen before any state is changed, so a missing activity or user never
    // leaves the busy flag set.
    val host = activity ?: return
    val expectedUserId = user.value?.id ?: return
    // The epoch is read when the user taps and is passed along with the live deviceLockEpoch
    // state, so the session code has both the value at the time of the tap and the current one.
    val epoch = deviceLockEpoch.value
    // Busy is set and the old error cleared before the coroutine starts, so the buttons turn off
    // without waiting for the suspending work.
    deviceUnlockBusy.value = true
    deviceUnlockError.value = ""
    // Nothing in this function resets deviceUnlockBusy, because that state is handed to
    // unlockDeviceSession along with the error state.
    scope.launch {
        unlockDeviceSession(
            host = host,
            expectedUserId = expectedUserId,
            apiClient = apiClient,
            deviceLockEpoch = epoch,
            effectiveUiLanguage = effectiveUiLanguage,
            user = user,
            deviceLockEpochState = deviceLockEpoch,
            deviceLocked = deviceLocked,
            deviceUnlockError = deviceUnlockError,
            deviceUnlockBusy = deviceUnlockBusy,
        )
    }
}

@Composable
private fun UnlockButtonLabel(lang: String) {
    Text(localizeFeedback(lang, "Desbloquear"))
}

@Composable
private fun SignOutButtonLabel(lang: String) {
    Text(localizeFeedback(lang, "Cerrar sesion en este dispositivo"))
}


/**
 * Holds every dependency and piece of state the root screen needs, so `invoke` can be called like
 * a composable function. Plain values such as `effectiveUiLanguage`, `canUseBiometric` and
 * `effectiveThemePreference` are fixed for this instance. Each `MutableState` field is owned by
 * the caller and changed both here and by the screens it is handed to. Reads of `.value` inside
 * `invoke` are what subscribe it to recomposition. Login, consent and logout flows all write to
 * the same `user`, `loginError` and progress flags, so two flows running at once act on shared
 * state.
 */
internal class MobileAppRootContent(
    private val apiClient: MobileApiClient,
    private val effectiveUiLanguage: String,
    private val guestLanguagePreference: MutableState<String>,
    private val uiPreferences: SharedPreferences,
    private val toggleTheme: () -> Unit,
    private val savedLanguagePreference: MutableState<String>,
    private val themePreviewPreference: MutableState<String>,
    private val canUseBiometric: Boolean,
    private val activity: FragmentActivity?,
    private val firebaseAuth: FirebaseAuth?,
    private val authProviders: List<AuthProviderConfig>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val biometricAvailability: BiometricAvailability,
    private val biometricEnabled: MutableState<Boolean>,
    private val biometricStore: BiometricCredentialsStore,
    private val snackbar: SnackbarHostState,
    private val pushRegistrationManager: PushRegistrationManager,
    private val refreshBiometricState: () -> Unit,
    private val effectiveThemePreference: String,
    private val savedThemePreference: MutableState<String>,
    private val deepLinkBarberId: String?,
    private val onDeepLinkConsumed: () -> Unit,
    private val booting: MutableState<Boolean>,
    private val deviceLocked: MutableState<Boolean>,
    private val user: MutableState<MobileUser?>,
    private val deviceUnlockBusy: MutableState<Boolean>,
    private val deviceLockEpoch: MutableState<Int>,
    private val deviceUnlockError: MutableState<String?>,
    private val signingOut: MutableState<Boolean>,
    private val loginError: MutableState<String?>,
    private val isAcceptingCompliance: MutableState<Boolean>,
    private val isCompletingOnboarding: MutableState<Boolean>,
    private val sessionRestoreFailed: MutableState<Boolean>,
    private val sessionRestoreErrorKey: MutableState<String?>,
    private val sessionRestoreAttempt: MutableState<Int>,
    private val hasBiometricCredentials: MutableState<Boolean>,
    private val nativeAccountMode: MutableState<String>,
    private val nativeGoogleFields: MutableState<Map<String, String>>,
    private val isLoggingIn: MutableState<Boolean>,
    private val isBiometricLoginInProgress: MutableState<Boolean>,
    private val isProviderLoginInProgress: MutableState<Boolean>,
    private val activeProviderLoginKey: MutableState<String?>,
    private val googleBrowserAvailable: MutableState<Boolean>,
    private val googleBrowserPending: MutableState<Boolean>,
    private val providerLoginJob: MutableState<Job?>,
    private val realtimeChatUpdate: MutableState<AppointmentRealtimeUpdate?>,
    private val realtimeSupportUpdate: MutableState<SupportCaseRealtimeUpdate?>,
) {
    // Renders exactly one top-level screen per composition by testing the state fields in a fixed
    // priority order. All side effects happen in callbacks, which either launch coroutines on
    // `scope` or set state directly.
    @Composable
    operator fun invoke() {
        // Branch order is significant: the first matching condition wins. For example, `booting`
        // being true hides everything else, even when a user is already set or a restore failure
        // is flagged.
        when {
            // The startup screen shows for as long as `booting` is true. Nothing in this file sets
            // it back to false; only the restore retry sets it to true.
            booting.value -> AppStartupScreen("Loading your session...")
            // The lock screen needs all three conditions. If `deviceLocked` is true but there is
            // no user, or biometrics are turned off, the lock is ignored and a later branch is
            // chosen.
            deviceLocked.value && user.value != null && biometricEnabled.value -> {
                // The `Surface` paints the theme background across the whole window behind the
                // lock content.
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // Receives the session, push and preference state so that it can either unlock the
                // device or sign the user out from the lock screen.
                MobileAppRootLockedContent(
                    effectiveUiLanguage = effectiveUiLanguage,
                    activity = activity,
                    scope = scope,
                    apiClient = apiClient,
                    deviceLocked = deviceLocked,
                    pushRegistrationManager = pushRegistrationManager,
                    guestLanguagePreference = guestLanguagePreference,
                    savedLanguagePreference = savedLanguagePreference,
                    themePreviewPreference = themePreviewPreference,
                    refreshBiometricState = refreshBiometricState,
                    deviceUnlockBusy = deviceUnlockBusy,
                    user = user,
                    deviceLockEpoch = deviceLockEpoch,
                    deviceUnlockError = deviceUnlockError,
                    signingOut = signingOut,
                    snackbar = snackbar,
                    loginError = loginError,
                    isAcceptingCompliance = isAcceptingCompliance,
                    isCompletingOnboarding = isCompletingOnboarding,
                )()
                }
            }
            // Recovery is shown only while no user is set. As soon as `user` becomes non-null,
            // this branch stops matching, even if `sessionRestoreFailed` is still true.
            sessionRestoreFailed.value && user.value == null -> {
                // Full-size background `Surface` for the recovery screen, matching the one used
                // for the lock screen.
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // Handing over `booting`, the attempt counter and the failure flag lets the
                // recovery screen restart the boot path or drop back to login.
                MobileAppRootRestoreContent(
                    effectiveUiLanguage = effectiveUiLanguage,
                    apiClient = apiClient,
                    sessionRestoreErrorKey = sessionRestoreErrorKey,
                    booting = booting,
                    sessionRestoreAttempt = sessionRestoreAttempt,
                    sessionRestoreFailed = sessionRestoreFailed,
                    hasBiometricCredentials = hasBiometricCredentials,
                )
                }
            }
            // Any non-blank mode opens the native form. Only "register" sets `isRegister`, so
            // "reset" and any other non-blank mode open the form in its non-register form. Going
            // back clears the mode and any prefilled Google fields, which returns to the login
            // branch below.
            user.value == null && nativeAccountMode.value.isNotBlank() -> {
            // After a successful registration, the mode and prefilled fields are cleared before
            // the session is applied. Once `user` is set, this branch no longer matches on the
            // next recomposition.
            NativeAccountForm(
                isRegister = nativeAccountMode.value == "register",
                initialGoogleFields = nativeGoogleFields.value,
                apiClient = apiClient,
                effectiveUiLanguage = effectiveUiLanguage,
                onBack = {
                    nativeAccountMode.value = ""
                    nativeGoogleFields.value = emptyMap()
                },
                onLanguageChange = { code ->
                    guestLanguagePreference.value = normalizeLanguageCode(code)
                    uiPreferences.edit().putString("guest_ui_language", guestLanguagePreference.value).apply()
                },
                toggleTheme = toggleTheme,
                onAuthenticated = { registeredUser ->
                    nativeAccountMode.value = ""
                    nativeGoogleFields.value = emptyMap()
                applyUserSession(
                    uiPreferences = uiPreferences,
                    savedLanguagePreference = savedLanguagePreference,
                    themePreviewPreference = themePreviewPreference,
                    user = user,
                    isAcceptingCompliance = isAcceptingCompliance,
                    isCompletingOnboarding = isCompletingOnboarding,
                    sessionUser = registeredUser,
                )
                },
            )
            }
            // Default guest screen. Its progress flags and error are passed as plain values, and
            // each action mutates the shared state through a callback.
            user.value == null -> {
                LoginScreen(
                    isLoggingIn = isLoggingIn.value,
                    isBiometricLoginInProgress = isBiometricLoginInProgress.value,
                    isProviderLoginInProgress = isProviderLoginInProgress.value,
                    activeProviderLoginKey = activeProviderLoginKey.value,
                    loginError = loginError.value,
                    canUseBiometric = canUseBiometric && activity != null,
                    biometricEnabled = biometricEnabled.value,
                    hasBiometricCredentials = hasBiometricCredentials.value,
                    providerLoginAvailable = firebaseAuth != null && activity != null,
                    authProviders = authProviders,
                    onBiometricLogin = {
                        if (canUseBiometric && activity != null) {
                            // The stored-credentials flag is checked before any prompt is shown,
                            // so the user is never asked for a biometric when nothing could be
                            // replayed afterwards.
                            if (!hasBiometricCredentials.value) {
                                loginError.value = "No hay credenciales guardadas para login biometrico."
                            } else {
                                // The old error is cleared and the in-progress flag is raised
                                // before the prompt appears. The failure lambda and
                                // restoreBiometricSession are the two paths that lower the
                                // flag again.
                                loginError.value = null
                                isBiometricLoginInProgress.value = true
                                // Called with the activity, a success lambda, and a trailing
                                // lambda that receives a message when the prompt does not succeed.
                                promptBiometricAuth(
                                    activity,
                                    {
                                        // The success callback is not a coroutine, so the network
                                        // login is launched on `scope`.
                                        scope.launch {
                                            // The store keeps no passwords: the protected session
                                            // saved at sign-in is resumed and checked with me().
                                            restoreBiometricSession(
                                                apiClient, biometricStore, snackbar, isBiometricLoginInProgress,
                                                biometricEnabled, hasBiometricCredentials, loginError, uiPreferences,
                                                savedLanguagePreference, themePreviewPreference, user,
                                                isAcceptingCompliance, isCompletingOnboarding, guestLanguagePreference,
                                            )
                                        }
                                    },
                                ) { message ->
                                    isBiometricLoginInProgress.value = false
                                    // A blank message lowers the progress flag but leaves
                                    // `loginError` as it was, which is null after the earlier
                                    // clear. An empty message therefore shows no error.
                                    if (message.isNotBlank()) {
                                        loginError.value = message
                                    }
                                }
                            }
                        } else {
                            // Reached when biometrics are unusable or there is no activity. It
                            // shows the availability message, or the fixed Spanish fallback when
                            // that message is blank.
                            loginError.value = biometricAvailability.message
                                .ifBlank { "La biometria no esta disponible en este dispositivo." }
                        }
                    },
                    onRegister = {
                        nativeGoogleFields.value = emptyMap()
                        nativeAccountMode.value = "register"
                    },
                    onForgotPassword = {
                        nativeAccountMode.value = "reset"
                    },
                    onProviderLogin = { providerKey ->
                        startProviderLogin(
                            activity = activity,
                            authProviders = authProviders,
                            firebaseAuth = firebaseAuth,
                            apiClient = apiClient,
                            scope = scope,
                            user = user,
                            isLoggingIn = isLoggingIn,
                            isProviderLoginInProgress = isProviderLoginInProgress,
                            isBiometricLoginInProgress = isBiometricLoginInProgress,
                            loginError = loginError,
                            activeProviderLoginKey = activeProviderLoginKey,
                            googleBrowserAvailable = googleBrowserAvailable,
                            context = context,
                            googleBrowserPending = googleBrowserPending,
                            nativeGoogleFields = nativeGoogleFields,
                            nativeAccountMode = nativeAccountMode,
                            uiPreferences = uiPreferences,
                            savedLanguagePreference = savedLanguagePreference,
                            themePreviewPreference = themePreviewPreference,
                            isAcceptingCompliance = isAcceptingCompliance,
                            isCompletingOnboarding = isCompletingOnboarding,
                            providerLoginJob = providerLoginJob,
                            providerKey = providerKey,
                        )
                    },
                    onLogin = { email, password ->
                        scope.launch {
                            performLogin(
                                apiClient, email, password, snackbar, isLoggingIn, loginError,
                                hasBiometricCredentials, uiPreferences, savedLanguagePreference,
                                themePreviewPreference, user, isAcceptingCompliance, isCompletingOnboarding,
                                guestLanguagePreference,
                            )
                        }
                    },
                    snackbarHostState = snackbar,
                    onLanguageChange = { code ->
                        guestLanguagePreference.value = normalizeLanguageCode(code)
                        uiPreferences.edit().putString("guest_ui_language", guestLanguagePreference.value).apply()
                    },
                    toggleTheme = toggleTheme,
                    googleBrowserLoginEnabled = activity != null &&
                        "https://app.example".trimEnd('/') == "https://app.example",
                    onGoogleBrowserLogin = if (googleBrowserAvailable.value) {
                        {
                            // The same provider flow as `onProviderLogin`, but with the provider
                            // fixed to "google" and `useBrowser = true`. It shares
                            // `providerLoginJob` and `googleBrowserPending` with the cancel
                            // callback below.
                            startProviderLogin(
                                activity = activity,
                                authProviders = authProviders,
                                firebaseAuth = firebaseAuth,
                                apiClient = apiClient,
                                scope = scope,
                                user = user,
                                isLoggingIn = isLoggingIn,
                                isProviderLoginInProgress = isProviderLoginInProgress,
                                isBiometricLoginInProgress = isBiometricLoginInProgress,
                                loginError = loginError,
                                activeProviderLoginKey = activeProviderLoginKey,
                                googleBrowserAvailable = googleBrowserAvailable,
                                context = context,
                                googleBrowserPending = googleBrowserPending,
                                nativeGoogleFields = nativeGoogleFields,
                                nativeAccountMode = nativeAccountMode,
                                uiPreferences = uiPreferences,
                                savedLanguagePreference = savedLanguagePreference,
                                themePreviewPreference = themePreviewPreference,
                                isAcceptingCompliance = isAcceptingCompliance,
                                isCompletingOnboarding = isCompletingOnboarding,
                                providerLoginJob = providerLoginJob,
                                providerKey = "google",
                                useBrowser = true,
                            )
                        }
                    } else {
                        // The callback is null unless `googleBrowserAvailable` is true, so
                        // availability reaches `LoginScreen` through whether the callback is null.
                        null
                    },
                    onCancelGoogleBrowserLogin = if (googleBrowserPending.value) {
                        { providerLoginJob.value?.cancel() }
                    } else {
                        // A cancel action is offered only while `googleBrowserPending` is true. It
                        // cancels whatever job is currently stored in `providerLoginJob`, and does
                        // nothing when that job is null.
                        null
                    },
                )
            }
            else -> {
                // Only reachable with a non-null user, because the previous branch catches
                // `user.value == null`.
                val authenticatedUser = user.value!!
                // The role is compared case-insensitively after trimming, so " Admin " becomes
                // "admin" and counts as an analyst-type session.
                val normalizedRole = authenticatedUser.role.lowercase(Locale.getDefault()).trim()
                // Admin and analyst sessions skip the consent and onboarding gates
                val isAnalystSession = normalizedRole == "admin" || normalizedRole == "analyst"
                // Consent is evaluated first. A non-analyst user with `requiresLegalConsent` true
                // sees the consent screen whatever the onboarding flag says.
                val requiresLegalConsent = !isAnalystSession && authenticatedUser.requiresLegalConsent
                // Onboarding shows only once consent is settled. Example: a client with both flags
                // true sees consent first. After accepting, the updated user has no consent
                // requirement, and if `requiresOnboarding` is still true, the onboarding screen
                // appears next.
                val requiresOnboarding =
                    !isAnalystSession && !requiresLegalConsent && authenticatedUser.requiresOnboarding
                // The gates are tried in order: consent, then onboarding, then the home screen.
                when {
                    requiresLegalConsent -> {
                        // While `isAcceptingCompliance` is true the screen is told a submission is
                        // running. Its legal links and logout work at any time.
                        ComplianceConsentScreen(
                            isAccepting = isAcceptingCompliance.value,
                            onAccept = { acceptTerms, acceptPrivacy, acceptCookies ->
                                scope.launch {
                                    // The flag is set inside the coroutine and cleared in
                                    // `finally`, so it tracks this one request.
                                    isAcceptingCompliance.value = true
                                    try {
                                        // The server returns the updated user. Applying it changes
                                        // `requiresLegalConsent`, which moves the user past this
                                        // gate on recomposition.
                                        val updatedUser = apiClient.acceptCompliance(acceptTerms, acceptPrivacy, acceptCookies)
                                            .let { result -> result.data?.takeIf { result.ok } ?: throw IllegalStateException(result.error) }
                                        applyUserSession(
                                            uiPreferences = uiPreferences,
                                            savedLanguagePreference = savedLanguagePreference,
                                            themePreviewPreference = themePreviewPreference,
                                            user = user,
                                            isAcceptingCompliance = isAcceptingCompliance,
                                            isCompletingOnboarding = isCompletingOnboarding,
                                            sessionUser = updatedUser,
                                        )
                                    } catch (error: Exception) {
                                        // A user is set here, so `sessionLanguage` picks the saved
                                        // language for the fallback "compliance.failed" text.
                                        snackbar.showSnackbar(
                                            error.message ?: MobileUserMessages.text(
                                                "compliance.failed",
                                                sessionLanguage(user, guestLanguagePreference, savedLanguagePreference),
                                            ),
                                        )
                                    } finally {
                                        // Like the login flags, this stays true until any error
                                        // snackbar has closed, because `showSnackbar` suspends.
                                        isAcceptingCompliance.value = false
                                    }
                                }
                            },
                            onOpenTerms = {
                                openLegalRouteOrNotify(
                                    context, scope, snackbar, user, guestLanguagePreference,
                                    savedLanguagePreference, "legal/terms",
                                )
                            },
                            onOpenPrivacy = {
                                openLegalRouteOrNotify(
                                    context, scope, snackbar, user, guestLanguagePreference,
                                    savedLanguagePreference, "legal/privacy",
                                )
                            },
                            onOpenCookies = {
                                openLegalRouteOrNotify(
                                    context, scope, snackbar, user, guestLanguagePreference,
                                    savedLanguagePreference, "legal/cookies",
                                )
                            },
                            onOpenLegalCenter = {
                                openLegalRouteOrNotify(
                                    context, scope, snackbar, user, guestLanguagePreference,
                                    savedLanguagePreference, "legal/terms",
                                )
                            },
                            onLogout = {
                                logoutCurrentSession(
                                    apiClient = apiClient,
                                    scope = scope,
                                    signingOut = signingOut,
                                    pushRegistrationManager = pushRegistrationManager,
                                    refreshBiometricState = refreshBiometricState,
                                    snackbar = snackbar,
                                    user = user,
                                    guestLanguagePreference = guestLanguagePreference,
                                    savedLanguagePreference = savedLanguagePreference,
                                    themePreviewPreference = themePreviewPreference,
                                    loginError = loginError,
                                    isAcceptingCompliance = isAcceptingCompliance,
                                    isCompletingOnboarding = isCompletingOnboarding,
                                )
                            },
                            snackbarHostState = snackbar,
                        )
                    }
                    // Only reached when consent is not required and the user is not an admin or
                    // analyst.
                    requiresOnboarding -> {
                        // Receives the raw, un-normalized role, together with the progress flag
                        // and the shared snackbar.
                        OnboardingIntroScreen(
                            role = authenticatedUser.role,
                            isCompleting = isCompletingOnboarding.value,
                            onContinue = {
                                scope.launch {
                                    completeOnboarding(
                                        apiClient, snackbar, isCompletingOnboarding, uiPreferences,
                                        savedLanguagePreference, themePreviewPreference, user,
                                        isAcceptingCompliance, guestLanguagePreference,
                                    )
                                }
                            },
                            onOpenTerms = {
                                openLegalRouteOrNotify(
                                    context, scope, snackbar, user, guestLanguagePreference,
                                    savedLanguagePreference, "legal/terms",
                                )
                            },
                            onLogout = {
                                logoutCurrentSession(
                                    apiClient = apiClient,
                                    scope = scope,
                                    signingOut = signingOut,
                                    pushRegistrationManager = pushRegistrationManager,
                                    refreshBiometricState = refreshBiometricState,
                                    snackbar = snackbar,
                                    user = user,
                                    guestLanguagePreference = guestLanguagePreference,
                                    savedLanguagePreference = savedLanguagePreference,
                                    themePreviewPreference = themePreviewPreference,
                                    loginError = loginError,
                                    isAcceptingCompliance = isAcceptingCompliance,
                                    isCompletingOnboarding = isCompletingOnboarding,
                                )
                            },
                            snackbarHostState = snackbar,
                        )
                    }
                    else -> {
                        // The home screen gets the current user and every session callback.
                        // `onUserUpdated` persists preferences through `applyUserSession`.
                        // `onUserRefreshed` passes `persistPreferences = false`, so a background
                        // refresh replaces the user without that persistence step.
                        NativeHome(
                            user = authenticatedUser,
                            themePreference = effectiveThemePreference,
                            apiClient = apiClient,
                            pushRegistrationManager = pushRegistrationManager,
                            snackbarHostState = snackbar,
                            canUseBiometric = canUseBiometric && activity != null,
                            biometricEnabled = biometricEnabled.value,
                            hasBiometricCredentials = hasBiometricCredentials.value,
                            biometricUnavailableMessage = biometricAvailability.message,
                            onBiometricToggle = { enabled ->
                                biometricEnabled.value = enabled
                                biometricStore.setBiometricLoginEnabled(enabled)
                                hasBiometricCredentials.value = if (enabled) biometricStore.hasStoredCredentials() else false
                            },
                            onEnrollBiometric = { _: String ->
                                // The device confirms the owner and me() the same user; no password
                                // is kept.
                                checkBiometricLogin(
                                    activity, canUseBiometric, effectiveUiLanguage, apiClient, biometricStore,
                                    user, biometricEnabled, hasBiometricCredentials,
                                )
                            },
                            onThemeChange = { theme ->
                                themePreviewPreference.value =
                                    if (!theme.equals("dark", ignoreCase = true)) "light" else "dark"
                                savedThemePreference.value = themePreviewPreference.value
                                uiPreferences.edit().putString("theme_preference", savedThemePreference.value).apply()
                            },
                            onUserUpdated = { updated ->
                                applyUserSession(
                                    uiPreferences = uiPreferences,
                                    savedLanguagePreference = savedLanguagePreference,
                                    themePreviewPreference = themePreviewPreference,
                                    user = user,
                                    isAcceptingCompliance = isAcceptingCompliance,
                                    isCompletingOnboarding = isCompletingOnboarding,
                                    sessionUser = updated,
                                )
                            },
                            onUserRefreshed = { updated ->
                                applyUserSession(
                                    uiPreferences = uiPreferences,
                                    savedLanguagePreference = savedLanguagePreference,
                                    themePreviewPreference = themePreviewPreference,
                                    user = user,
                                    isAcceptingCompliance = isAcceptingCompliance,
                                    isCompletingOnboarding = isCompletingOnboarding,
                                    sessionUser = updated,
                                    persistPreferences = false,
                                )
                            },
                            onLogout = {
                                logoutCurrentSession(
                                    apiClient = apiClient,
                                    scope = scope,
                                    signingOut = signingOut,
                                    pushRegistrationManager = pushRegistrationManager,
                                    refreshBiometricState = refreshBiometricState,
                                    snackbar = snackbar,
                                    user = user,
                                    guestLanguagePreference = guestLanguagePreference,
                                    savedLanguagePreference = savedLanguagePreference,
                                    themePreviewPreference = themePreviewPreference,
                                    loginError = loginError,
                                    isAcceptingCompliance = isAcceptingCompliance,
                                    isCompletingOnboarding = isCompletingOnboarding,
                                )
                            },
                            realtimeChatUpdate = realtimeChatUpdate.value,
                            realtimeSupportUpdate = realtimeSupportUpdate.value,
                            deepLinkBarberId = deepLinkBarberId,
                            onDeepLinkConsumed = onDeepLinkConsumed,
                        )
                    }
                }
            }
        }
    }

}

/**
 * Signed-in sessions use the saved language preference and guests use the guest preference. The
 * language then follows whether `user` is set at the moment of the call, not at the moment the
 * callback was created.
 */
private fun sessionLanguage(
    user: MutableState<MobileUser?>,
    guestLanguagePreference: MutableState<String>,
    savedLanguagePreference: MutableState<String>,
): String = if (user.value != null) savedLanguagePreference.value else guestLanguagePreference.value

// Opens a legal page in the browser and reports through the snackbar when no app can handle it
private fun openLegalRouteOrNotify(
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    user: MutableState<MobileUser?>,
    guestLanguagePreference: MutableState<String>,
    savedLanguagePreference: MutableState<String>,
    route: String,
) {
    // `openExternalAuthRoute` returns false when the route could not be opened. Only then is a
    // snackbar shown.
    if (!openExternalAuthRoute(context, route)) {
        // `showSnackbar` is suspending and the caller is a plain click handler, so the message is
        // launched on `scope`.
        scope.launch {
            // The language is resolved when the coroutine runs. A legal link opened before sign-in
            // uses the guest language.
            snackbar.showSnackbar(
                MobileUserMessages.text(
                    "legal.openFailed",
                    sessionLanguage(user, guestLanguagePreference, savedLanguagePreference),
                ),
            )
        }
    }
}

/**
 * Maps the stored restore error key and fixed text keys to localized labels, and wires the
 * recovery screen's actions back to the boot and session state.
 */
@Composable
private fun MobileAppRootRestoreContent(
    effectiveUiLanguage: String,
    apiClient: MobileApiClient,
    sessionRestoreErrorKey: MutableState<String?>,
    booting: MutableState<Boolean>,
    sessionRestoreAttempt: MutableState<Int>,
    sessionRestoreFailed: MutableState<Boolean>,
    hasBiometricCredentials: MutableState<Boolean>,
) {
    // Retry sets `booting` to true, so `invoke` shows the startup screen at once, and it bumps
    // `sessionRestoreAttempt` so each retry gets a new counter value. Clear session also lowers
    // the failure flag and clears the error key, which drops the user to the login branch. Reset
    // session state only clears the stored session and the biometric flag, leaving the recovery
    // screen in place.
    SessionRecoveryScreen(
        message = MobileUserMessages.message(sessionRestoreErrorKey.value, effectiveUiLanguage),
        retryLabel = MobileUserMessages.text("restore.retryTitle", effectiveUiLanguage),
        clearSessionLabel = MobileUserMessages.text("restore.cancel", effectiveUiLanguage),
        errorLabel = MobileUserMessages.text("restore.unavailable", effectiveUiLanguage),
        sessionExpiredLabel = MobileUserMessages.text("restore.expired", effectiveUiLanguage),
        accountLabel = MobileUserMessages.text("account.unknown", effectiveUiLanguage),
        onRetry = {
            booting.value = true
            sessionRestoreFailed.value = false
            sessionRestoreAttempt.value += 1
        },
        onClearSession = {
            apiClient.discardLocalSession()
            hasBiometricCredentials.value = false
            sessionRestoreFailed.value = false
            sessionRestoreErrorKey.value = null
        },
        onResetSessionState = {
            apiClient.discardLocalSession()
            hasBiometricCredentials.value = false
        },
    )
}
