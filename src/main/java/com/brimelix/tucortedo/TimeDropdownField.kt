/*
 * Builds the read-only time picker: a text field that anchors a dropdown filled by
 * SlotDropdownItems, all driven by four MutableStates the caller owns. While slots are loading,
 * the field is disabled. An empty slot list blocks the menu from opening. When loading finishes
 * with no slots, an error icon is shown as the placeholder. Picking a slot updates time, which
 * this field then displays.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Read-only time field that opens the slot menu; disabled while slots are loading
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.TimeDropdownField(
    time: MutableState<String>,
    slotLoading: MutableState<Boolean>,
    slotOptions: MutableState<List<String>>,
    timeMenuExpanded: MutableState<Boolean>
) {
    val value = time.value
    val enabled = !slotLoading.value
    // The anchor toggles the menu only when slots exist and none are loading, so with an empty
    // list the field stays enabled but tapping it does nothing.
    val modifier =
        Modifier.fillMaxWidth()
            .menuAnchor(
                type = MenuAnchorType.PrimaryNotEditable,
                enabled = slotOptions.value.isNotEmpty() && !slotLoading.value
            )
    val onValueChange = remember { { _: String -> } }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        readOnly = true,
        label = { Text("Hora") },
        placeholder = { SlotPlaceholder(slotLoading, slotOptions) },
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = timeMenuExpanded.value)
        },
        singleLine = true
    )
    // Checking the list as well keeps the menu closed if the flag stays true after the slots empty
    // out.
    val menuExpanded = timeMenuExpanded.value && slotOptions.value.isNotEmpty()
    val onDismissRequest = remember { { timeMenuExpanded.value = false } }
    ExposedDropdownMenu(
        expanded = menuExpanded,
        onDismissRequest = onDismissRequest
    ) {
        SlotDropdownItems(slotOptions, time, timeMenuExpanded)
    }
}

@Composable
private fun SlotPlaceholder(
    slotLoading: MutableState<Boolean>,
    slotOptions: MutableState<List<String>>
) {
    if (!slotLoading.value && slotOptions.value.isEmpty()) {
        Icon(
            Icons.Default.ErrorOutline,
            contentDescription = null
        )
    }
}
