/*
 * Renders a card body that summarizes a payments overview: a title, a note that the figures are
 * local records and not a withdrawable balance, then a two-by-two grid of metric cards. The two
 * amount totals go through formatPaymentAmount with the single summaryCurrency passed in. The paid
 * and pending counts are shown as plain integers.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale

import com.brimelix.tucortedo.mobile.MobilePaymentsOverview

@Composable
internal fun ColumnScope.AccountOptionSummaryContent(
    overview: MobilePaymentsOverview,
    summaryCurrency: String,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Historial local de pagos", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Text("Registros locales; no representan saldo disponible para retiro.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Both cards in each row have weight 1f, so they split the row width equally after the
        // 8.dp gap. For example, a 300dp row gives each card 146dp.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The first card reads totalBarberAmount and the second reads totalAmount, and both
            // are formatted with the same summaryCurrency string.
            PaymentsMetricCard("Importe neto registrado", formatPaymentAmount(overview.totalBarberAmount, summaryCurrency), "Historial local", Modifier.weight(1f))
            PaymentsMetricCard("Total de pagos registrados", formatPaymentAmount(overview.totalAmount, summaryCurrency), "Historial local", Modifier.weight(1f))
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Counts are rendered with toString, so a zero count still shows its card with "0".
            PaymentsMetricCard("Pagos registrados", overview.paidCount.toString(), "Transacciones", Modifier.weight(1f))
            PaymentsMetricCard("Cobros pendientes", overview.pendingCount.toString(), "Transacciones", Modifier.weight(1f))
        }
    }
}

// Pesos dominicanos read "RD$ 1,250.00"; another currency leads with its code.
internal fun formatPaymentAmount(amount: Double, currency: String): String {
    val code = currency.trim().uppercase(Locale.ROOT)
    val prefix = if (code.isBlank() || code == "DOP") "RD$" else code
    return prefix + " " + String.format(Locale.US, "%,.2f", amount)
}

@Composable
internal fun PaymentsMetricCard(label: String, value: String, caption: String, modifier: Modifier = Modifier) {
    Card(modifier = modifier, colors = CardDefaults.cardColors(containerColor = appointmentHistoryCardContainerColor())) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(caption, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
