package com.brimelix.tucortedo

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.fragment.app.FragmentActivity
import com.brimelix.tucortedo.mobile.BiometricCredentialsStore
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser
import com.brimelix.tucortedo.mobile.NativeAppConfig
import com.brimelix.tucortedo.mobile.PushRegistrationManager
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// The sign-in branches of the root (MobileAppRootContent.2.kt) with its state, composed the way the
// root composes them: lock, native account form (a marker here), login, consent, onboarding, home
// (a marker with the snackbar, which home shows). The callbacks are the root's, pointed at the real helpers.
internal class SignInRoot(private val activity: FragmentActivity) {
    val prefs = activity.getSharedPreferences("tucortedo_mobile_ui", Context.MODE_PRIVATE)
    val api = MobileApiClient(activity, NativeAppConfig.WEB_URL)
    private val push = PushRegistrationManager(activity, api)
    private val biometricStore = BiometricCredentialsStore(activity)
    private val snackbar = SnackbarHostState()
    val user = mutableStateOf<MobileUser?>(null)
    val guestLanguage = mutableStateOf("es")
    private val savedLanguage = mutableStateOf("es")
    private val themePreview = mutableStateOf("light")
    val loginError = mutableStateOf<String?>(null)
    private val isLoggingIn = mutableStateOf(false)
    private val isBiometricLogin = mutableStateOf(false)
    private val isProviderLogin = mutableStateOf(false)
    private val activeProvider = mutableStateOf<String?>(null)
    private val accepting = mutableStateOf(false)
    private val completing = mutableStateOf(false)
    private val signingOut = mutableStateOf(false)
    val biometricEnabled = mutableStateOf(biometricStore.isBiometricLoginEnabled())
    val hasBiometricCredentials = mutableStateOf(biometricStore.hasStoredCredentials())
    private val browserAvailable = mutableStateOf(true)
    private val browserPending = mutableStateOf(false)
    private val providerJob = mutableStateOf<Job?>(null)
    val accountMode = mutableStateOf("")
    val googleFields = mutableStateOf<Map<String, String>>(emptyMap())
    val deviceLocked = mutableStateOf(false)
    val deviceLockEpoch = mutableStateOf(0)
    private val unlockBusy = mutableStateOf(false)
    private val unlockError = mutableStateOf<String?>(null)
    val booting = mutableStateOf(false)
    val restoreFailed = mutableStateOf(false)
    val restoreErrorKey = mutableStateOf<String?>(null)
    val restoreAttempt = mutableStateOf(0)
    var firebaseAuth: FirebaseAuth? = FirebaseAuth.getInstance()
    private val providers = listOf(AuthProviderConfig("google.com", "Google", "google"), AuthProviderConfig("apple.com", "Apple", "apple"))

