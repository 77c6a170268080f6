/*
 * The payments entry: how appointments are paid (PayPal, from the payments section) and, for a
 * barber, the state of the PayPal account that receives the payouts. The compact form is the one
 * note the booking dialog shows above its notes field.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun PaymentPortalEntry(language: String, sellerLinkStatus: String? = null, compact: Boolean = false) {
    val note = localizeUiText("Las citas se pagan con PayPal desde la seccion Pagos.", language)
    if (compact) {
        Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        return
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = appSectionCardContainerColor()),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(localizeUiText("Pagos con PayPal", language), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // Only a barber's overview carries a link status; the client parses it to one of these.
            val status = when (sellerLinkStatus) {
                "active" -> "Cuenta de cobros activa."
                "pending", "review" -> "Cuenta de cobros en revision."
                "revoked" -> "Cuenta de cobros desvinculada."
                "unlinked" -> "Cuenta de cobros sin vincular."
                "unknown" -> "Estado de la cuenta de cobros desconocido."
                else -> null
            }
            if (status != null) {
                Text(localizeUiText(status, language), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
