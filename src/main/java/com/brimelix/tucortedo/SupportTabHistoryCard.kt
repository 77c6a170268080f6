/*
 * Shows a placeholder card for the support tab when no conversation is selected: a title, a hint
 * line and a full-width button that leads back to the case history. Tapping the button sets the
 * shared supportView value to "history" and then calls requestCases with every state
 * holder and reset = true. The card keeps no state of its own. Every list, cursor and
 * loading flag it forwards belongs to the caller and is shared with the other support tab
 * composables.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileSupportCase
import com.brimelix.tucortedo.mobile.MobileSupportMessage
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.SupportTabHistoryCard(
    supportView: MutableState<String>,
    scope: CoroutineScope,
    apiClient: MobileApiClient,
    onMessage: (String) -> Unit,
    loadingMoreCases: MutableState<Boolean>,
    loadingCases: MutableState<Boolean>,
    casesNextOffset: MutableIntState,
    cases: MutableState<List<MobileSupportCase>>,
    casesHasMore: MutableState<Boolean>,
    selectedCaseId: MutableIntState,
    messages: MutableState<List<MobileSupportMessage>>,
    messagesHasMore: MutableState<Boolean>,
    messagesNextBeforeId: MutableIntState,
    loadingOlderMessages: MutableState<Boolean>,
    loadingMessages: MutableState<Boolean>
) {
    // The texts and the button are stacked with 8dp gaps inside 12dp padding, all aligned to the
    // start edge.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Selecciona un caso desde el historial",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
        Text(
            text = "No hay una conversaci\u00f3n seleccionada para mostrar.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // This button sets no enabled condition, so nothing here blocks a tap while loadingCases
        // or loadingMoreCases is true. Its click lambda is remembered with supportView, scope,
        // apiClient and onMessage as keys.
        OutlinedButton(
            onClick = remember(
                supportView,
                scope,
                apiClient,
                onMessage
            ) { {
                // The view switch happens before the request is made, so the history view is
                // selected at once, without waiting for any case data.
                supportView.value = "history"
                // No coroutine is launched here. Instead, scope is passed on, so
                // requestCases decides how the request runs. This path always passes
                // reset = true.
                requestCases(
                    scope = scope,
                    apiClient = apiClient,
                    onMessage = onMessage,
                    loadingMoreCases = loadingMoreCases,
                    loadingCases = loadingCases,
                    casesNextOffset = casesNextOffset,
                    cases = cases,
                    casesHasMore = casesHasMore,
                    selectedCaseId = selectedCaseId,
                    supportView = supportView,
                    messages = messages,
                    messagesHasMore = messagesHasMore,
                    messagesNextBeforeId = messagesNextBeforeId,
                    loadingOlderMessages = loadingOlderMessages,
                    loadingMessages = loadingMessages,
                    reset = true
                )
            } },
            modifier = Modifier.fillMaxWidth()
        ) {
            // The label takes no arguments, so it does not change with any loading flag.
            supportTabHistoryButtonLabel()
        }
    }
}

@Composable
internal fun supportTabHistoryButtonLabel() {
    Text("Ver historial de casos")
}
