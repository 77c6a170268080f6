/*
 * Lays out the body of a location-picker dialog: a title, a hint, the native map, a summary of the
 * current choice, and cancel and confirm buttons. The map writes each pick into the shared
 * selection state. Because the body reads that state while composing, each pick recomposes the
 * summary and the confirm button's enabled flag. Cancel calls onDismiss, and confirm passes the
 * current selection to onLocationSelected. The caller owns selection and decides what both
 * callbacks do.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
internal fun LocationMapPickerBody(
    title: String,
    initialAddress: String,
    uiLanguage: String,
    selection: MutableState<MapLocationSelection?>,
    onDismiss: () -> Unit,
    onLocationSelected: (MapLocationSelection) -> Unit
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // This value is read during composition, so it subscribes to the state and is refreshed on
        // every recomposition after the map reports a new pick.
        val currentSelection = selection.value

        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = "Busca una direcci\u00f3n o toca el mapa para elegir la ubicaci\u00f3n.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // The map callback only replaces the state value and never calls onLocationSelected, so
        // confirming stays an explicit step.
        NativeMapPicker(
            initialAddress,
            uiLanguage,
            { next: MapLocationSelection ->
                selection.value = next
            }
        )

        val summary = buildString {

            if (currentSelection != null) {
                val cleanAddress: String =
                    currentSelection.address.trim()

                // A whitespace-only address counts as missing, and the summary falls back to raw
                // coordinates.
                if (cleanAddress.isNotBlank()) {
                    append("Seleccion actual: ")
                    append(cleanAddress)
                } else {
                    // Locale.US keeps a dot decimal separator, and the format prints six decimals,
                    // so a latitude of 4.5 shows as 4.500000.
                    append(
                        String.format(
                            Locale.US,
                            "Seleccion actual: %.6f, %.6f",
                            currentSelection.latitude,
                            currentSelection.longitude
                        )
                    )
                }
            } else {
                append("Selecciona una ubicaci\u00f3n en el mapa para continuar.")
            }
        }

        Text(
            text = summary,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {

            // The weighted spacer takes all free width, which pushes both buttons to the right end
            // of the row.
            Spacer(
                modifier = Modifier
                    .weight(1f))
            OutlinedButton(
                onClick = onDismiss
            ) {
                Text(
                    text = "Cancelar"
                )
            }
            Spacer(modifier = Modifier.size(8.dp))
            // The click handler rereads the live state rather than the composition snapshot, and
            // does nothing if it is null.
            Button(
                enabled = currentSelection != null,
                onClick = {
                    val selected = selection.value
                        ?: return@Button
                    onLocationSelected(selected)
                },
                content = {
                    Text(
                        text = "Usar esta ubicacion"
                    )
                }
            )
        }
    }
}
