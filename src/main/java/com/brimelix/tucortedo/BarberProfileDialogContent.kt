/*
 * Gives the barber profile dialog its rounded, elevated surface and forwards every argument
 * unchanged to BarberProfileDialogBody. The showAllServices and showAllReviews MutableState
 * objects are passed as the same instances, so the body and the caller share one expand state for
 * each list.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.Surface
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
import com.brimelix.tucortedo.mobile.MobileBadge
import com.brimelix.tucortedo.mobile.MobileBarber
import com.brimelix.tucortedo.mobile.MobileReview
import com.brimelix.tucortedo.mobile.MobileService
import java.util.Locale
import com.brimelix.tucortedo.mobile.NativeAppConfig

/**
 * Rounded dialog surface that holds the barber profile body.
 */
@Composable
internal fun BarberProfileDialogContent(
    loading: Boolean,
    barber: MobileBarber?,
    hasMapLocation: Boolean,
    onMap: () -> Unit,
    profileUrl: String,
    qrUrl: String,
    previewServices: List<MobileService>,
    hasMoreServices: Boolean,
    showAllServices: MutableState<Boolean>,
    topReviews: List<MobileReview>,
    hasMoreReviews: Boolean,
    showAllReviews: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onBookService: (MobileService) -> Unit,
) {
    // Material 3 Surface clips its content to the 18dp rounded shape, and its tonal elevation
    // tints the surface color so the dialog stands apart from the screen behind it.
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 4.dp,
    ) {
        // Each parameter maps by name to the body's parameter of the same name, so any new
        // parameter must be added both to this signature and to this call.
        BarberProfileDialogBody(
            loading = loading,
            barber = barber,
            hasMapLocation = hasMapLocation,
            onMap = onMap,
            profileUrl = profileUrl,
            qrUrl = qrUrl,
            previewServices = previewServices,
            hasMoreServices = hasMoreServices,
            showAllServices = showAllServices,
            topReviews = topReviews,
            hasMoreReviews = hasMoreReviews,
            showAllReviews = showAllReviews,
            onDismiss = onDismiss,
            onCopy = onCopy,
            onShare = onShare,
            onBookService = onBookService,
        )
    }
}

@Composable
private fun BarberProfileDialogBody(
    loading: Boolean,
    barber: MobileBarber?,
    hasMapLocation: Boolean,
    onMap: () -> Unit,
    profileUrl: String,
    qrUrl: String,
    previewServices: List<MobileService>,
    hasMoreServices: Boolean,
    showAllServices: MutableState<Boolean>,
    topReviews: List<MobileReview>,
    hasMoreReviews: Boolean,
    showAllReviews: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onBookService: (MobileService) -> Unit
) {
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
        // A profile opened from a link has no barber until the request answers.
        if (barber == null) return@Column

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
                    val baseUrl = NativeAppConfig.WEB_URL.trim().trimEnd(*charArrayOf())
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
                    "Sin calificaci\u00f3n"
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
                        onBook = { onBookService(service) }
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

// One badge of the barber: its label, with the detail under it when there is one.
@Composable
internal fun BadgeChip(badge: MobileBadge) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f))
    ) {
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
            Text(text = badge.label, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            if (badge.detail.isNotBlank()) {
                Text(text = badge.detail, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// One published review: stars, client, service, comment and date.
@Composable
internal fun ReviewCard(review: MobileReview) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        colors = CardDefaults.cardColors(containerColor = appSectionCardContainerColor())
    ) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = "\u2605".repeat(review.rating.coerceIn(0, 5)) + "\u2606".repeat(5 - review.rating.coerceIn(0, 5)),
                color = MaterialTheme.colorScheme.primary
            )
            Text(
                text = listOf(review.clientName.ifBlank { "Cliente" }, review.serviceName).filter { it.isNotBlank() }.joinToString(" - "),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall
            )
            if (review.comment.isNotBlank()) {
                Text(text = review.comment, style = MaterialTheme.typography.bodySmall)
            }
            if (review.createdAt.isNotBlank()) {
                Text(text = review.createdAt.take(10), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
