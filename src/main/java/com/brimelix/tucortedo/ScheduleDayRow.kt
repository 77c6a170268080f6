/*
 * One day of the registration schedule: the day's name, a switch that opens or closes it, and its
 * start and end times (HH:mm) while open. Every edit writes a changed copy of dayEntry under day
 * into a new map, so readers of weeklyAvailability see the update.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ScheduleDayRow(
    day: Int,
    dayEntry: AvailabilityDayEntry,
    language: String,
    weeklyAvailability: MutableState<Map<Int, AvailabilityDayEntry>>,
    busy: MutableState<Boolean>,
) {
    val dayLabel = translate(language, WEEK_DAY_OPTIONS.first { it.first == day }.second)
    val update = { entry: AvailabilityDayEntry ->
        weeklyAvailability.value = weeklyAvailability.value.toMutableMap().apply { put(day, entry) }
    }
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(dayLabel, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            Switch(
                checked = dayEntry.enabled,
                onCheckedChange = { update(dayEntry.copy(enabled = it)) },
                enabled = !busy.value,
                modifier = Modifier.semantics { contentDescription = dayLabel },
            )
        }
        if (dayEntry.enabled) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = dayEntry.start,
                    onValueChange = { update(dayEntry.copy(start = it.take(5))) },
                    enabled = !busy.value,
                    label = { Text(translate(language, "start")) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.weight(1f),
                )
                OutlinedTextField(
                    value = dayEntry.end,
                    onValueChange = { update(dayEntry.copy(end = it.take(5))) },
                    enabled = !busy.value,
                    label = { Text(translate(language, "end")) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
