/*
 * Draws the drawer menu button: a bordered, rounded surface holding NativeHomeMenuButton inside a
 * 56 dp box, with a CounterBadge pinned to the top-end corner when the count is positive. A tap
 * passes through rememberDebouncedOnClick to a remembered lambda. That lambda starts a coroutine
 * on the caller's scope and runs toggleNativeHomeDrawer with the drawer state.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NativeHomeNavigationIcon(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val appMenuBadgeCount: Int,
) {
    @Composable
    operator fun invoke() {
        // Keying remember on scope and drawerState keeps the same lambda instance across
        // recompositions, so the debounce wrapper gets a stable onClick until either key changes.
        val toggleMenu: () -> Unit = remember(scope, drawerState) {
            {
                scope.launch {
                    toggleNativeHomeDrawer(drawerState)
                }
            }
        }
        // The menu content receives only this wrapped handler and never toggleMenu directly.
        val onToggleMenu = rememberDebouncedOnClick(onClick = toggleMenu)

        Box(
            modifier = Modifier
                .size(56.dp)
                .padding(start = 6.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {
                NativeHomeMenuButton(onMenuClick = onToggleMenu)
            }
            // A count of zero or less draws no badge. A count of 3 draws a badge 2 dp left of and
            // 3 dp below the top-end corner of the 56 dp box.
            if (appMenuBadgeCount > 0) {
                CounterBadge(
                    count = appMenuBadgeCount,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = (-2).dp, y = 3.dp),
                )
            }
        }
    }
}
