/*
 * Picks one tab of the home screen from the selectedScreen key and wires that tab's callbacks back
 * to state the caller owns. The class keeps no state of its own: every value arrives through the
 * constructor, and every change leaves through an on...Change lambda or navigateTo, so nothing
 * updates until the caller recomposes with new values. Cross-tab jumps first store a pending
 * appointment id or support prefill and then navigate, so the target tab can read it on its first
 * composition and clear it through its consumed callback. Messages go through AppStrings.get with
 * uiLanguage and are shown on the shared snackbar host in coroutines launched on scope.
 */
package com.brimelix.tucortedo

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the home scaffold: renders the tab that matches the selected screen.
private class NativeHomeContent(
    private val user: MobileUser,
    private val apiClient: MobileApiClient,
    private val realtimeChatUpdate: AppointmentRealtimeUpdate?,
    private val realtimeSupportUpdate: SupportCaseRealtimeUpdate?,
    private val appointmentRefreshTick: Int,
    private val onRefreshTickChange: (Int) -> Unit,
    private val isSavingProfile: Boolean,
    private val onIsSavingProfileChange: (Boolean) -> Unit,
    private val selectedScreen: String,
    private val onSelectedScreenChange: (String) -> Unit,
    private val screenHistory: List<String>,
    private val onScreenHistoryChange: (List<String>) -> Unit,
    private val pendingHomeAppointmentId: Int?,
    private val onPendingHomeAppointmentIdChange: (Int?) -> Unit,
    private val pendingSupportPrefill: SupportCasePrefill?,
    private val onPendingSupportPrefillChange: (SupportCasePrefill?) -> Unit,
    // Navigation of the enclosing home screen (updates screen, history and pending appointment).
    private val navigateTo: (String) -> Unit,
    private val role: String,
    private val currentThemePreference: String?,
    private val deepLinkBarberId: String?,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val uiLanguage: String,
    private val onThemePreviewChange: (String) -> Unit,
    private val onUserUpdated: (MobileUser) -> Unit,
    private val onUserRefreshed: (MobileUser) -> Unit,
    private val biometricAvailable: Boolean,
    private val biometricEnabled: Boolean,
    private val biometricHasCredentials: Boolean,
    private val biometricUnavailableReason: String?,
    private val onBiometricEnabledChange: (Boolean) -> Unit,
    private val onConfigureBiometricNow: suspend (String) -> String?,
    private val keepSessionOpen: Boolean,
    private val onKeepSessionOpenChange: (Boolean) -> Unit,
    private val onLogout: () -> Unit,
    private val pendingNotificationCount: Int,
    private val onPendingNotificationCountChange: (Int) -> Unit,
    private val onDeepLinkConsumed: () -> Unit,
) : @Composable () -> Unit {
    // The caller runs this as its composable content. Each composition reads the current
    // selectedScreen and emits exactly one tab, or nothing at all.
    @Composable
    override fun invoke() {
        // A key with no branch renders nothing. "appointments" and "barber_agenda" share
        // AppointmentsTab, and "account" and "payments" share AccountTab, which gets
        // selectedSection "payments" only for that key. Home opens an appointment under
        // "barber_agenda" when role equals "barber" and under "appointments" otherwise, so both
        // paths reach the same tab with the id preselected. A booking or refresh request passes
        // appointmentRefreshTick + 1, so a tick of 3 becomes 4 and the changed value reaches
        // AppointmentsTab. The gallery reads LocalUiLanguage.current rather than uiLanguage.
        when (selectedScreen) {
            "home" -> HomeTab(
                user = user,
                apiClient = apiClient,
                realtimeChatUpdate = realtimeChatUpdate,
                onOpenDestination = { destination ->
                    onPendingHomeAppointmentIdChange(null)
                    navigateTo(destination)
                },
                onOpenAppointment = { appointment ->
                    onPendingHomeAppointmentIdChange(appointment.id)
                    navigateTo(if (role == "barber") "barber_agenda" else "appointments")
                },
                onOpenSupport = { appointment, origin ->
                    onPendingSupportPrefillChange(buildSupportCasePrefill(appointment, origin))
                    navigateTo("support")
                },
            )

            "search" -> SearchTab(
                apiClient = apiClient,
                user = user,
                onBooked = {
                    onRefreshTickChange(appointmentRefreshTick + 1)
                    scope.launch { snackbarHostState.showSnackbar(AppStrings.get("Solicitud de cita enviada.", uiLanguage)) }
                },
                onMessage = { message -> scope.launch { snackbarHostState.showSnackbar(AppStrings.get(message, uiLanguage)) } },
                initialBarberId = deepLinkBarberId,
                onConsumeInitialBarberId = onDeepLinkConsumed,
            )

            "appointments", "barber_agenda" -> AppointmentsTab(
                apiClient = apiClient,
                appointmentRefreshTick = appointmentRefreshTick,
                realtimeChatUpdate = realtimeChatUpdate,
                onMessage = { message -> scope.launch { snackbarHostState.showSnackbar(AppStrings.get(message, uiLanguage)) } },
                onRefreshNeeded = { onRefreshTickChange(appointmentRefreshTick + 1) },
                onOpenSupport = { appointment, origin ->
                    onPendingSupportPrefillChange(buildSupportCasePrefill(appointment, origin))
                    navigateTo("support")
                },
                preselectedAppointmentId = pendingHomeAppointmentId,
                onPreselectedAppointmentConsumed = { onPendingHomeAppointmentIdChange(null) },
            )

            "support" -> SupportTab(
                user = user,
                apiClient = apiClient,
                realtimeSupportUpdate = realtimeSupportUpdate,
                prefillCase = pendingSupportPrefill,
                onPrefillConsumed = { onPendingSupportPrefillChange(null) },
                onMessage = { message -> scope.launch { snackbarHostState.showSnackbar(AppStrings.get(message, uiLanguage)) } },
            )

            "notifications" -> NotificationsTab(
                apiClient = apiClient,
                onMessage = { message -> scope.launch { snackbarHostState.showSnackbar(AppStrings.get(message, uiLanguage)) } },
                onAllRead = { onPendingNotificationCountChange(0) },
            )

            "barber_services" -> BarberServicesTab(
                apiClient = apiClient,
                onMessage = { message -> scope.launch { snackbarHostState.showSnackbar(AppStrings.get(message, uiLanguage)) } },
            )

            "gallery" -> GalleryDialog(
                api = apiClient,
                barberId = user.id,
                manage = true,
                lang = LocalUiLanguage.current,
                inline = true,
                close = {
                    navigateTo("account")
                },
            )

            "account", "payments" -> AccountTab(
                apiClient = apiClient,
                user = user,
                currentThemePreference = currentThemePreference,
                isSavingProfile = isSavingProfile,
                onPreviewTheme = onThemePreviewChange,
                onSaveProfile = { request ->
                    scope.launch {
                        // The flag is raised before the request starts, so AccountTab receives
                        // isSavingProfile true for as long as the save is running.
                        onIsSavingProfileChange(true)
                        // A throwable from the request, from onUserUpdated or from the success
                        // snackbar ends up in onFailure. If that snackbar throws after the update
                        // has gone through, the failure message is shown as well.
                        runCatching {
                            // The request is taken exactly as AccountTab built it, and this step
                            // suspends until the server replies. A refused save becomes the
                            // failure below, carrying the server's error text.
                            val result = apiClient.updateProfile(request)
                            val updated = result.data ?: throw IllegalStateException(result.error)
                            // The user the server returns replaces the one this class was built with.
                            onUserUpdated(updated)
                            // showSnackbar suspends until the snackbar is dismissed, so
                            // isSavingProfile stays true until this message goes away.
                            snackbarHostState.showSnackbar(
                                AppStrings.get("Perfil actualizado.", uiLanguage),
                            )
                        }.onFailure {
                            // The exception message is used as the lookup text for AppStrings.get.
                            // When the message is null, the fixed profile text is used instead.
                            snackbarHostState.showSnackbar(
                                AppStrings.get(
                                    it.message ?: "No se pudo actualizar el perfil.",
                                    uiLanguage,
                                ),
                            )
                        }
                        // This runs after success and also after a failure caught by runCatching,
                        // so a failed save clears the flag as well. It waits for whichever
                        // snackbar was shown.
                        onIsSavingProfileChange(false)
                    }
                },
                onRefreshUser = {
                    scope.launch {
                        // A refresh does not touch isSavingProfile, so AccountTab gets no busy
                        // state while it runs. The whole user returned by me() goes to
                        // onUserRefreshed; a failure shows the server's error text.
                        refreshUserProfile(apiClient, onUserRefreshed, snackbarHostState, uiLanguage)
                    }
                },
                selectedSection = if (selectedScreen == "payments") "payments" else "",
                onBackToParent = {
                    val parent = screenHistory.dropLast(1)
                    onScreenHistoryChange(parent.ifEmpty { listOf("home") })
                    onSelectedScreenChange(parent.lastOrNull() ?: "home")
                },
            )

            "security" -> SecurityTab(
                user = user,
                apiClient = apiClient,
                keepDeviceLinked = keepSessionOpen,
                biometricAvailable = biometricAvailable,
                biometricEnabled = biometricEnabled,
                biometricHasStoredCredentials = biometricHasCredentials,
                biometricUnavailableReason = biometricUnavailableReason,
                onBiometricEnabledChange = onBiometricEnabledChange,
                onConfigureBiometricNow = onConfigureBiometricNow,
                onKeepDeviceLinkedChange = { enabled ->
                    onKeepSessionOpenChange(enabled)
                    apiClient.setKeepSessionOpen(enabled)
                    scope.launch {
                        // Both caller state and apiClient are updated synchronously, before this
                        // coroutine starts. The snackbar only confirms a change that has already
                        // been applied.
                        snackbarHostState.showSnackbar(
                            if (enabled) {
                                // Chosen when enabled is true. It tells the user this device stays
                                // linked.
                                AppStrings.get("Este dispositivo permanecer\u00e1 enlazado.", uiLanguage)
                            } else {
                                // Chosen when enabled is false. It tells the user verification
                                // will be asked for at the next sign-in.
                                AppStrings.get("Se solicitar\u00e1 verificaci\u00f3n en el siguiente ingreso.", uiLanguage)
                            }
                        )
                    }
                },
                onMessage = { message -> scope.launch { snackbarHostState.showSnackbar(AppStrings.get(message, uiLanguage)) } },
                onUserUpdated = onUserUpdated,
                onLogout = onLogout,
            )
        }
    }
}

