/*
 * The support tab. It owns every support state holder and hands them to the support composables.
 * Clients and analysts move through supportView "home", "create", "history" and "conversation";
 * barbers get the staff card (SupportTabCardItem) with its request form and case list. A prefill
 * from an appointment opens the form with that appointment linked, and a realtime update of the
 * open case reloads its messages. The loaders below (requestCases, loadMessages,
 * createSupportCase) write their results into the same holders.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileSupportCase
import com.brimelix.tucortedo.mobile.MobileSupportMessage
import com.brimelix.tucortedo.mobile.MobileUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every holder is kept by remember with no key, so it lives as long as this composition and is
 * handed by reference to the composables and loaders, which write into it directly. A barber sees
 * only the staff card. Other users see a view chosen by the supportView string, and any value that
 * is not "create", "history" or "conversation" shows the home content.
 */
@Composable
internal fun SupportTab(
    user: MobileUser,
    apiClient: MobileApiClient,
    realtimeSupportUpdate: SupportCaseRealtimeUpdate?,
    prefillCase: SupportCasePrefill?,
    onPrefillConsumed: () -> Unit,
    onMessage: (String) -> Unit,
) {
    // "admin" is treated as an analyst. This flag blocks case creation, lets the user reply to
    // closed cases and shows requester names in case rows.
    val isAnalyst = user.role == "analyst" || user.role == "admin"
    // Only the exact role "barber" takes the staff path; every other role, including an unknown
    // one, gets the client/analyst views.
    val staffView = user.role == "barber"
    val scope = rememberCoroutineScope()
    // The start view is computed once, when the holder is first remembered; a later change of role
    // does not reset it.
    val supportView = remember { mutableStateOf(if (staffView) SUPPORT_VIEW_STAFF else "home") }
    // 0 means no appointment is linked. createSupportCase sends this value as it is and puts it
    // back to 0 after a success.
    val linkedAppointmentId = remember { mutableIntStateOf(0) }
    // "support" is the origin used when the form was not opened from an appointment;
    // createSupportCase restores it after each created case.
    val linkedAppointmentOrigin = remember { mutableStateOf("support") }
    val linkedAppointmentServiceName = remember { mutableStateOf("") }
    val linkedAppointmentStartTime = remember { mutableStateOf("") }
    val linkedAppointmentStatus = remember { mutableStateOf("") }
    val subject = remember { mutableStateOf("") }
    val initialMessage = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("general") }
    val priority = remember { mutableStateOf("medium") }
    val creatingCase = remember { mutableStateOf(false) }
    val cases = remember { mutableStateOf(emptyList<MobileSupportCase>()) }
    val loadingCases = remember { mutableStateOf(false) }
    val loadingMoreCases = remember { mutableStateOf(false) }
    // Holds the offset of the next page, taken from the server's feed. A reset ignores it and
    // always asks for offset 0.
    val casesNextOffset = remember { mutableIntStateOf(0) }
    val casesHasMore = remember { mutableStateOf(false) }
    // 0 means no case is open. requestCases sets it back to 0 when a reset list no longer contains
    // the selected case.
    val selectedCaseId = remember { mutableIntStateOf(0) }
    val messages = remember { mutableStateOf(emptyList<MobileSupportMessage>()) }
    val messagesHasMore = remember { mutableStateOf(false) }
    // Holds the beforeId sent when older messages are requested, taken from the thread's
    // nextBeforeMessageId.
    val messagesNextBeforeId = remember { mutableIntStateOf(0) }
    val loadingOlderMessages = remember { mutableStateOf(false) }
    val loadingMessages = remember { mutableStateOf(false) }
    // Either "all" or a status string; the history list compares it to each case's status with an
    // exact, case-sensitive match.
    val historyFilter = remember { mutableStateOf("all") }

    // Keyed on Unit, so it runs once when the tab enters composition: a forced reload of the first
    // page. If another case load is already running, this one is dropped by the busy check in
    // requestCases.
    LaunchedEffect(Unit) {
        requestCases(apiClient, onMessage, loadingMoreCases, loadingCases, casesNextOffset, cases, casesHasMore, selectedCaseId,
            supportView, messages, messagesHasMore, messagesNextBeforeId, loadingOlderMessages, loadingMessages, reset = true)
    }
    // Runs again each time prefillCase changes to a different value. The prefill overwrites
    // anything already typed in the form, empties the message and resets category and priority.
    // Barbers stay on the staff view, because their form lives in the staff card.
    // onPrefillConsumed comes last; if the caller then passes null, the effect restarts and stops
    // at the null check.
    LaunchedEffect(prefillCase) {
        val prefill = prefillCase ?: return@LaunchedEffect
        linkedAppointmentId.intValue = prefill.appointmentId
        linkedAppointmentOrigin.value = prefill.requestOrigin
        linkedAppointmentServiceName.value = prefill.serviceName
        linkedAppointmentStartTime.value = prefill.startTime
        linkedAppointmentStatus.value = prefill.status
        subject.value = prefill.subject
        initialMessage.value = ""
        category.value = "general"
        priority.value = "medium"
        supportView.value = if (staffView) SUPPORT_VIEW_STAFF else "create"
        onPrefillConsumed()
    }
    // Reloads only for the case that is open right now, as a forced refresh with silent = true, so
    // there is no spinner and no error message. Example: with case 12 open, an update for 12
    // reloads its messages and an update for 9 is ignored. A caseId of 0 or less never triggers a
    // reload.
    LaunchedEffect(realtimeSupportUpdate) {
        val update = realtimeSupportUpdate ?: return@LaunchedEffect
        if (update.caseId > 0 && update.caseId == selectedCaseId.intValue) {
            loadMessages(apiClient, onMessage, messages, messagesHasMore, messagesNextBeforeId, loadingOlderMessages, loadingMessages, cases, update.caseId, true, true, false)
        }
    }

    // Counts loaded cases whose status is not "closed" in any letter case. Cases on pages not yet
    // loaded are not counted. Example: statuses open, Closed, pending give 2.
    val activeCases = cases.value.count { !it.status.equals("closed", ignoreCase = true) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (staffView) {
            item {
                SupportTabCardItem(isAnalyst, activeCases, supportView, linkedAppointmentId, linkedAppointmentOrigin,
                    linkedAppointmentServiceName, linkedAppointmentStartTime, linkedAppointmentStatus, subject, initialMessage,
                    category, priority, scope, apiClient, onMessage, cases, loadingMoreCases, loadingCases, casesNextOffset,
                    casesHasMore, selectedCaseId, messages, messagesHasMore, messagesNextBeforeId, loadingOlderMessages, loadingMessages)
            }
            // Returning here adds no more items, so for barbers the staff card is the whole list
            // whatever supportView holds.
            return@LazyColumn
        }
        // Every view except "home" gets the header, including values the when below does not name.
        if (supportView.value != "home") item { SupportHeaderItem(supportView) }
        when (supportView.value) {
            "create" -> item {
                SupportSectionCard {
                    // canCreateCase is false for analysts, while a create call is in flight, and
                    // while the subject or the first message is blank.
                    Content(SupportCaseFormContent(subject, category, priority, initialMessage, scope, apiClient, onMessage,
                        creatingCase, linkedAppointmentId, linkedAppointmentOrigin, linkedAppointmentServiceName,
                        linkedAppointmentStartTime, linkedAppointmentStatus,
                        canCreateCase = !isAnalyst && !creatingCase.value && subject.value.isNotBlank() && initialMessage.value.isNotBlank(),
                        categoryOptions = SUPPORT_CATEGORY_OPTIONS, priorityOptions = SUPPORT_PRIORITY_OPTIONS,
                        selectedCaseId, cases, supportView, loadingMoreCases, loadingCases, casesNextOffset, casesHasMore,
                        messages, messagesHasMore, messagesNextBeforeId, loadingOlderMessages, loadingMessages))
                }
            }

            "history" -> {
                item {
                    SupportSectionCard {
                        SupportHistoryHeader(isAnalyst, supportView, scope, apiClient, onMessage, loadingMoreCases,
                            loadingCases, casesNextOffset, cases, casesHasMore, selectedCaseId, messages, messagesHasMore,
                            messagesNextBeforeId, loadingOlderMessages, loadingMessages, SUPPORT_HISTORY_FILTERS, historyFilter)
                            .invoke(this)
                    }
                }
                // An exact comparison, so a case is shown under "open" or "closed" only when its
                // status string matches that filter value exactly.
                val shown = cases.value.filter { historyFilter.value == "all" || it.status == historyFilter.value }
                // The empty text waits until loading ends, so it is not shown during the first
                // load.
                if (shown.isEmpty() && !loadingCases.value) item { Text("No hay casos para mostrar.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                // Rows are keyed by case id. requestCases drops ids already in the list when it
                // appends a page, so the keys stay unique.
                items(shown, key = { it.id }) { case ->
                    SupportCaseRow(case, isAnalyst) {
                        // The id is set before the view switch, so the conversation branch finds
                        // the case when it looks it up.
                        selectedCaseId.intValue = case.id
                        supportView.value = "conversation"
                    }
                }
                // The load-more item appears only while the last feed said more pages exist.
                if (casesHasMore.value) {
                    item {
                        SupportTabCasesItem(scope, apiClient, supportView, onMessage, loadingMoreCases, loadingCases, casesNextOffset,
                            cases, casesHasMore, selectedCaseId, messages, messagesHasMore, messagesNextBeforeId,
                            loadingOlderMessages, loadingMessages)
                    }
                }
            }

            "conversation" -> item {
                // The case is looked up in the loaded list. If it is missing, for example because
                // a reset dropped it, the history card is shown instead of the conversation.
                val selectedCase = cases.value.firstOrNull { it.id == selectedCaseId.intValue }
                if (selectedCase == null) {
                    SupportSectionCard {
                        SupportTabHistoryCard(supportView, scope, apiClient, onMessage, loadingMoreCases, loadingCases,
                            casesNextOffset, cases, casesHasMore, selectedCaseId, messages, messagesHasMore,
                            messagesNextBeforeId, loadingOlderMessages, loadingMessages)
                    }
                } else {
                    // The case object comes from the cases holder, so when loadMessages replaces
                    // that entry with the thread's copy, the status shown here follows it.
                    SupportConversation(isAnalyst, selectedCase, scope, apiClient, onMessage, cases, messages, messagesHasMore,
                        messagesNextBeforeId, loadingOlderMessages, loadingMessages)
                }
            }

            else -> item {
                // This branch covers "home" and any other view string.
                SupportSectionCard {
                    SupportTabContent(isAnalyst, activeCases, supportView, linkedAppointmentId, linkedAppointmentOrigin,
                        linkedAppointmentServiceName, linkedAppointmentStartTime, linkedAppointmentStatus, subject,
                        initialMessage, category, priority, scope, apiClient, onMessage, cases, loadingMoreCases, loadingCases,
                        casesNextOffset, casesHasMore, selectedCaseId, messages, messagesHasMore, messagesNextBeforeId,
                        loadingOlderMessages, loadingMessages).invoke(this)
                }
            }
        }
    }
}

/**
 * Each pair maps a server code to its label. SupportCaseRow shows the raw code for any code not
 * listed here.
 */
internal val SUPPORT_CATEGORY_OPTIONS = listOf(
    "general" to "General",
    "appointments" to "Citas",
    "payments" to "Pagos",
    "account" to "Cuenta",
    "technical" to "T\u00e9cnico",
)
internal val SUPPORT_PRIORITY_OPTIONS = listOf("low" to "Baja", "medium" to "Media", "high" to "Alta")
/**
 * The filter keys "open" and "closed" match the statuses that supportStatusLabel translates.
 */
private val SUPPORT_HISTORY_FILTERS = listOf("all" to "Todos", "open" to "Abiertos", "closed" to "Cerrados")

@Composable
private fun SupportSectionCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = appSectionCardContainerColor()),
        content = content,
    )
}

