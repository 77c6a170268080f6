package com.brimelix.tucortedo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.brimelix.tucortedo.mobile.MobileBarber
import com.brimelix.tucortedo.mobile.MobileReview
import com.brimelix.tucortedo.mobile.MobileService
import java.util.Locale

private class BarberProfileDialogContent(
    private val loading: Boolean,
    private val barber: MobileBarber,
    private val hasMapLocation: Boolean,
    private val onMap: () -> Unit,
    private val profileUrl: String,
    private val qrUrl: String,
    private val previewServices: List<MobileService>,
    private val hasMoreServices: Boolean,
    private val showAllServices: MutableState<Boolean>,
    private val topReviews: List<MobileReview>,
    private val hasMoreReviews: Boolean,
    private val showAllReviews: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val onCopy: () -> Unit,
    private val onShare: () -> Unit,
    private val onBook: (MobileService) -> Unit
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Perfil del barbero",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "Cerrar")
                }
            }

            if (loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val profilePhotoPath = barber.profilePhotoPath
                // Resolves the stored photo path against the backend base URL
                val photoUrl = remember(profilePhotoPath) {
                    val path = barber.profilePhotoPath.trim().trimStart(*charArrayOf())
                    if (path.isBlank()) {
                        ""
                    } else {
                        val baseUrl = "https://app.barbers.example".trim().trimEnd(*charArrayOf())
                        if (baseUrl.isBlank()) "" else "$baseUrl$path"
                    }
                }
                val photoModifier = Modifier
                    .size(82.dp)
                    .clip(CircleShape)
                    .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)

                if (photoUrl.isNotBlank()) {
                    AsyncImage(
                        model = photoUrl,
                        contentDescription = "Foto del barbero",
                        modifier = photoModifier,
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(
                        modifier = photoModifier.background(MaterialTheme.colorScheme.surfaceVariant),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = "Sin foto", style = MaterialTheme.typography.bodySmall)
                    }
                }

                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    val fullName = barber.fullName
                    val name = if (fullName.isBlank()) "Barbero" else fullName
                    Text(
                        text = name,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    val ratingText = if (barber.barberRating > 0.0 && barber.barberRatingCount > 0) {
                        String.format(Locale.US, "", barber.barberRating, barber.barberRatingCount)
                    } else {
                        "Sin calificaci\u00c3\u00b3n"
                    }
                    Text(text = ratingText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    if (barber.servicesCount > 0) {
                        Text(
                            text = "${barber.servicesCount} servicios completados",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    if (barber.experienceLabel.isNotBlank()) {
                        Text(
                            text = barber.experienceLabel,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    if (barber.shopName.isNotBlank()) {
                        Text(
                            text = barber.shopName,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    if (barber.shopZone.isNotBlank()) {
                        Text(
                            text = barber.shopZone,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            if (barber.shopAddress.isNotBlank()) {
                Text(
                    text = barber.shopAddress,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (hasMapLocation) {
                OutlinedButton(onClick = onMap, modifier = Modifier.fillMaxWidth()) {
                    Text("Ver en mapa")
                }
            }

            if (barber.badges.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    barber.badges.forEach { badge ->
                        BadgeChip(badge)
                    }
                }
            }

            if (profileUrl.isNotBlank()) {
                Text(
                    text = profileUrl,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(onClick = onCopy) {
                        Text("Copiar enlace")
                    }
                    Button(onClick = onShare) {
                        Text("Compartir")
                    }
                }
                if (qrUrl.isNotBlank()) {
                    AsyncImage(
                        model = qrUrl,
                        contentDescription = "Codigo QR",
                        modifier = Modifier
                            .size(140.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Fit
                    )
                }
            }

            Text(text = "Servicios", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            if (barber.services.isEmpty()) {
                Text(
                    text = "Este barbero no tiene servicios activos.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                previewServices.forEach { service ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                        colors = CardDefaults.cardColors(
                            containerColor = appSectionCardContainerColor()
                        )
                    ) {
                        ServiceCardContent(
                            service = service,
                            onClick = { onBook(service) }
                        )
                    }
                }
                if (hasMoreServices) {
                    TextButton(onClick = { showAllServices.value = true }) {
                        Text("Ver todos los servicios")
                    }
                }
            }

            Text(text = "Resenas destacadas", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            if (topReviews.isEmpty()) {
                Text(
                    text = "Aun no hay comentarios publicados.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                topReviews.forEach { review ->
                    ReviewCard(review)
                }
            }
            if (hasMoreReviews) {
                TextButton(onClick = { showAllReviews.value = true }) {
                    Text("Ver todas las resenas")
                }
            }
        }
    }
}
