/*
 * The signed-in shell: a navigation drawer listing the screens the user's role reaches, a top bar
 * (NativeHomeTopBar) with the drawer button and its unread badge, the shared snackbar, and the
 * scaffold content that shows the selected screen. Navigation keeps a history so back returns to
 * the previous screen; a barber link arriving from outside opens the search screen.
 */
package com.brimelix.tucortedo

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Badge
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser
import com.brimelix.tucortedo.mobile.PushRegistrationManager
import kotlinx.coroutines.launch

/**
 * Owns the shell's navigation, badge and pending state and passes them to
 * NativeHomeScaffoldContent as MutableState holders, so screens can change them. selectedScreen
 * always mirrors the last history entry, because navigateHome and the back handler update the two
 * together.
 */
@Composable
internal fun NativeHome(
    user: MobileUser,
    themePreference: String,
    apiClient: MobileApiClient,
    pushRegistrationManager: PushRegistrationManager,
    snackbarHostState: SnackbarHostState,
    canUseBiometric: Boolean,
    biometricEnabled: Boolean,
    hasBiometricCredentials: Boolean,
    biometricUnavailableMessage: String,
    onBiometricToggle: (Boolean) -> Unit,
    onEnrollBiometric: suspend (String) -> String?,
    onThemeChange: (String) -> Unit,
    onUserUpdated: (MobileUser) -> Unit,
    onUserRefreshed: (MobileUser) -> Unit,
    onLogout: () -> Unit,
    realtimeChatUpdate: AppointmentRealtimeUpdate?,
    realtimeSupportUpdate: SupportCaseRealtimeUpdate?,
    deepLinkBarberId: String?,
    onDeepLinkConsumed: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val uiLanguage = LocalUiLanguage.current
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Starts on "home", matching the single history entry.
    val selectedScreen = remember { mutableStateOf("home") }
    // Starts as ["home"]. The back handler never pops below one entry.
    val screenHistory = remember { mutableStateOf(listOf("home")) }
    val pendingHomeAppointmentId = remember { mutableStateOf<Int?>(null) }
    val pendingSupportPrefill = remember { mutableStateOf<SupportCasePrefill?>(null) }
    // Shared with the content screens, which may change it. It feeds both the drawer item badge
    // and the top bar badge.
    val pendingNotificationCount = remember { mutableIntStateOf(0) }
    val appointmentRefreshTick = remember { mutableIntStateOf(0) }
    val isSavingProfile = remember { mutableStateOf(false) }
    // Read from the client once, when first composed.
    val keepSessionOpen = remember { mutableStateOf(apiClient.isKeepSessionOpenEnabled()) }
    // Recomputed on each recomposition from the role. It drives both the drawer and the top bar
    // title.
    val options = homeMenuOptions(user.role)

    // The unread count behind the menu badge, read again when a chat or support event arrives.
    LaunchedEffect(user.id, realtimeChatUpdate, realtimeSupportUpdate) {
        // One item is enough, because only the unread count is read.
        val feed = apiClient.listNotifications(limit = 1, offset = 0, forceRefresh = true)
        // A failed call keeps the last count. A successful one with no data resets it to 0.
        if (feed.ok) pendingNotificationCount.intValue = feed.data?.unreadCount ?: 0
    }
    // A barber link is shown on the search screen, which opens its profile.
    LaunchedEffect(deepLinkBarberId) {
        // Keyed on the id, so the same id does not navigate twice, and clearing it to null does
        // nothing here.
        if (deepLinkBarberId != null) navigateHome(selectedScreen, screenHistory, "search")
    }
    // Enabled only while there is somewhere to return to; at the root the system back is left to
    // its default. Example: [home, search, account] becomes [home, search] and shows search.
    BackHandler(enabled = screenHistory.value.size > 1) {
        screenHistory.value = screenHistory.value.dropLast(1)
        selectedScreen.value = screenHistory.value.last()
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // Scrolls, so that every entry is reachable on a short screen.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // A blank name falls back to the app name.
                    Text(
                        text = user.name.ifBlank { "TuCorteDO" },
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(24.dp),
                    )
                    // Each click navigates at once. The drawer is closed in a coroutine because
                    // close() suspends while it animates.
                    options.forEach { option ->
                        NavigationDrawerItem(
                            label = { Text(AppStrings.get(option.label, uiLanguage)) },
                            icon = option.icon?.let { icon -> { Icon(icon, contentDescription = null) } },
                            badge = if (option.id == "notifications" && pendingNotificationCount.intValue > 0) {
                                { CounterBadge(count = pendingNotificationCount.intValue) }
                            } else null,
                            selected = selectedScreen.value == option.id,
                            onClick = {
                                navigateHome(selectedScreen, screenHistory, option.id)
                                scope.launch { drawerState.close() }
                            },
                            modifier = Modifier.padding(horizontal = 12.dp),
                        )
                    }
                    // Never marked selected. Logout runs right away, without waiting for the
                    // drawer to finish closing.
                    NavigationDrawerItem(
                        label = { Text(AppStrings.get("Cerrar sesión", uiLanguage)) },
                        icon = { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null) },
                        selected = false,
                        onClick = {
                            scope.launch { drawerState.close() }
                            onLogout()
                        },
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                }
            }
        },
    ) {
        // A screen that is not in the menu options gets the app name as its title.
        // NativeHomeTopBar's result is invoked with (), so it returns the composable that draws
        // the bar.
        Scaffold(
            topBar = {
                NativeHomeTopBar(
                    screenTitle = AppStrings.get(
                        options.firstOrNull { it.id == selectedScreen.value }?.label ?: "TuCorteDO",
                        uiLanguage,
                    ),
                    scope = scope,
                    drawerState = drawerState,
                    appMenuBadgeCount = pendingNotificationCount.intValue,
                    uiLanguage = uiLanguage,
                    apiClient = apiClient,
                    onUserUpdated = onUserUpdated,
                    snackbar = snackbarHostState,
                    onThemePreviewChange = onThemeChange,
                    currentThemePreference = themePreference,
                )()
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { innerPadding ->
            NativeHomeScaffoldContent(
                innerPadding = innerPadding,
                currentUser = user,
                apiClient = apiClient,
                realtimeChatUpdate = realtimeChatUpdate,
                pendingHomeAppointmentId = pendingHomeAppointmentId,
                selectedScreen = selectedScreen,
                screenHistory = screenHistory,
                role = user.role,
                pendingSupportPrefill = pendingSupportPrefill,
                scope = scope,
                snackbar = snackbarHostState,
                uiLanguage = uiLanguage,
                deepLinkBarberId = deepLinkBarberId,
                onDeepLinkConsumed = onDeepLinkConsumed,
                currentThemePreference = themePreference,
                onThemePreviewChange = onThemeChange,
                onUserUpdated = onUserUpdated,
                context = context,
                onUserRefreshed = onUserRefreshed,
                biometricAvailable = canUseBiometric,
                biometricEnabled = biometricEnabled,
                biometricHasCredentials = hasBiometricCredentials,
                biometricUnavailableReason = biometricUnavailableMessage,
                onBiometricEnabledChange = onBiometricToggle,
                onConfigureBiometricNow = onEnrollBiometric,
                keepSessionOpen = keepSessionOpen,
                onLogout = onLogout,
                pendingNotificationCount = pendingNotificationCount,
                realtimeSupportUpdate = realtimeSupportUpdate,
                appointmentRefreshTick = appointmentRefreshTick,
                isSavingProfile = isSavingProfile,
            )
        }
    }
}

// The screens NativeHomeContent switches on, as each role reaches them.
private fun homeMenuOptions(role: String): List<MenuOption> {
    // Any role other than barber, analyst or admin counts as a client, including an empty or
    // unknown one. Example: a client gets 8 entries, a barber 9, and an analyst or admin 5 (home,
    // notifications, support, account, security).
    val client = role != "barber" && role != "analyst" && role != "admin"
    // Each takeIf gives null when its role test fails, and listOfNotNull drops it. The remaining
    // order is the drawer order.
    return listOfNotNull(
        MenuOption("home", "Inicio", icon = Icons.Filled.Home),
        MenuOption("search", "Buscar barbero", icon = Icons.Filled.Search).takeIf { client },
        MenuOption("appointments", "Mis citas", icon = Icons.Filled.CalendarMonth).takeIf { client },
        MenuOption("barber_agenda", "Agenda", icon = Icons.Filled.CalendarMonth).takeIf { role == "barber" },
        MenuOption("barber_services", "Servicios", icon = Icons.Filled.ContentCut).takeIf { role == "barber" },
        MenuOption("gallery", "Galería", icon = Icons.Filled.PhotoLibrary).takeIf { role == "barber" },
        MenuOption("notifications", "Notificaciones", icon = Icons.Filled.Notifications),
        MenuOption("support", "Soporte", icon = Icons.Filled.SupportAgent),
        MenuOption("payments", "Pagos", icon = Icons.Filled.Payments).takeIf { client || role == "barber" },
        MenuOption("account", "Cuenta", icon = Icons.Filled.AccountCircle),
        MenuOption("security", "Seguridad", icon = Icons.Filled.Security),
    )
}

// Opening the screen already shown keeps the history as it is.
internal fun navigateHome(
    selectedScreen: MutableState<String>,
    screenHistory: MutableState<List<String>>,
    destination: String,
) {
    // Stops a repeated tap from stacking the same screen, so one back press always changes
    // screens. Returning to an earlier screen still appends it: home → search → home gives [home,
    // search, home].
    if (selectedScreen.value == destination) return
    screenHistory.value = screenHistory.value + destination
    selectedScreen.value = destination
}

@Composable
internal fun NativeHomeTitle(title: String) {
    // Long titles stay on one line and end in an ellipsis.
    Text(text = title, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
internal fun NativeHomeMenuButton(onMenuClick: () -> Unit) {
    // Draws only the icon. The caller decides what the click does.
    IconButton(onClick = onMenuClick) {
        Icon(Icons.Filled.Menu, contentDescription = "Menú")
    }
}

internal suspend fun toggleNativeHomeDrawer(drawerState: DrawerState) {
    // Picks the direction from the current state and suspends until the animation ends.
    if (drawerState.isOpen) drawerState.close() else drawerState.open()
}

@Composable
internal fun CounterBadge(count: Int, modifier: Modifier = Modifier) {
    Badge(modifier = modifier) {
        // Caps the shown count: 150 shows "99+", and 99 shows "99".
        Text(if (count > 99) "99+" else count.toString())
    }
}

// A second tap within half a second of the first is ignored, so a double tap doesn't open and
// close the drawer at once.
@Composable
internal fun rememberDebouncedOnClick(onClick: () -> Unit): () -> Unit {
    // Kept outside remember(onClick), so the last accepted time survives a new onClick. Starting
    // at 0 lets the first tap through.
    val lastClick = remember { mutableStateOf(0L) }
    // A new onClick yields a new wrapper, which shares the same timestamp.
    return remember(onClick) {
        {
            val now = System.currentTimeMillis()
            // Only accepted taps move the timestamp. With a first tap at t, a tap at t+300 is
            // ignored and one at t+600 passes.
            if (now - lastClick.value >= 500L) {
                lastClick.value = now
                onClick()
            }
        }
    }
}