/**
 * The match ignores letter case, so "OPEN" also shows as "Abierto". Any other status is shown
 * unchanged.
 */
private fun supportStatusLabel(status: String): String = when (status.lowercase()) {
    "open" -> "Abierto"
    "closed" -> "Cerrado"
    else -> status
}

// One case of a list: number, subject, status, who asked (for analysts) and the last message.
@Composable
internal fun SupportCaseRow(case: MobileSupportCase, isAnalyst: Boolean, onOpen: () -> Unit) {
    Card(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = appointmentHistoryCardContainerColor()),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("#${case.id} \u00b7 ${case.subject}", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            // toMap() rebuilds the lookup on each composition. An unknown category or priority
            // falls back to its raw code.
            Text(
                supportStatusLabel(case.status) + " \u00b7 " + (SUPPORT_CATEGORY_OPTIONS.toMap()[case.category] ?: case.category) +
                    " \u00b7 " + (SUPPORT_PRIORITY_OPTIONS.toMap()[case.priority] ?: case.priority),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // The requester line is shown only to analysts, and only when a name is present.
            if (isAnalyst && case.requesterName.isNotBlank()) {
                Text("Solicitante: ${case.requesterName}", style = MaterialTheme.typography.bodySmall)
            }
            if (case.lastMessagePreview.isNotBlank()) {
                Text(case.lastMessagePreview, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

// The open case: its messages (older ones on demand) and the reply composer.
@Composable
internal fun LazyItemScope.SupportConversation(
    isAnalyst: Boolean,
    selectedCase: MobileSupportCase,
    scope: CoroutineScope,
    apiClient: MobileApiClient,
    onMessage: (String) -> Unit,
    cases: MutableState<List<MobileSupportCase>>,
    messages: MutableState<List<MobileSupportMessage>>,
    messagesHasMore: MutableState<Boolean>,
    messagesNextBeforeId: MutableIntState,
    loadingOlderMessages: MutableState<Boolean>,
    loadingMessages: MutableState<Boolean>,
) {
    // The draft is keyed on the case id, so opening a different case starts with an empty reply.
    // sendingMessage has no key.
    val replyMessage = remember(selectedCase.id) { mutableStateOf("") }
    val sendingMessage = remember { mutableStateOf(false) }
    // Each time the open case changes, its latest page is loaded with a forced refresh and the
    // spinner shown; this replaces any messages of the previous case.
    LaunchedEffect(selectedCase.id) {
        loadMessages(apiClient, onMessage, messages, messagesHasMore, messagesNextBeforeId, loadingOlderMessages, loadingMessages, cases, selectedCase.id, true, false, false)
    }
    // Clients cannot reply once a case is closed; analysts can always reply.
    val caseOpen = isAnalyst || !selectedCase.status.equals("closed", ignoreCase = true)
    val canSendReply = caseOpen && !sendingMessage.value && replyMessage.value.isNotBlank()
    // The text is trimmed before sending, and the send runs only if canSendReply was true at the
    // last composition and the trimmed text is not empty.
    val sendReply: () -> Unit = {
        val text = replyMessage.value.trim()
        if (canSendReply && text.isNotEmpty()) {
            sendingMessage.value = true
            scope.launch {
                val result = apiClient.sendSupportMessage(selectedCase.id, text)
                // The flag is cleared before the result is checked, so the composer is re-enabled
                // on both success and failure.
                sendingMessage.value = false
                // A response counts as failed unless it is ok and also carries data.
                if (!result.ok || result.data == null) {
                    onMessage(result.error ?: "No se pudo enviar el mensaje.")
                } else {
                    // The draft is cleared only on success, so a failed reply keeps its text for
                    // another try.
                    replyMessage.value = ""
                    // The thread is reloaded silently after sending, so the new message appears
                    // without a spinner and a failed reload shows no error.
                    loadMessages(apiClient, onMessage, messages, messagesHasMore, messagesNextBeforeId, loadingOlderMessages, loadingMessages, cases, selectedCase.id, true, true, false)
                }
            }
        }
    }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("#${selectedCase.id} \u00b7 ${selectedCase.subject}", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        Text(supportStatusLabel(selectedCase.status), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        // The load-older control sits above the messages and appears only while the thread says
        // older pages exist.
        if (messagesHasMore.value) {
            with(LoadOlderMessagesItem(scope, apiClient, onMessage, selectedCase, loadingOlderMessages, messages, messagesHasMore, messagesNextBeforeId, loadingMessages, cases)) { Content() }
        }
        if (loadingMessages.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        // The messages holder is shared by all cases, so it is filtered to the open case; messages
        // of the previous case are never drawn, even before the new load replaces them.
        messages.value.filter { it.supportCaseId == selectedCase.id }.forEach { SupportMessageBubble(it) }
        ChatComposerCard(canSendReply, isAnalyst, selectedCase, sendReply, replyMessage, sendingMessage)
    }
}

@Composable
private fun SupportMessageBubble(message: MobileSupportMessage) {
    // isMine is checked first, so an analyst's own messages show as SELF, not AGENT. Roles are
    // compared ignoring case, and any other role is shown as USER.
    val kind = when {
        message.isMine -> SupportMessageKind.SELF
        message.senderRole.equals("ai", ignoreCase = true) -> SupportMessageKind.AI
        message.senderRole.equals("analyst", ignoreCase = true) -> SupportMessageKind.AGENT
        else -> SupportMessageKind.USER
    }
    val container = when (kind) {
        SupportMessageKind.SELF -> MaterialTheme.colorScheme.primaryContainer
        SupportMessageKind.AI -> MaterialTheme.colorScheme.tertiaryContainer
        SupportMessageKind.AGENT -> MaterialTheme.colorScheme.secondaryContainer
        SupportMessageKind.USER -> MaterialTheme.colorScheme.surfaceVariant
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (kind == SupportMessageKind.SELF) Arrangement.End else Arrangement.Start,
    ) {
        // The bubble takes 85% of the width; the Row puts the user's own messages on the right and
        // all others on the left.
        Card(modifier = Modifier.fillMaxWidth(0.85f), colors = CardDefaults.cardColors(containerColor = container)) {
            Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // A blank sender name shows as "Soporte".
                Text(
                    if (kind == SupportMessageKind.SELF) "T\u00fa" else message.senderName.ifBlank { "Soporte" },
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(message.message, style = MaterialTheme.typography.bodyMedium)
                Text(message.createdAt, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** Starts [requestCases] on [scope]; the click handlers of the support composables call this form. */
internal fun requestCases(
    scope: CoroutineScope,
    apiClient: MobileApiClient,
    onMessage: (String) -> Unit,
    loadingMoreCases: MutableState<Boolean>,
    loadingCases: MutableState<Boolean>,
    casesNextOffset: MutableIntState,
    cases: MutableState<List<MobileSupportCase>>,
    casesHasMore: MutableState<Boolean>,
    selectedCaseId: MutableIntState,
    supportView: MutableState<String>,
    messages: MutableState<List<MobileSupportMessage>>,
    messagesHasMore: MutableState<Boolean>,
    messagesNextBeforeId: MutableIntState,
    loadingOlderMessages: MutableState<Boolean>,
    loadingMessages: MutableState<Boolean>,
    reset: Boolean = false,
) {
    // The coroutine is launched and nothing is returned, so callers cannot wait for it;
    // overlapping calls are dropped by the busy check in the suspend version.
    scope.launch {
        requestCases(apiClient, onMessage, loadingMoreCases, loadingCases, casesNextOffset, cases, casesHasMore, selectedCaseId,
            supportView, messages, messagesHasMore, messagesNextBeforeId, loadingOlderMessages, loadingMessages, reset)
    }
}

/**
 * Loads the case list: reset = true reloads the first page from the server, otherwise the next
 * page is appended. After a reset, a selected case that is no longer listed is closed, with its
 * messages, and an open conversation goes back to the history.
 */
internal suspend fun requestCases(
    apiClient: MobileApiClient,
    onMessage: (String) -> Unit,
    loadingMoreCases: MutableState<Boolean>,
    loadingCases: MutableState<Boolean>,
    casesNextOffset: MutableIntState,
    cases: MutableState<List<MobileSupportCase>>,
    casesHasMore: MutableState<Boolean>,
    selectedCaseId: MutableIntState,
    supportView: MutableState<String>,
    messages: MutableState<List<MobileSupportMessage>>,
    messagesHasMore: MutableState<Boolean>,
    messagesNextBeforeId: MutableIntState,
    loadingOlderMessages: MutableState<Boolean>,
    loadingMessages: MutableState<Boolean>,
    reset: Boolean = false,
) {
    // Either flag blocks both kinds of load, so a reset that arrives during a page load is
    // dropped, not queued.
    if (loadingCases.value || loadingMoreCases.value) return
    // A reset and a page append set different flags, so the UI can tell a full reload from loading
    // more.
    val loading = if (reset) loadingCases else loadingMoreCases
    loading.value = true
    // A reset always asks for offset 0 with forceRefresh; an append uses the stored next offset
    // and may be answered from the client's cache.
    val result = apiClient.listSupportCases(offset = if (reset) 0 else casesNextOffset.intValue, forceRefresh = reset)
    // The flag is cleared before the result is checked, so a failed request does not leave a
    // spinner running.
    loading.value = false
    val feed = result.data
    if (!result.ok || feed == null) {
        onMessage(result.error ?: "No se pudieron cargar los casos.")
        return
    }
    // An appended page drops ids already loaded. Example: with 5, 4, 3 loaded and a page of 3, 2,
    // the list becomes 5, 4, 3, 2. A reset takes the server's list as it comes.
    cases.value = if (reset) feed.items else cases.value + feed.items.filter { item -> cases.value.none { it.id == item.id } }
    casesNextOffset.intValue = feed.nextOffset
    casesHasMore.value = feed.hasMore
    // This also runs when no case is selected (id 0), which just clears the message holders again.
    if (reset && cases.value.none { it.id == selectedCaseId.intValue }) {
        selectedCaseId.intValue = 0
        messages.value = emptyList()
        messagesHasMore.value = false
        messagesNextBeforeId.intValue = 0
        // Both message loading flags are cleared, so the next opened case is not blocked by the
        // busy check in loadMessages.
        loadingOlderMessages.value = false
        loadingMessages.value = false
        // Only the conversation view falls back to the history; every other view stays where it
        // is.
        if (supportView.value == "conversation") supportView.value = "history"
    }
}

/**
 * Loads the messages of case [caseId]. [olderPage] puts the page before the oldest loaded message
 * in front of the list; otherwise the latest page replaces it ([forceRefresh] skips the client's
 * cache). [silent] shows neither the spinner nor an error. The case in [cases] takes the thread's
 * copy of it.
 */
internal suspend fun loadMessages(
    apiClient: MobileApiClient,
    onMessage: (String) -> Unit,
    messages: MutableState<List<MobileSupportMessage>>,
    messagesHasMore: MutableState<Boolean>,
    messagesNextBeforeId: MutableIntState,
    loadingOlderMessages: MutableState<Boolean>,
    loadingMessages: MutableState<Boolean>,
    cases: MutableState<List<MobileSupportCase>>,
    caseId: Int,
    forceRefresh: Boolean,
    silent: Boolean,
    olderPage: Boolean,
) {
    // Older pages and latest pages have separate flags, so one of each can run at the same time
    // while a second call of the same kind is dropped.
    val loading = if (olderPage) loadingOlderMessages else loadingMessages
    if (loading.value) return
    // A silent load sets no flag, so it neither shows a spinner nor blocks a later load.
    if (!silent) loading.value = true
    val result = apiClient.listSupportMessages(
        caseId = caseId,
        beforeId = if (olderPage) messagesNextBeforeId.intValue else null,
        forceRefresh = forceRefresh,
    )
    loading.value = false
    val thread = result.data
    if (!result.ok || thread == null) {
        if (!silent) onMessage(result.error ?: "No se pudieron cargar los mensajes.")
        return
    }
    // An older page goes in front of the messages already loaded for this case, and duplicates are
    // dropped. Example: 10, 11, 12 loaded plus an older page 7, 8, 9 gives 7 to 12. Messages of
    // other cases are removed from the holder.
    messages.value = if (olderPage) {
        thread.messages + messages.value.filter { old -> old.supportCaseId == caseId && thread.messages.none { it.id == old.id } }
    } else {
        thread.messages
    }
    messagesHasMore.value = thread.hasMore
    messagesNextBeforeId.intValue = thread.nextBeforeMessageId
    // The thread's copy replaces the entry with the same id; if the case is not in the list,
    // nothing is added.
    thread.supportCase?.let { updated -> cases.value = cases.value.map { if (it.id == updated.id) updated else it } }
}

/**
 * Creates a case from the form's holders, with the linked appointment if there is one. On success
 * the form is cleared, the case list reloads and the new case opens in the conversation view.
 */
internal suspend fun createSupportCase(
    apiClient: MobileApiClient,
    onMessage: (String) -> Unit,
    creatingCase: MutableState<Boolean>,
    subject: MutableState<String>,
    category: MutableState<String>,
    priority: MutableState<String>,
    initialMessage: MutableState<String>,
    linkedAppointmentId: MutableIntState,
    linkedAppointmentOrigin: MutableState<String>,
    linkedAppointmentServiceName: MutableState<String>,
    linkedAppointmentStartTime: MutableState<String>,
    linkedAppointmentStatus: MutableState<String>,
    selectedCaseId: MutableIntState,
    cases: MutableState<List<MobileSupportCase>>,
    supportView: MutableState<String>,
    loadingMoreCases: MutableState<Boolean>,
    loadingCases: MutableState<Boolean>,
    casesNextOffset: MutableIntState,
    casesHasMore: MutableState<Boolean>,
    messages: MutableState<List<MobileSupportMessage>>,
    messagesHasMore: MutableState<Boolean>,
    messagesNextBeforeId: MutableIntState,
    loadingOlderMessages: MutableState<Boolean>,
    loadingMessages: MutableState<Boolean>,
) {
    // Blocks a second submit while one is in flight; the same flag turns off canCreateCase in the
    // form.
    if (creatingCase.value) return
    creatingCase.value = true
    // appointmentId is 0 when no appointment is linked.
    val result = apiClient.createSupportCase(
        subject = subject.value,
        category = category.value,
        priority = priority.value,
        message = initialMessage.value,
        appointmentId = linkedAppointmentId.intValue,
        requestOrigin = linkedAppointmentOrigin.value,
    )
    creatingCase.value = false
    val created = result.data
    if (!result.ok || created == null) {
        onMessage(result.error ?: "No se pudo crear el caso.")
        return
    }
    // Subject, message and the appointment link are cleared; category and priority keep their last
    // values.
    subject.value = ""
    initialMessage.value = ""
    linkedAppointmentId.intValue = 0
    linkedAppointmentOrigin.value = "support"
    linkedAppointmentServiceName.value = ""
    linkedAppointmentStartTime.value = ""
    linkedAppointmentStatus.value = ""
    onMessage("Caso creado.")
    // The call is awaited, so the list is already reloaded by the next line. If another case load
    // was running, the reset is skipped and the next line still adds the new case.
    requestCases(apiClient, onMessage, loadingMoreCases, loadingCases, casesNextOffset, cases, casesHasMore, selectedCaseId,
        supportView, messages, messagesHasMore, messagesNextBeforeId, loadingOlderMessages, loadingMessages, reset = true)
    // If the new case is not in the loaded list, it is put at the front, so the conversation can
    // find it.
    if (cases.value.none { it.id == created.id }) cases.value = listOf(created) + cases.value
    // The case is selected only after the reload, because a reset clears any selection missing
    // from the list it gets.
    selectedCaseId.intValue = created.id
    supportView.value = "conversation"
}