    @Composable
    fun Content() {
        val scope = rememberCoroutineScope()
        val signedIn = user.value
        val logout = {
            logoutCurrentSession(
                api, scope, signingOut, push, { biometricEnabled.value = biometricStore.isBiometricLoginEnabled() }, snackbar, user,
                guestLanguage, savedLanguage, themePreview, loginError, accepting, completing,
            )
        }
        val provider = { key: String, browser: Boolean ->
            startProviderLogin(
                activity, providers, firebaseAuth, api, scope, user, isLoggingIn, isProviderLogin, isBiometricLogin, loginError,
                activeProvider, browserAvailable, activity, browserPending, googleFields, accountMode, prefs, savedLanguage,
                themePreview, accepting, completing, providerJob, key, browser,
            )
        }
        when {
            booting.value -> AppStartupScreen("Loading your session...")
            deviceLocked.value && signedIn != null && biometricEnabled.value -> MobileAppRootLockedContent(
                "es", activity, scope, api, deviceLocked, push, guestLanguage, savedLanguage, themePreview, {},
                unlockBusy, user, deviceLockEpoch, unlockError, signingOut, snackbar, loginError, accepting, completing,
            )()
            restoreFailed.value && signedIn == null -> SessionRecoveryScreen(
                message = MobileUserMessages.message(restoreErrorKey.value, "es"),
                eyebrow = MobileUserMessages.text("restore.retryTitle", "es"),
                okLabel = MobileUserMessages.text("restore.cancel", "es"),
                errorLabel = MobileUserMessages.text("restore.unavailable", "es"),
                sessionExpiredLabel = MobileUserMessages.text("restore.expired", "es"),
                accountLabel = MobileUserMessages.text("account.unknown", "es"),
                onRetry = {
                    booting.value = true
                    restoreFailed.value = false
                    restoreAttempt.value += 1
                },
                onClearSession = {
                    api.discardLocalSession()
                    hasBiometricCredentials.value = false
                    restoreFailed.value = false
                    restoreErrorKey.value = null
                },
                onResetSessionState = {
                    api.discardLocalSession()
                    hasBiometricCredentials.value = false
                },
            )
            signedIn == null && accountMode.value.isNotBlank() -> Text("registro:" + googleFields.value["email"])
            signedIn == null -> CompositionLocalProvider(LocalUiLanguage provides guestLanguage.value) {
                LoginScreen(
                    isLoggingIn = isLoggingIn.value,
                    isBiometricLoginInProgress = isBiometricLogin.value,
                    isProviderLoginInProgress = isProviderLogin.value,
                    activeProviderLoginKey = activeProvider.value,
                    loginError = loginError.value,
                    canUseBiometric = true,
                    biometricEnabled = biometricEnabled.value,
                    hasBiometricCredentials = hasBiometricCredentials.value,
                    providerLoginAvailable = firebaseAuth != null,
                    authProviders = providers,
                    onBiometricLogin = {
                        loginError.value = null
                        isBiometricLogin.value = true
                        promptBiometricAuth(activity, {
                            scope.launch {
                                restoreBiometricSession(
                                    api, biometricStore, snackbar, isBiometricLogin, biometricEnabled, hasBiometricCredentials,
                                    loginError, prefs, savedLanguage, themePreview, user, accepting, completing, guestLanguage,
                                )
                            }
                        }) { message ->
                            isBiometricLogin.value = false
                            if (message.isNotBlank()) loginError.value = message
                        }
                    },
                    onRegister = { accountMode.value = "register" },
                    onForgotPassword = { accountMode.value = "reset" },
                    onProviderLogin = { key -> provider(key, false) },
                    onLogin = { email, password ->
                        scope.launch {
                            performLogin(
                                api, email, password, snackbar, isLoggingIn, loginError, hasBiometricCredentials, prefs,
                                savedLanguage, themePreview, user, accepting, completing, guestLanguage,
                            )
                        }
                    },
                    snackbarHostState = snackbar,
                    onLanguageChange = { code ->
                        guestLanguage.value = normalizeLanguageCode(code)
                        prefs.edit().putString("guest_ui_language", guestLanguage.value).apply()
                    },
                    toggleTheme = {},
                    googleBrowserLoginEnabled = true,
                    onGoogleBrowserLogin = if (browserAvailable.value) ({ provider("google", true) }) else null,
                    onCancelGoogleBrowserLogin = if (browserPending.value) ({ providerJob.value?.cancel() }) else null,
                )
            }
            signedIn.requiresLegalConsent -> ComplianceConsentScreen(
                isAccepting = accepting.value,
                onAccept = { terms, privacy, cookies ->
                    scope.launch {
                        accepting.value = true
                        try {
                            val updated = api.acceptCompliance(terms, privacy, cookies)
                                .let { result -> result.data?.takeIf { result.ok } ?: throw IllegalStateException(result.error) }
                            applyUserSession(prefs, savedLanguage, themePreview, user, accepting, completing, updated)
                        } catch (error: Exception) {
                            snackbar.showSnackbar(error.message ?: MobileUserMessages.text("compliance.failed", savedLanguage.value))
                        } finally {
                            accepting.value = false
                        }
                    }
                },
                onOpenTerms = {}, onOpenPrivacy = {}, onOpenCookies = {}, onOpenLegalCenter = {},
                onLogout = logout,
                snackbarHostState = snackbar,
            )
            signedIn.requiresOnboarding -> OnboardingIntroScreen(
                role = signedIn.role,
                isCompleting = completing.value,
                onContinue = {
                    scope.launch {
                        completeOnboarding(api, snackbar, completing, prefs, savedLanguage, themePreview, user, accepting, guestLanguage)
                    }
                },
                onOpenTerms = {},
                onLogout = logout,
                snackbarHostState = snackbar,
            )
            else -> Column {
                Text("home:" + signedIn.email)
                SnackbarHost(snackbar)
            }
        }
    }
}
