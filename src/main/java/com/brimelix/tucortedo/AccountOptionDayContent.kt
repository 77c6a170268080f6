/*
 * Renders one day of a weekly availability editor: the day label, a chip that switches the day on
 * or off, and selectors for start and end times. Every edit builds a new map from the shared
 * state, replaces only this day's entry with a changed copy of the given entry, and assigns the
 * map back so readers of the state see the update.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each write puts a copy of entry under dayNumber, so entry must be the value currently stored for
 * that key, or edits made elsewhere to this day would be overwritten.
 */
@Composable
private fun ColumnScope.AccountOptionDayContent(
    dayLabel: String,
    entry: AvailabilityDayEntry,
    dayNumber: Int,
    weeklyAvailability: MutableState<Map<Int, AvailabilityDayEntry>>
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = dayLabel,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )
            FilterChip(
                selected = entry.enabled,
                onClick = {
                    weeklyAvailability.value = weeklyAvailability.value.toMutableMap().apply {
                        // Flips only enabled: an enabled entry is stored back disabled with its
                        // start and end kept. Other days are untouched, and a missing key is
                        // added.
                        put(dayNumber, entry.copy(enabled = !entry.enabled))
                    }
                },
                label = { ChipLabel(entry) }
            )
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The selectors are disabled when the day is off, but they still show the stored
            // times, so turning the day back on restores them.
            ScheduleTimeSelect(
                label = "Inicio",
                value = entry.start,
                enabled = entry.enabled,
                modifier = Modifier.fillMaxWidth()
            ) { selected ->
                weeklyAvailability.value = weeklyAvailability.value.toMutableMap().apply {
                    put(dayNumber, entry.copy(start = selected))
                }
            }
            ScheduleTimeSelect(
                label = "Fin",
                value = entry.end,
                enabled = entry.enabled,
                modifier = Modifier.fillMaxWidth()
            ) { selected ->
                weeklyAvailability.value = weeklyAvailability.value.toMutableMap().apply {
                    // Only end changes here. Start and enabled are taken from entry as last
                    // composed.
                    put(dayNumber, entry.copy(end = selected))
                }
            }
        }
    }
}

@Composable
private fun ChipLabel(entry: AvailabilityDayEntry) {
    Text(if (entry.enabled) "Abierto" else "Cerrado")
}

// A time picked from a list of half hours, 00:00 to 23:30.
@Composable
private fun ScheduleTimeSelect(
    label: String,
    value: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onSelected: (String) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        OutlinedButton(onClick = { expanded = true }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            Text("$label: $value")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            (0 until 48).map { "%02d:%02d".format(it / 2, it % 2 * 30) }.forEach { time ->
                DropdownMenuItem(
                    text = { Text(time) },
                    onClick = {
                        expanded = false
                        onSelected(time)
                    }
                )
            }
        }
    }
}