/**
 * Hands the home shell's state holders to NativeHomeContent as values and change callbacks, and
 * gives it the shell's navigation. Nothing shows without a signed-in user.
 */
@Composable
internal fun NativeHomeBody(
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
    isSavingProfile: MutableState<Boolean>,
) {
    val user = currentUser ?: return
    NativeHomeContent(
        user = user,
        apiClient = apiClient,
        realtimeChatUpdate = realtimeChatUpdate,
        realtimeSupportUpdate = realtimeSupportUpdate,
        appointmentRefreshTick = appointmentRefreshTick.intValue,
        onRefreshTickChange = { appointmentRefreshTick.intValue = it },
        isSavingProfile = isSavingProfile.value,
        onIsSavingProfileChange = { isSavingProfile.value = it },
        selectedScreen = selectedScreen.value,
        onSelectedScreenChange = { selectedScreen.value = it },
        screenHistory = screenHistory.value,
        onScreenHistoryChange = { screenHistory.value = it },
        pendingHomeAppointmentId = pendingHomeAppointmentId.value,
        onPendingHomeAppointmentIdChange = { pendingHomeAppointmentId.value = it },
        pendingSupportPrefill = pendingSupportPrefill.value,
        onPendingSupportPrefillChange = { pendingSupportPrefill.value = it },
        navigateTo = { navigateHome(selectedScreen, screenHistory, it) },
        role = role,
        currentThemePreference = currentThemePreference,
        deepLinkBarberId = deepLinkBarberId,
        context = context,
        scope = scope,
        snackbarHostState = snackbar,
        uiLanguage = uiLanguage,
        onThemePreviewChange = onThemePreviewChange,
        onUserUpdated = onUserUpdated,
        onUserRefreshed = onUserRefreshed,
        biometricAvailable = biometricAvailable,
        biometricEnabled = biometricEnabled,
        biometricHasCredentials = biometricHasCredentials,
        biometricUnavailableReason = biometricUnavailableReason,
        onBiometricEnabledChange = onBiometricEnabledChange,
        onConfigureBiometricNow = onConfigureBiometricNow,
        keepSessionOpen = keepSessionOpen.value,
        onKeepSessionOpenChange = { keepSessionOpen.value = it },
        onLogout = onLogout,
        pendingNotificationCount = pendingNotificationCount.intValue,
        onPendingNotificationCountChange = { pendingNotificationCount.intValue = it },
        onDeepLinkConsumed = onDeepLinkConsumed,
    )()
}
