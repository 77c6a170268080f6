/*
 * The appointments tab: a client's appointments or a barber's agenda (the server's role decides),
 * filtered by status and sorted by start time. Each row offers the actions its flags allow:
 * confirm and start (can_confirm, can_start), complete (a barber's appointment in progress), cancel
 * (pending or confirmed, with the cancellation-fee choice), chat, review (can_review), report
 * (can_report), pay (payment_can_pay) and support. The list reloads when the refresh tick changes,
 * when a realtime chat update arrives and after each action, through onRefreshNeeded.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileApiResult
import com.brimelix.tucortedo.mobile.MobileAppointment
import com.brimelix.tucortedo.mobile.MobilePaymentItem
import com.brimelix.tucortedo.ui.theme.*
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

// Filters sent as listAppointments' status ("" lists every appointment).
private val APPOINTMENT_FILTERS = listOf(
    "upcoming" to "Proximas",
    "" to "Todas",
    "completed" to "Completadas",
    "cancelled" to "Canceladas",
)

// No can_cancel flag exists: an appointment can be cancelled while it has not started.
private val CANCELLABLE_STATUSES = setOf("pending", "confirmed")

@Composable
internal fun AppointmentsTab(
    apiClient: MobileApiClient,
    appointmentRefreshTick: Int,
    realtimeChatUpdate: AppointmentRealtimeUpdate?,
    onMessage: (String) -> Unit,
    onRefreshNeeded: () -> Unit,
    onOpenSupport: (MobileAppointment, String) -> Unit,
    preselectedAppointmentId: Int?,
    onPreselectedAppointmentConsumed: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val chatLang = LocalUiLanguage.current
    val statusFilter = rememberSaveable { mutableStateOf("upcoming") }
    val role = remember { mutableStateOf("client") }
    val appointments = remember { mutableStateOf<List<MobileAppointment>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    val nextOffset = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(true) }
    val busyId = remember { mutableStateOf<Int?>(null) }
    val focusedId = remember { mutableStateOf<Int?>(null) }
    val chatTarget = remember { mutableStateOf<MobileAppointment?>(null) }
    val cancelTarget = remember { mutableStateOf<MobileAppointment?>(null) }
    val reviewTarget = remember { mutableStateOf<ReviewTarget?>(null) }
    val reportTarget = remember { mutableStateOf<ReportTarget?>(null) }
    val paymentLoading = remember { mutableStateOf(false) }
    val paymentMessage = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val preselected by rememberUpdatedState(preselectedAppointmentId)

    suspend fun load(reset: Boolean) {
        loading.value = true
        val offset = if (reset) 0 else nextOffset.intValue
        val result = apiClient.listAppointments(statusFilter.value, limit = 20, offset = offset, forceRefresh = true)
        val payload = result.data
        if (result.ok && payload != null) {
            role.value = payload.role
            val merged = if (reset) payload.appointments else appointments.value + payload.appointments
            appointments.value = merged.distinctBy { it.id }.sortedWith(StartTimeComparator())
            hasMore.value = payload.hasMore
            nextOffset.intValue = payload.nextOffset
        } else {
            onMessage(result.error ?: "No fue posible cargar las citas.")
        }
        loading.value = false
    }

    LaunchedEffect(statusFilter.value, appointmentRefreshTick, realtimeChatUpdate) {
        load(reset = true)
        // An appointment opened from home is brought into view and outlined, then handed back.
        preselected?.let { id ->
            val index = appointments.value.indexOfFirst { it.id == id }
            if (index >= 0) {
                focusedId.value = id
                listState.animateScrollToItem(index + 1)
            }
            onPreselectedAppointmentConsumed()
        }
    }

    fun runAction(appointment: MobileAppointment, done: String, action: suspend () -> MobileApiResult<Unit>) {
        scope.launch {
            busyId.value = appointment.id
            val result = action()
            busyId.value = null
            if (result.ok) {
                onMessage(done)
                onRefreshNeeded()
            } else {
                onMessage(result.error ?: "No fue posible actualizar la cita.")
            }
        }
    }

    val isBarber = role.value == "barber"
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    if (isBarber) "Agenda del barbero" else "Mis citas",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    if (isBarber) "Confirma, inicia y completa las citas de tus clientes." else "Consulta, paga y da seguimiento a tus reservas.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    APPOINTMENT_FILTERS.forEach { (value, label) ->
                        FilterChip(
                            selected = statusFilter.value == value,
                            onClick = { statusFilter.value = value },
                            label = { Text(label) },
                        )
                    }
                }
            }
        }
        if (appointments.value.isEmpty()) {
            item {
                if (loading.value) {
                    CircularProgressIndicator(modifier = Modifier.padding(16.dp))
                } else {
                    Text("No hay citas para mostrar.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        items(appointments.value, key = { it.id }) { appointment ->
            AppointmentCard(
                appointment = appointment,
                isBarber = isBarber,
                busy = busyId.value == appointment.id || paymentLoading.value,
                focused = focusedId.value == appointment.id,
                onConfirm = { runAction(appointment, "Cita confirmada.") { apiClient.confirmAppointment(appointment.id) } },
                onStart = { runAction(appointment, "Cita iniciada.") { apiClient.startAppointment(appointment.id) } },
                onComplete = { runAction(appointment, "Cita completada.") { apiClient.completeAppointment(appointment.id) } },
                onCancel = { cancelTarget.value = appointment },
                onChat = { chatTarget.value = appointment },
                onReview = { reviewTarget.value = ReviewTarget(appointment) },
                onReport = { reportTarget.value = ReportTarget(appointment) },
                onPay = {
                    scope.launch {
                        startPaymentCheckout(apiClient, appointment.toPaymentItem(), context, paymentLoading, paymentMessage)
                        onMessage(paymentMessage.value)
                    }
                },
                onSupport = { onOpenSupport(appointment, "appointments") },
            )
        }
        if (hasMore.value) {
            item {
                OutlinedButton(onClick = { scope.launch { load(reset = false) } }, enabled = !loading.value) {
                    Text("Cargar mas citas")
                }
            }
        }
    }

    chatTarget.value?.let { appointment ->
        AppointmentChatDialog(
            apiClient = apiClient,
            appointment = appointment,
            realtimeChatUpdate = realtimeChatUpdate,
            chatLang = chatLang,
            onMessage = onMessage,
            onDismiss = {
                chatTarget.value = null
                onRefreshNeeded()
            },
        )
    }
    cancelTarget.value?.let { appointment ->
        CancelAppointmentDialog(
            appointment = appointment,
            onDismiss = { cancelTarget.value = null },
            onConfirm = { acceptFee ->
                cancelTarget.value = null
                runAction(appointment, "Cita cancelada.") { apiClient.cancelAppointment(appointment.id, acceptFee) }
            },
        )
    }
    reviewTarget.value?.let { target ->
        ReviewDialog(
            target = target,
            apiClient = apiClient,
            onMessage = onMessage,
            onDismiss = { reviewTarget.value = null },
            onReviewed = {
                reviewTarget.value = null
                onRefreshNeeded()
            },
        )
    }
    reportTarget.value?.let { target ->
        ReportDialog(
            target = target,
            isBarber = isBarber,
            apiClient = apiClient,
            onMessage = onMessage,
            onDismiss = { reportTarget.value = null },
            onReported = {
                reportTarget.value = null
                onRefreshNeeded()
            },
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppointmentCard(
    appointment: MobileAppointment,
    isBarber: Boolean,
    busy: Boolean,
    focused: Boolean,
    onConfirm: () -> Unit,
    onStart: () -> Unit,
    onComplete: () -> Unit,
    onCancel: () -> Unit,
    onChat: () -> Unit,
    onReview: () -> Unit,
    onReport: () -> Unit,
    onPay: () -> Unit,
    onSupport: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = appSectionCardContainerColor()),
        border = BorderStroke(
            if (focused) 2.dp else 1.dp,
            if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
        ),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(appointment.serviceName.ifBlank { "Cita #${appointment.id}" }, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(
                        if (isBarber) "Cliente: ${appointment.clientName}" else "Barbero: ${appointment.barberName}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                StatusChip(appointment.status)
            }
            Text(appointmentTimeLabel(appointment.startTime), style = MaterialTheme.typography.bodyMedium)
            Text(
                if (appointment.locationType == "home") "A domicilio: ${appointment.homeClientAddress}" else "En el local",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (isBarber && appointment.clientPhone.isNotBlank()) {
                Text("Telefono: ${appointment.clientPhone}", style = MaterialTheme.typography.bodySmall)
            }
            Text(
                "RD$ %.2f · Pago: %s".format(Locale.US, appointment.paymentAmountTotal, appointment.paymentStatusLabel),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            appointment.reviewRating?.let { Text("Calificacion: $it de 5", style = MaterialTheme.typography.bodySmall) }
            if (appointment.notes.isNotBlank()) {
                Text("Notas: ${appointment.notes}", style = MaterialTheme.typography.bodySmall)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (appointment.canConfirm) Button(onClick = onConfirm, enabled = !busy) { Text("Confirmar") }
                if (appointment.canStart) Button(onClick = onStart, enabled = !busy) { Text("Iniciar") }
                if (isBarber && appointment.status == "in_progress") Button(onClick = onComplete, enabled = !busy) { Text("Completar") }
                if (appointment.paymentCanPay) Button(onClick = onPay, enabled = !busy) { Text("Pagar") }
                OutlinedButton(onClick = onChat) {
                    Text(if (appointment.unreadMessageCount > 0) "Chat (${appointment.unreadMessageCount})" else "Chat")
                }
                if (appointment.canReview) OutlinedButton(onClick = onReview, enabled = !busy) { Text("Calificar") }
                if (appointment.status in CANCELLABLE_STATUSES) OutlinedButton(onClick = onCancel, enabled = !busy) { Text("Cancelar") }
                if (appointment.canReport) TextButton(onClick = onReport, enabled = !busy) { Text("Reportar") }
                TextButton(onClick = onSupport) { Text("Soporte") }
            }
        }
    }
}

// Chip for an appointment status, coloured from the Status* palettes of the theme.
@Composable
internal fun StatusChip(status: String) {
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val palette = when (status) {
        "pending", "confirmed", "booked" -> if (dark) StatusChipPalette(StatusBookedBgDark, StatusBookedBorderDark, StatusBookedInkDark) else StatusChipPalette(StatusBookedBg, StatusBookedBorder, StatusBookedInk)
        "in_progress" -> if (dark) StatusChipPalette(StatusInProgressBgDark, StatusInProgressBorderDark, StatusInProgressInkDark) else StatusChipPalette(StatusInProgressBg, StatusInProgressBorder, StatusInProgressInk)
        "completed" -> if (dark) StatusChipPalette(StatusCompletedBgDark, StatusCompletedBorderDark, StatusCompletedInkDark) else StatusChipPalette(StatusCompletedBg, StatusCompletedBorder, StatusCompletedInk)
        "expired", "no_show" -> if (dark) StatusChipPalette(StatusExpiredBgDark, StatusExpiredBorderDark, StatusExpiredInkDark) else StatusChipPalette(StatusExpiredBg, StatusExpiredBorder, StatusExpiredInk)
        "cancelled" -> if (dark) StatusChipPalette(StatusCancelledBgDark, StatusCancelledBorderDark, StatusCancelledInkDark) else StatusChipPalette(StatusCancelledBg, StatusCancelledBorder, StatusCancelledInk)
        else -> if (dark) StatusChipPalette(StatusInactiveBgDark, StatusInactiveBorderDark, StatusInactiveInkDark) else StatusChipPalette(StatusInactiveBg, StatusInactiveBorder, StatusInactiveInk)
    }
    val label = when (status) {
        "pending" -> "Pendiente"
        "confirmed", "booked" -> "Confirmada"
        "in_progress" -> "En curso"
        "completed" -> "Completada"
        "cancelled" -> "Cancelada"
        "expired", "no_show" -> "Vencida"
        else -> status
    }
    Surface(shape = RoundedCornerShape(999.dp), color = palette.container, border = BorderStroke(1.dp, palette.border)) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = palette.content,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// "lun 3 nov 2025 · 10:00" in the server's time zone; a time that doesn't parse is shown as sent.
internal fun appointmentTimeLabel(startTime: String): String {
    val date = parseDateTime(startTime) ?: return startTime
    return SimpleDateFormat("EEE d MMM yyyy · HH:mm", Locale.forLanguageTag("es-DO")).apply {
        timeZone = MobileApiClient.currentServerTimeZone()
    }.format(date)
}

private fun MobileAppointment.toPaymentItem() = MobilePaymentItem(
    appointmentId = id,
    appointmentStatus = status,
    startTime = startTime,
    serviceName = serviceName,
    counterpartName = barberName,
    paymentStatus = paymentStatus,
    paymentStatusLabel = paymentStatusLabel,
    paymentAmountTotal = paymentAmountTotal,
    paymentBarberAmount = paymentBarberAmount,
    paymentCurrency = paymentCurrency,
    paymentCanPay = paymentCanPay,
)

@Composable
private fun CancelAppointmentDialog(
    appointment: MobileAppointment,
    onDismiss: () -> Unit,
    onConfirm: (Boolean) -> Unit,
) {
    val acceptFee = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Cancelar cita") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${appointment.serviceName} · ${appointmentTimeLabel(appointment.startTime)}")
                Text(
                    "Si cancelas con poca anticipacion puede aplicarse un cargo por cancelacion.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(
                    modifier = Modifier.toggleable(value = acceptFee.value, role = Role.Checkbox, onValueChange = { acceptFee.value = it }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = acceptFee.value, onCheckedChange = null)
                    Text("Acepto el cargo por cancelacion si aplica.")
                }
            }
        },
        confirmButton = { Button(onClick = { onConfirm(acceptFee.value) }) { Text("Si, cancelar") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Volver") } },
    )
}

@Composable
private fun ReportDialog(
    target: ReportTarget,
    isBarber: Boolean,
    apiClient: MobileApiClient,
    onMessage: (String) -> Unit,
    onDismiss: () -> Unit,
    onReported: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val reason = remember { mutableStateOf("") }
    val details = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val appointment = target.appointment
    // Like the review dialog, it takes its width from the screen rather than from its fields.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.padding(horizontal = 24.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { Text("Reportar a ${if (isBarber) appointment.clientName else appointment.barberName}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = reason.value,
                    onValueChange = { reason.value = it.take(120) },
                    label = { Text("Motivo") },
                    singleLine = true,
                    enabled = !sending.value,
                )
                OutlinedTextField(
                    value = details.value,
                    onValueChange = { details.value = it.take(1000) },
                    label = { Text("Detalles (opcional)") },
                    minLines = 3,
                    enabled = !sending.value,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    scope.launch {
                        sending.value = true
                        val result = apiClient.reportUser(
                            appointment.id,
                            appointment.reportedUserId,
                            reason.value.trim().ifBlank { null },
                            details.value.trim().ifBlank { null },
                        )
                        sending.value = false
                        if (result.ok) {
                            onMessage("Reporte enviado.")
                            onReported()
                        } else {
                            onMessage(result.error ?: "No fue posible enviar el reporte.")
                        }
                    }
                },
                enabled = !sending.value,
            ) { Text("Enviar reporte") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}
