/*
 * Renders the body of a dialog that asks the user to rate an appointment from one to five stars
 * and add an optional comment. The caller owns all state: star taps write into rating and typing
 * writes into comment, while every visible rating element reads the separately passed
 * clampedRating. The badge and filled-star colors come in as toneBackground and toneText, and
 * darkTheme only switches alpha levels. Nothing is sent from here: onConfirm receives the rating
 * and the trimmed comment, and onDismiss is shared by HeaderIcon and the "Despues" button.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileAppointment
import com.brimelix.tucortedo.ui.theme.StatusBookedBg
import com.brimelix.tucortedo.ui.theme.StatusBookedBgDark
import com.brimelix.tucortedo.ui.theme.StatusBookedInk
import com.brimelix.tucortedo.ui.theme.StatusBookedInkDark
import com.brimelix.tucortedo.ui.theme.StatusCancelledBg
import com.brimelix.tucortedo.ui.theme.StatusCancelledBgDark
import com.brimelix.tucortedo.ui.theme.StatusCancelledInk
import com.brimelix.tucortedo.ui.theme.StatusCancelledInkDark
import com.brimelix.tucortedo.ui.theme.StatusCompletedBg
import com.brimelix.tucortedo.ui.theme.StatusCompletedBgDark
import com.brimelix.tucortedo.ui.theme.StatusCompletedInk
import com.brimelix.tucortedo.ui.theme.StatusCompletedInkDark
import kotlinx.coroutines.launch

/**
 * Stateless apart from the two MutableState values handed in. The caller must remember them across
 * recompositions and derive clampedRating from rating, or a tap never shows up on screen.
 */
@Composable
private fun ReviewDialogContent(
    dialogShape: RoundedCornerShape,
    darkTheme: Boolean,
    comment: MutableState<String>,
    onDismiss: () -> Unit,
    appointment: MobileAppointment,
    toneBackground: Color,
    clampedRating: Int,
    toneText: Color,
    rating: MutableState<Int>,
    activeStarTint: Color,
    inactiveStarTint: Color,
    onConfirm: (Int, String) -> Unit,
) {
    // Clipping comes before background and border so the gradient brush fills only the rounded
    // dialogShape. The outline is more opaque in dark theme (0.72 against 0.46).
    Box(
                modifier = Modifier
                    .clip(dialogShape)
                    .background(appBackgroundBrush())
                    .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = if (darkTheme) 0.72f else 0.46f), dialogShape)
            ) {
                // Scroll is applied before padding, so the 20dp inset scrolls with the content. A
                // tall form on a short screen stays reachable instead of being cut off.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // weight(1f) gives this text column all the row width left after the fixed
                        // 42dp circle and the 12dp gap, so long headings wrap instead of pushing
                        // the circle off screen.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Surface(
                                shape = RoundedCornerShape(999.dp),
                                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.88f)
                            ) {
                                Text(
                                    text = "Calificacion",
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                    style = MaterialTheme.typography.labelLarge,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            Text(
                                "Califica tu experiencia",
                                style = MaterialTheme.typography.headlineSmall,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                "Tu opinion ayuda a mejorar el servicio y a destacar a los mejores profesionales.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        // The 42dp circle hosts HeaderIcon, which receives onDismiss, the same
                        // callback used by the "Despues" button.
                        Surface(
                            modifier = Modifier.size(42.dp),
                            shape = CircleShape,
                            color = MaterialTheme.colorScheme.surface.copy(alpha = if (darkTheme) 0.26f else 0.9f),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.28f))
                        ) {
                            HeaderIcon(onDismiss)
                        }
                    }

                    // AppointmentSummary gets the appointment unchanged; this surface only
                    // supplies the card shape, tint and border.
                    Surface(
                        shape = RoundedCornerShape(24.dp),
                        color = MaterialTheme.colorScheme.surface.copy(alpha = if (darkTheme) 0.78f else 0.92f),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.22f))
                    ) {
                        AppointmentSummary(appointment)
                    }

                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The badge and the filled star circles share toneBackground, so whatever
                        // tone the caller picks for the current rating colors both together.
                        Surface(
                            shape = RoundedCornerShape(999.dp),
                            color = toneBackground
                        ) {
                            RatingBadge(clampedRating, toneText)
                        }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Stars are numbered 1 to 5 from index + 1, and a star is filled when
                            // its number is at most clampedRating. With clampedRating 3, stars 1
                            // to 3 are filled and 4 and 5 are not; tapping star 4 sets
                            // rating.value to 4. Every tap sets a value from 1 to 5, so no tap
                            // here can set the rating back to 0.
                            repeat(5) { index ->
                                val filled = index + 1 <= clampedRating
                                Surface(
                                    modifier = Modifier
                                        .size(56.dp)
                                        .clickable { rating.value = index + 1 },
                                    shape = CircleShape,
                                    color = if (filled) toneBackground.copy(alpha = if (darkTheme) 0.56f else 0.84f) else MaterialTheme.colorScheme.surface.copy(alpha = if (darkTheme) 0.18f else 0.92f),
                                    border = BorderStroke(1.dp, if (filled) toneText.copy(alpha = 0.28f) else MaterialTheme.colorScheme.outline.copy(alpha = 0.26f))
                                ) {
                                    StarIcon(filled, index + 1, activeStarTint, inactiveStarTint)
                                }
                            }
                        }
                        // Shows clampedRating, not rating.value, so this label always matches the
                        // filled stars and the badge.
                        Text(
                            text = "$clampedRating de 5 estrellas",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The supporting line is chosen by reviewRatingSupportingText from the
                        // same clampedRating and is centered, since its length varies with the
                        // rating.
                        Text(
                            text = reviewRatingSupportingText(clampedRating),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }

                    // take(600) keeps only the first 600 characters of every edit, so a
                    // 700-character paste is cut to 600 rather than rejected. minLines and
                    // maxLines bound only the field's visible height, not how much text it holds.
                    OutlinedTextField(
                        value = comment.value,
                        onValueChange = { comment.value = it.take(600) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Comentario (opcional)") },
                        placeholder = { Text("Cuentanos como fue la atencion o que podria mejorar.") },
                        supportingText = { Text("Maximo 600 caracteres") },
                        maxLines = 5,
                        minLines = 3
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Dismissing leaves rating and comment untouched in the caller's state.
                        OutlinedButton(onClick = onDismiss) {
                            Text("Despues")
                        }
                        // Submitting sends clampedRating and the comment with surrounding
                        // whitespace trimmed, so a blank comment arrives as an empty string. The
                        // button is disabled whenever clampedRating falls outside 1..5, for
                        // example at 0.
                        Button(
                            onClick = { onConfirm(clampedRating, comment.value.trim()) },
                            enabled = clampedRating in 1..5,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary
                            )
                        ) {
                            Text("Enviar resena")
                        }
                    }
                }
            }
}

