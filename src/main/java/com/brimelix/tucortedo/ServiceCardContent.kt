/*
 * Renders one service as a full-width row: a left column stacks the service name, a
 * duration-and-price line and a pricing summary from homePricingSummaryForService, and a button on
 * the right passes this same service back through onBook. As a ColumnScope extension it can only
 * be called inside a Column.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brimelix.tucortedo.mobile.MobileService
import java.util.Locale

// Card content for one service in the barber profile: details on the left, book button on the right.
@Composable
internal fun ColumnScope.ServiceCardContent(
    onBook: (MobileService) -> Unit,
    service: MobileService,
) {
    // SpaceBetween on a full-width row pins the button to the right edge, and vertical centering
    // keeps it level with the text stack.
    Row(
        modifier = Modifier.fillMaxWidth().then(Modifier.padding(10.dp)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column only the width the button leaves, so long names wrap
        // rather than pushing the button out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = service.name,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium
            )
            // Locale.US keeps a dot and two decimals whatever the device locale, so 30 minutes at
            // a price of 450.5 shows "30 min - RD$ 450.50".
            Text(
                text = (service.durationMinutes.toString() + " min - RD$ ") + String.format(
                    Locale.US,
                    "%.2f",
                    service.price
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = homePricingSummaryForService(service),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The click only reports which service was chosen; any booking work happens in the
        // caller's onBook.
        OutlinedButton(
            onClick = { onBook(service) },
            content = { Text("Reservar") }
        )
    }
}

// What a home visit adds to this service, from its home pricing mode.
internal fun homePricingSummaryForService(service: MobileService): String {
    val baseFee = service.homeBaseFee ?: 0.0
    return when (service.homePricingMode) {
        "per_km" -> String.format(Locale.US, "A domicilio: RD$ %.2f + RD$ %.2f por km", baseFee, service.homePricePerKm ?: 0.0)
        "fixed" -> String.format(Locale.US, "A domicilio: RD$ %.2f adicionales", baseFee)
        "region" -> "A domicilio: segun la zona"
        else -> "Precio en el local"
    }
}
