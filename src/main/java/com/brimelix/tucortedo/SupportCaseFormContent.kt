/*
 * Renders the form that opens a new support case and starts its creation. Content reads and writes
 * every value through a SupportCaseFormContent holder, whose fields are mostly Compose state
 * objects that the caller owns. Typing into the fields and tapping the chips changes that shared
 * state directly. Tapping the create button launches createSupportCase on the holder's coroutine
 * scope and passes it the same state objects.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileSupportCase
import com.brimelix.tucortedo.mobile.MobileSupportMessage
import kotlinx.coroutines.launch

/** Card content of the support tab for opening a new support case. */
@Composable
internal fun ColumnScope.Content(form: SupportCaseFormContent) {
    // Fields are stacked with 8 dp gaps and start-aligned, inside 12 dp of padding around the
    // card's content.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Nuevo caso de soporte", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            // Leaving the form only sets supportView to "home" and does not clear subject,
            // category, priority or message, so those values are still there if the form is opened
            // again from the same state.
            TextButton(onClick = { form.supportView.value = "home" }) { Text("Volver") }
        }
        // An id of 0 or less means no appointment is linked, so the card is skipped. A positive
        // id, for example 42, shows the appointment summary above the subject.
        if (form.linkedAppointmentId.intValue > 0) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                colors = CardDefaults.cardColors(
                    containerColor = appointmentHistoryCardContainerColor(),
                ),
            ) {
                // The five linked-appointment states are passed through unchanged, so what the
                // summary shows comes from whatever last wrote them.
                supportLinkedAppointmentContent(
                    linkedAppointmentId = form.linkedAppointmentId,
                    linkedAppointmentOrigin = form.linkedAppointmentOrigin,
                    linkedAppointmentServiceName = form.linkedAppointmentServiceName,
                    linkedAppointmentStartTime = form.linkedAppointmentStartTime,
                    linkedAppointmentStatus = form.linkedAppointmentStatus,
                )
            }
        }
        // The text fields are locked while creatingCase is true, so the subject and message cannot
        // be edited while a create request is running.
        OutlinedTextField(
            value = form.subject.value,
            onValueChange = { form.subject.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !form.creatingCase.value,
            label = { Text("Asunto") },
            singleLine = true,
        )
        Text("Categoría", style = MaterialTheme.typography.labelLarge)
        // Each chip row scrolls sideways with its own remembered scroll state, so a long option
        // list does not wrap or squeeze the chips.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each option pairs a stored key (first) with a display label (second), and only the
            // key is written to category. If the current category matches no key, no chip appears
            // selected. The chips are not disabled while creatingCase is true.
            form.categoryOptions.forEach { option ->
                FilterChip(
                    selected = form.category.value == option.first,
                    onClick = { form.category.value = option.first },
                    label = { Text(option.second) },
                    colors = FilterChipDefaults.filterChipColors(),
                )
            }
        }
        Text("Prioridad", style = MaterialTheme.typography.labelLarge)
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Priority follows the same key and label rule as category, using priorityOptions and
            // the priority state.
            form.priorityOptions.forEach { option ->
                FilterChip(
                    selected = form.priority.value == option.first,
                    onClick = { form.priority.value = option.first },
                    label = { Text(option.second) },
                    colors = FilterChipDefaults.filterChipColors(),
                )
            }
        }
        // The message field starts at three lines tall and grows to at most six before it scrolls
        // internally.
        OutlinedTextField(
            value = form.initialMessage.value,
            onValueChange = { form.initialMessage.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !form.creatingCase.value,
            label = { Text("Mensaje") },
            maxLines = 6,
            minLines = 3,
        )
        Button(
            onClick = {
                form.scope.launch {
                    // The holders themselves are passed instead of their current values. The
                    // coroutine therefore reads the latest subject, category and other values at
                    // the moment it runs, and anything it writes, such as creatingCase, recomposes
                    // this form.
                    createSupportCase(
                        apiClient = form.apiClient,
                        onMessage = form.onMessage,
                        creatingCase = form.creatingCase,
                        subject = form.subject,
                        category = form.category,
                        priority = form.priority,
                        initialMessage = form.initialMessage,
                        linkedAppointmentId = form.linkedAppointmentId,
                        linkedAppointmentOrigin = form.linkedAppointmentOrigin,
                        linkedAppointmentServiceName = form.linkedAppointmentServiceName,
                        linkedAppointmentStartTime = form.linkedAppointmentStartTime,
                        linkedAppointmentStatus = form.linkedAppointmentStatus,
                        selectedCaseId = form.selectedCaseId,
                        cases = form.cases,
                        supportView = form.supportView,
                        loadingMoreCases = form.loadingMoreCases,
                        loadingCases = form.loadingCases,
                        casesNextOffset = form.casesNextOffset,
                        casesHasMore = form.casesHasMore,
                        messages = form.messages,
                        messagesHasMore = form.messagesHasMore,
                        messagesNextBeforeId = form.messagesNextBeforeId,
                        loadingOlderMessages = form.loadingOlderMessages,
                        loadingMessages = form.loadingMessages,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = form.canCreateCase,
        ) { Text(if (form.creatingCase.value) "Creando..." else "Crear caso") }
    }
}

/**
 * Bundles everything Content needs into one parameter. Most members are MutableState or
 * MutableIntState objects owned by the caller, so writes made by the form or by createSupportCase
 * are seen wherever the same objects are read. canCreateCase is a plain Boolean fixed when the
 * holder is built, so the button's enabled flag only changes when a new holder is passed in.
 * categoryOptions and priorityOptions are pairs of stored key and display label, in the order the
 * chips appear.
 */
internal class SupportCaseFormContent(
    val subject: MutableState<String>,
    val category: MutableState<String>,
    val priority: MutableState<String>,
    val initialMessage: MutableState<String>,
    val scope: kotlinx.coroutines.CoroutineScope,
    val apiClient: MobileApiClient,
    val onMessage: (String) -> Unit,
    val creatingCase: MutableState<Boolean>,
    val linkedAppointmentId: MutableIntState,
    val linkedAppointmentOrigin: MutableState<String>,
    val linkedAppointmentServiceName: MutableState<String>,
    val linkedAppointmentStartTime: MutableState<String>,
    val linkedAppointmentStatus: MutableState<String>,
    val canCreateCase: Boolean,
    val categoryOptions: List<Pair<String, String>>,
    val priorityOptions: List<Pair<String, String>>,
    val selectedCaseId: MutableIntState,
    val cases: MutableState<List<MobileSupportCase>>,
    val supportView: MutableState<String>,
    val loadingMoreCases: MutableState<Boolean>,
    val loadingCases: MutableState<Boolean>,
    val casesNextOffset: MutableIntState,
    val casesHasMore: MutableState<Boolean>,
    val messages: MutableState<List<MobileSupportMessage>>,
    val messagesHasMore: MutableState<Boolean>,
    val messagesNextBeforeId: MutableIntState,
    val loadingOlderMessages: MutableState<Boolean>,
    val loadingMessages: MutableState<Boolean>,
)

// Summary of the appointment a new case is about: its number, service, time and status.
@Composable
internal fun supportLinkedAppointmentContent(
    linkedAppointmentId: MutableIntState,
    linkedAppointmentOrigin: MutableState<String>,
    linkedAppointmentServiceName: MutableState<String>,
    linkedAppointmentStartTime: MutableState<String>,
    linkedAppointmentStatus: MutableState<String>,
) {
    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("Cita vinculada #${linkedAppointmentId.intValue}", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
        if (linkedAppointmentServiceName.value.isNotBlank()) {
            Text(linkedAppointmentServiceName.value, style = MaterialTheme.typography.bodyMedium)
        }
        Text(
            listOf(linkedAppointmentStartTime.value, linkedAppointmentStatus.value, linkedAppointmentOrigin.value)
                .filter { it.isNotBlank() }.joinToString(" \u00b7 "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