// The review dialog for a ReviewTarget: it owns the rating (0 until a star is tapped, which keeps
// "Enviar resena" off) and the comment, picks the tone from the rating and sends reviewAppointment.
@Composable
internal fun ReviewDialog(
    target: ReviewTarget,
    apiClient: MobileApiClient,
    onMessage: (String) -> Unit,
    onDismiss: () -> Unit,
    onReviewed: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val rating = remember { mutableStateOf(0) }
    val comment = remember { mutableStateOf("") }
    val clampedRating = rating.value.coerceIn(0, 5)
    val darkTheme = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val (toneBackground, toneText) = when (clampedRating) {
        0 -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
        1, 2 -> if (darkTheme) StatusCancelledBgDark to StatusCancelledInkDark else StatusCancelledBg to StatusCancelledInk
        3 -> if (darkTheme) StatusBookedBgDark to StatusBookedInkDark else StatusBookedBg to StatusBookedInk
        else -> if (darkTheme) StatusCompletedBgDark to StatusCompletedInkDark else StatusCompletedBg to StatusCompletedInk
    }
    // The dialog takes its width from the screen rather than from its content.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxWidth(0.92f)) {
            ReviewDialogContent(
                dialogShape = RoundedCornerShape(28.dp),
                darkTheme = darkTheme,
                comment = comment,
                onDismiss = onDismiss,
                appointment = target.appointment,
                toneBackground = toneBackground,
                clampedRating = clampedRating,
                toneText = toneText,
                rating = rating,
                activeStarTint = Color(0xFFE0A526),
                inactiveStarTint = MaterialTheme.colorScheme.outline,
                onConfirm = { stars, text ->
                    scope.launch {
                        val result = apiClient.reviewAppointment(target.appointment.id, stars, text.ifBlank { null })
                        if (result.ok) {
                            onMessage("Gracias por tu resena.")
                            onReviewed()
                        } else {
                            onMessage(result.error ?: "No fue posible enviar la resena.")
                        }
                    }
                },
            )
        }
    }
}

@Composable
private fun HeaderIcon(onDismiss: () -> Unit) {
    IconButton(onClick = onDismiss) {
        Icon(Icons.Filled.Close, contentDescription = "Cerrar")
    }
}

@Composable
private fun AppointmentSummary(appointment: MobileAppointment) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(appointment.serviceName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text("Con ${appointment.barberName}", style = MaterialTheme.typography.bodyMedium)
        Text(
            appointmentTimeLabel(appointment.startTime),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun RatingBadge(rating: Int, toneText: Color) {
    Text(
        text = if (rating == 0) "Sin calificar" else "$rating/5",
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        color = toneText,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun StarIcon(filled: Boolean, index: Int, activeTint: Color, inactiveTint: Color) {
    Box(contentAlignment = Alignment.Center) {
        Icon(
            imageVector = if (filled) Icons.Filled.Star else Icons.Outlined.StarOutline,
            contentDescription = "Estrella $index",
            tint = if (filled) activeTint else inactiveTint,
            modifier = Modifier.size(30.dp)
        )
    }
}

private fun reviewRatingSupportingText(rating: Int): String = when (rating) {
    1 -> "Muy mala: cuentanos que salio mal."
    2 -> "Mala: algo no estuvo a la altura."
    3 -> "Regular: cumplio, pero puede mejorar."
    4 -> "Buena: una experiencia satisfactoria."
    5 -> "Excelente: recomendarias este servicio."
    else -> "Toca una estrella para calificar."
}
