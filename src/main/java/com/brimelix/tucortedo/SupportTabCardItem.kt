/*
 * Shows one support-tab card whose body is chosen by the shared supportView string state. The two
 * buttons write SUPPORT_VIEW_STAFF or SUPPORT_VIEW_CASES into that state, and the next
 * recomposition shows either StaffSolicitationForm or SupportCasesPane. The function keeps no
 * state of its own: every MutableState and MutableIntState is owned by the caller and passed
 * straight through. Both panes therefore share the same cases, selectedCaseId and message paging
 * values, and the form also receives supportView itself.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileSupportCase
import com.brimelix.tucortedo.mobile.MobileSupportMessage

import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch

// Lazy list item of the support tab: an outlined card that switches between the request form and the case list.
@Composable
internal fun LazyItemScope.SupportTabCardItem(
    isAnalyst: Boolean,
    activeCases: Int,
    supportView: MutableState<String>,
    linkedAppointmentId: MutableIntState,
    linkedAppointmentOrigin: MutableState<String>,
    linkedAppointmentServiceName: MutableState<String>,
    linkedAppointmentStartTime: MutableState<String>,
    linkedAppointmentStatus: MutableState<String>,
    subject: MutableState<String>,
    initialMessage: MutableState<String>,
    category: MutableState<String>,
    priority: MutableState<String>,
    scope: CoroutineScope,
    apiClient: MobileApiClient,
    onMessage: (String) -> Unit,
    cases: MutableState<List<MobileSupportCase>>,
    loadingMoreCases: MutableState<Boolean>,
    loadingCases: MutableState<Boolean>,
    casesNextOffset: MutableIntState,
    casesHasMore: MutableState<Boolean>,
    selectedCaseId: MutableIntState,
    messages: MutableState<List<MobileSupportMessage>>,
    messagesHasMore: MutableState<Boolean>,
    messagesNextBeforeId: MutableIntState,
    loadingOlderMessages: MutableState<Boolean>,
    loadingMessages: MutableState<Boolean>,
) {
    // The card fills the list width and gets a 1dp border in the theme's outline color, with its
    // container color taken from appSectionCardContainerColor.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = appSectionCardContainerColor()),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        // The 14dp padding and 10dp spacing apply evenly to the header, the button row and
        // whichever pane is showing.
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The header receives only isAnalyst and activeCases, so it does not react to the view
            // switch or to any loading flags.
            SupportHeader(isAnalyst = isAnalyst, activeCases = activeCases)
            // Both buttons use weight(1f), so they split the row width equally. Their labels are
            // limited to one line with an ellipsis, so on a narrow screen the text is cut off
            // rather than making one button taller than the other.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                // The click only writes the constant. Because supportView is read below during
                // composition, the write triggers a recomposition that swaps in the form.
                Button(
                    onClick = { supportView.value = SUPPORT_VIEW_STAFF },
                    modifier = Modifier.weight(1f),
                    colors = if (supportView.value == SUPPORT_VIEW_STAFF) {
                        // Filled colors mark the button whose constant matches the current
                        // supportView, so exactly one button looks active at a time.
                        ButtonDefaults.buttonColors()
                    } else {
                        // The inactive button keeps the Button shape but uses outlined colors,
                        // because no separate border is passed to it.
                        ButtonDefaults.outlinedButtonColors()
                    },
                ) { Text("Enviar solicitud", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                // This button mirrors the first one, writing SUPPORT_VIEW_CASES so the next
                // recomposition shows the case list.
                Button(
                    onClick = { supportView.value = SUPPORT_VIEW_CASES },
                    modifier = Modifier.weight(1f),
                    colors = if (supportView.value == SUPPORT_VIEW_CASES) {
                        // The cases button takes filled colors only when supportView equals
                        // SUPPORT_VIEW_CASES.
                        ButtonDefaults.buttonColors()
                    } else {
                        // Any other supportView value, including one that matches neither
                        // constant, leaves this button outlined.
                        ButtonDefaults.outlinedButtonColors()
                    },
                ) { Text("Mis casos", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
            // Only SUPPORT_VIEW_CASES selects the case pane; every other string falls to the form.
            // For example, an empty supportView shows the form, while neither button is drawn with
            // filled colors.
            when (supportView.value) {
                // The case pane gets two separate paging cursors: casesNextOffset with
                // casesHasMore for the case list, and messagesNextBeforeId with messagesHasMore
                // for the selected case's messages. Each cursor has its own loading flags.
                SUPPORT_VIEW_CASES -> SupportCasesPane(
                    isAnalyst = isAnalyst,
                    loadingCases = loadingCases,
                    loadingMoreCases = loadingMoreCases,
                    apiClient = apiClient,
                    casesNextOffset = casesNextOffset,
                    casesHasMore = casesHasMore,
                    cases = cases,
                    loadingMessages = loadingMessages,
                    selectedCaseId = selectedCaseId,
                    messages = messages,
                    messagesNextBeforeId = messagesNextBeforeId,
                    messagesHasMore = messagesHasMore,
                    scope = scope,
                    onMessage = onMessage,
                    loadingOlderMessages = loadingOlderMessages,
                )

                else -> StaffSolicitationForm(
                    linkedAppointmentId = linkedAppointmentId,
                    linkedAppointmentOrigin = linkedAppointmentOrigin,
                    linkedAppointmentServiceName = linkedAppointmentServiceName,
                    linkedAppointmentStartTime = linkedAppointmentStartTime,
                    linkedAppointmentStatus = linkedAppointmentStatus,
                    subject = subject,
                    initialMessage = initialMessage,
                    category = category,
                    priority = priority,
                    apiClient = apiClient,
                    scope = scope,
                    onMessage = onMessage,
                    cases = cases,
                    selectedCaseId = selectedCaseId,
                    messages = messages,
                    messagesHasMore = messagesHasMore,
                    messagesNextBeforeId = messagesNextBeforeId,
                    supportView = supportView,
                )
            }
        }
    }
}

internal const val SUPPORT_VIEW_STAFF = "staff"
internal const val SUPPORT_VIEW_CASES = "cases"

@Composable
private fun SupportHeader(isAnalyst: Boolean, activeCases: Int) {
    Text(
        text = if (isAnalyst) "Mesa de soporte m\u00f3vil" else "Centro de soporte",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
    Text("Casos activos: $activeCases", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
}

// The staff request form: subject and message, sent with the category and priority held by the
// caller and the linked appointment if any; the new case then opens in the case list.
@Composable
private fun StaffSolicitationForm(
    linkedAppointmentId: MutableIntState,
    linkedAppointmentOrigin: MutableState<String>,
    linkedAppointmentServiceName: MutableState<String>,
    linkedAppointmentStartTime: MutableState<String>,
    linkedAppointmentStatus: MutableState<String>,
    subject: MutableState<String>,
    initialMessage: MutableState<String>,
    category: MutableState<String>,
    priority: MutableState<String>,
    apiClient: MobileApiClient,
    scope: CoroutineScope,
    onMessage: (String) -> Unit,
    cases: MutableState<List<MobileSupportCase>>,
    selectedCaseId: MutableIntState,
    messages: MutableState<List<MobileSupportMessage>>,
    messagesHasMore: MutableState<Boolean>,
    messagesNextBeforeId: MutableIntState,
    supportView: MutableState<String>,
) {
    val sending = remember { mutableStateOf(false) }
    if (linkedAppointmentId.intValue > 0) {
        Card(colors = CardDefaults.cardColors(containerColor = appointmentHistoryCardContainerColor())) {
            supportLinkedAppointmentContent(linkedAppointmentId, linkedAppointmentOrigin, linkedAppointmentServiceName,
                linkedAppointmentStartTime, linkedAppointmentStatus)
        }
    }
    OutlinedTextField(
        value = subject.value,
        onValueChange = { subject.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !sending.value,
        label = { Text("Asunto") },
        singleLine = true,
    )
    OutlinedTextField(
        value = initialMessage.value,
        onValueChange = { initialMessage.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !sending.value,
        label = { Text("Mensaje") },
        maxLines = 6,
        minLines = 3,
    )
    Button(
        onClick = {
            sending.value = true
            scope.launch {
                val result = apiClient.createSupportCase(subject.value, category.value, priority.value, initialMessage.value,
                    linkedAppointmentId.intValue, linkedAppointmentOrigin.value)
                sending.value = false
                val created = result.data
                if (!result.ok || created == null) {
                    onMessage(result.error ?: "No se pudo crear el caso.")
                    return@launch
                }
                cases.value = listOf(created) + cases.value.filter { it.id != created.id }
                selectedCaseId.intValue = created.id
                messages.value = emptyList()
                messagesHasMore.value = false
                messagesNextBeforeId.intValue = 0
                subject.value = ""
                initialMessage.value = ""
                linkedAppointmentId.intValue = 0
                onMessage("Solicitud enviada.")
                supportView.value = SUPPORT_VIEW_CASES
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !sending.value && subject.value.isNotBlank() && initialMessage.value.isNotBlank(),
    ) { Text(if (sending.value) "Enviando..." else "Enviar solicitud") }
}

// The staff case list, with load-more, and the selected case's conversation below it.
@Composable
private fun LazyItemScope.SupportCasesPane(
    isAnalyst: Boolean,
    loadingCases: MutableState<Boolean>,
    loadingMoreCases: MutableState<Boolean>,
    apiClient: MobileApiClient,
    casesNextOffset: MutableIntState,
    casesHasMore: MutableState<Boolean>,
    cases: MutableState<List<MobileSupportCase>>,
    loadingMessages: MutableState<Boolean>,
    selectedCaseId: MutableIntState,
    messages: MutableState<List<MobileSupportMessage>>,
    messagesNextBeforeId: MutableIntState,
    messagesHasMore: MutableState<Boolean>,
    scope: CoroutineScope,
    onMessage: (String) -> Unit,
    loadingOlderMessages: MutableState<Boolean>,
) {
    // The pane is one view of its own; the loader's view holder only lives here.
    val paneView = remember { mutableStateOf(SUPPORT_VIEW_CASES) }
    if (loadingCases.value && cases.value.isEmpty()) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
    if (!loadingCases.value && cases.value.isEmpty()) {
        Text("A\u00fan no tienes casos.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    cases.value.forEach { case -> SupportCaseRow(case, isAnalyst) { selectedCaseId.intValue = case.id } }
    if (casesHasMore.value) {
        SupportTabCasesItem(scope, apiClient, paneView, onMessage, loadingMoreCases, loadingCases, casesNextOffset, cases,
            casesHasMore, selectedCaseId, messages, messagesHasMore, messagesNextBeforeId, loadingOlderMessages, loadingMessages)
    }
    cases.value.firstOrNull { it.id == selectedCaseId.intValue }?.let { selectedCase ->
        SupportConversation(isAnalyst, selectedCase, scope, apiClient, onMessage, cases, messages, messagesHasMore,
            messagesNextBeforeId, loadingOlderMessages, loadingMessages)
    }
}
