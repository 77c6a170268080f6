/*
 * Shows a barber's QR code image, profile link and copy/share buttons, choosing a stacked column
 * or a side-by-side row from the width the enclosing BoxWithConstraints offers. Three local
 * composables build the pieces, and the chosen branch sets their modifiers and whether the link is
 * truncated. A blank URL makes its block emit nothing, while the buttons always appear.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Must be called inside a BoxWithConstraints content block, because maxWidth comes from that
 * receiver scope; the two callbacks go straight to the buttons.
 */
@Composable
internal fun BoxWithConstraintsScope.BarberQrLayout(
    qrUrl: String,
    profileUrl: String,
    onCopy: () -> Unit,
    onShare: () -> Unit
) {
    // Narrow screens stack the QR above the link and actions
    val compactQrLayout = maxWidth < 520.dp

    @Composable
    fun QrBlock(modifier: Modifier = Modifier) {
        // With a blank qrUrl no image is drawn, so in the wide layout the text column then takes
        // the whole row.
        if (qrUrl.isBlank()) return
        AsyncImage(
            model = qrUrl,
            contentDescription = "Codigo QR",
            modifier = modifier
                .size(150.dp)
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(16.dp)),
            contentScale = ContentScale.Fit
        )
    }

    @Composable
    fun LinkBlock(textOverflowEllipsis: Boolean) {
        // The ellipsis flag is true only in the wide layout, where the link is cut at two lines;
        // the stacked layout shows every line.
        if (profileUrl.isBlank()) return
        Text(
            profileUrl,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = if (textOverflowEllipsis) 2 else Int.MAX_VALUE,
            overflow = if (textOverflowEllipsis) TextOverflow.Ellipsis else TextOverflow.Clip
        )
    }

    @Composable
    fun ActionRow(modifier: Modifier = Modifier) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Equal weights split the row width evenly between both buttons, whatever their label
            // lengths.
            OutlinedButton(onClick = onCopy, modifier = Modifier.weight(1f)) {
                Text("Copiar link")
            }
            Button(onClick = onShare, modifier = Modifier.weight(1f)) {
                Text("Compartir")
            }
        }
    }

    if (compactQrLayout) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Centered in the stacked column; in the row the QR keeps its fixed 150dp at the
            // start.
            QrBlock(modifier = Modifier.align(Alignment.CenterHorizontally))
            LinkBlock(textOverflowEllipsis = false)
            ActionRow(modifier = Modifier.fillMaxWidth())
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            QrBlock()
            // Weight 1f gives this column all the width left after the 150dp QR and the 12dp gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                LinkBlock(textOverflowEllipsis = true)
                ActionRow(modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
