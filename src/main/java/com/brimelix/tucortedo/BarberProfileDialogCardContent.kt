/*
 * Shows one bookable service as a row: name, duration and price, then a pricing summary, with a
 * booking button on the right that hands the service back through the caller's callback. It is an
 * extension on ColumnScope, so it can only be placed inside a Column.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.brimelix.tucortedo.mobile.MobileService

import java.util.Locale

@Composable
private fun ColumnScope.BarberProfileDialogCardContent(
    service: MobileService,
    onBook: (MobileService) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the text column take all width left after the button, so long names wrap
        // instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(service.name, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            // Locale.US keeps a dot as decimal separator on any device locale, e.g. 30 minutes at
            // price 350.0 shows "30 min - RD$ 350.00".
            Text("${service.durationMinutes} min - RD$ ${String.format(Locale.US, "%.2f", service.price)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Text(homePricingSummaryForService(service), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Keyed on both onBook and service, the same click lambda survives recompositions, and a
        // new service rebuilds it so the button never books a stale one.
        val onBookService = remember(onBook, service) { { onBook(service) } }
        OutlinedButton(onClick = onBookService) { Text("Reservar") }
    }
}
