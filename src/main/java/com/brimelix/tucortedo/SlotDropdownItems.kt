/*
 * Renders the slot menu's entries from the shared slot list; clicking an entry writes its slot
 * into the shared time state and clears the expanded flag, which closes the menu.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// One menu entry per available slot; picking one sets the time and closes the menu
@Composable
internal fun ColumnScope.SlotDropdownItems(
    slotOptions: MutableState<List<String>>,
    time: MutableState<String>,
    timeMenuExpanded: MutableState<Boolean>
) {
    // An empty list renders no entries, and duplicate strings render duplicate entries that set
    // the same time.
    slotOptions.value.forEach { slot ->
        DropdownMenuItem(
            text = { Text(slot) },
            onClick = remember(time, slot) {
                {
                    time.value = slot
                    timeMenuExpanded.value = false
                }
            }
        )
    }
}
