/*
 * Builds the home screen's Material 3 top app bar from values fixed at construction: a title, a
 * drawer menu button with an optional badge, and trailing actions for language and theme preview.
 * The class keeps no state of its own. On each composition it creates new NativeHomeNavigationIcon
 * and NativeHomeActions instances and invokes them at once, handing the actions the bar's
 * RowScope. To change what the bar shows, a caller builds it with new values and invokes it again.
 */
package com.brimelix.tucortedo

import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser

import kotlinx.coroutines.CoroutineScope

/**
 * The opt-in is required because TopAppBar and TopAppBarDefaults.topAppBarColors are marked
 * experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
class NativeHomeTopBar(
    private val screenTitle: String,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val appMenuBadgeCount: Int,
    private val uiLanguage: String,
    private val apiClient: MobileApiClient,
    private val onUserUpdated: (MobileUser) -> Unit,
    private val snackbar: SnackbarHostState,
    private val onThemePreviewChange: (String) -> Unit,
    private val currentThemePreference: String,
) {
    @Composable
    operator fun invoke() {
        // The colour scheme is read once, so all four bar slots come from the same theme; the
        // navigation and action icons both use primary.
        val colors = MaterialTheme.colorScheme

        // The actions slot runs with a RowScope receiver, which is why `this` is passed to
        // NativeHomeActions.
        TopAppBar(
            title = { NativeHomeTitle(screenTitle) },
            navigationIcon = {
                NativeHomeNavigationIcon(
                    scope = scope,
                    drawerState = drawerState,
                    appMenuBadgeCount = appMenuBadgeCount,
                )()
            },
            actions = {
                NativeHomeActions(
                    uiLanguage = uiLanguage,
                    scope = scope,
                    apiClient = apiClient,
                    onUserUpdated = onUserUpdated,
                    snackbar = snackbar,
                    onThemePreviewChange = onThemePreviewChange,
                    currentThemePreference = currentThemePreference,
                )(this)
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = colors.surface,
                navigationIconContentColor = colors.primary,
                titleContentColor = colors.onSurface,
                actionIconContentColor = colors.primary,
            ),
        )
    }
}
