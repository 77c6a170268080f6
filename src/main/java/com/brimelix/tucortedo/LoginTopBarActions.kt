/*
 * Adds optional login top-bar actions to a Row: the guest language menu and the theme toggle each
 * appear only when their callback is non-null, in that order.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.LoginTopBarActions(
    onGuestLanguageChange: ((String) -> Unit)?,
    onToggleTheme: (() -> Unit)?
) {
    if (onGuestLanguageChange != null) {
        GuestLanguageMenu(
            onGuestLanguageChange
        )
    }

    if (onToggleTheme != null) {
        BrandThemeToggle(
            onToggleTheme
        )
    }
}
