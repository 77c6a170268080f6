/*
 * Fills the scaffold's content area with a full-size box that is inset by the scaffold's inner
 * padding and painted with the app background brush. Inside it, NativeHomeBody receives every
 * argument unchanged. Shared state is passed as mutable holders rather than plain values, so
 * NativeHomeBody reads and writes the same objects the caller owns. That state covers the selected
 * screen, screen history, pending appointment, support prefill, notification count, refresh tick
 * and saving flag. The default content color is set to onBackground so text and icons inside
 * contrast with that background.
 */
package com.brimelix.tucortedo

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser

import kotlinx.coroutines.CoroutineScope

/**
 * Nothing is transformed here, since each parameter maps one-to-one onto a NativeHomeBody
 * argument. Adding a parameter to the body therefore means adding it to this signature and to the
 * forwarding call as well.
 */
@Composable
internal fun NativeHomeScaffoldContent(
    innerPadding: PaddingValues,
    currentUser: MobileUser?,
    apiClient: MobileApiClient,
    realtimeChatUpdate: AppointmentRealtimeUpdate?,
    pendingHomeAppointmentId: MutableState<Int?>,
    selectedScreen: MutableState<String>,
    screenHistory: MutableState<List<String>>,
    role: String,
    pendingSupportPrefill: MutableState<SupportCasePrefill?>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    uiLanguage: String,
    deepLinkBarberId: String?,
    onDeepLinkConsumed: () -> Unit,
    currentThemePreference: String,
    onThemePreviewChange: (String) -> Unit,
    onUserUpdated: (MobileUser) -> Unit,
    context: Context,
    onUserRefreshed: (MobileUser) -> Unit,
    biometricAvailable: Boolean,
    biometricEnabled: Boolean,
    biometricHasCredentials: Boolean,
    biometricUnavailableReason: String?,
    onBiometricEnabledChange: (Boolean) -> Unit,
    onConfigureBiometricNow: suspend (String) -> String?,
    keepSessionOpen: MutableState<Boolean>,
    onLogout: () -> Unit,
    pendingNotificationCount: MutableIntState,
    realtimeSupportUpdate: SupportCaseRealtimeUpdate?,
    appointmentRefreshTick: MutableIntState,
    isSavingProfile: MutableState<Boolean>
) {
    // Modifier order matters here. Padding comes before background, so the brush fills only the
    // area inside innerPadding and leaves the padded strip unpainted by this box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues = innerPadding)
            .background(appBackgroundBrush())
    ) {
        // Providing LocalContentColor here makes Text and Icon defaults inside the body use
        // onBackground, matching the background drawn above, unless a nested surface provides its
        // own color.
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
            // Callbacks and the coroutine scope are forwarded as given, so user updates, theme
            // previews, biometric changes and logout are all handled by whoever supplied them to
            // this composable.
            NativeHomeBody(
                currentUser = currentUser,
                apiClient = apiClient,
                realtimeChatUpdate = realtimeChatUpdate,
                pendingHomeAppointmentId = pendingHomeAppointmentId,
                selectedScreen = selectedScreen,
                screenHistory = screenHistory,
                role = role,
                pendingSupportPrefill = pendingSupportPrefill,
                scope = scope,
                snackbar = snackbar,
                uiLanguage = uiLanguage,
                deepLinkBarberId = deepLinkBarberId,
                onDeepLinkConsumed = onDeepLinkConsumed,
                currentThemePreference = currentThemePreference,
                onThemePreviewChange = onThemePreviewChange,
                onUserUpdated = onUserUpdated,
                context = context,
                onUserRefreshed = onUserRefreshed,
                biometricAvailable = biometricAvailable,
                biometricEnabled = biometricEnabled,
                biometricHasCredentials = biometricHasCredentials,
                biometricUnavailableReason = biometricUnavailableReason,
                onBiometricEnabledChange = onBiometricEnabledChange,
                onConfigureBiometricNow = onConfigureBiometricNow,
                keepSessionOpen = keepSessionOpen,
                onLogout = onLogout,
                pendingNotificationCount = pendingNotificationCount,
                realtimeSupportUpdate = realtimeSupportUpdate,
                appointmentRefreshTick = appointmentRefreshTick,
                isSavingProfile = isSavingProfile
            )
        }
    }
}
