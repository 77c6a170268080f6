/*
 * Renders the support tab card in a Compose column and picks its texts and buttons by whether the
 * viewer is an analyst. The class keeps no state of its own. Every field is a MutableState or
 * MutableIntState owned by the caller, so writes from its click handlers recompose any other
 * screen that reads them. "Crear caso" fills the form fields with defaults and sets supportView to
 * "create". The history button sets supportView to "history" and hands the case list, paging and
 * message state to requestCases. A small spinner row shows only while cases load and none are in
 * the list yet.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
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
import kotlinx.coroutines.CoroutineScope

// Card content of the support tab: header, summary and entry buttons.
internal class SupportTabContent(
    private val isAnalyst: Boolean,
    private val activeCases: Int,
    private val supportView: MutableState<String>,
    private val linkedAppointmentId: MutableIntState,
    private val linkedAppointmentOrigin: MutableState<String>,
    private val linkedAppointmentServiceName: MutableState<String>,
    private val linkedAppointmentStartTime: MutableState<String>,
    private val linkedAppointmentStatus: MutableState<String>,
    private val subject: MutableState<String>,
    private val initialMessage: MutableState<String>,
    private val category: MutableState<String>,
    private val priority: MutableState<String>,
    private val scope: CoroutineScope,
    private val apiClient: MobileApiClient,
    private val onMessage: (String) -> Unit,
    private val cases: MutableState<List<MobileSupportCase>>,
    private val loadingMoreCases: MutableState<Boolean>,
    private val loadingCases: MutableState<Boolean>,
    private val casesNextOffset: MutableIntState,
    private val casesHasMore: MutableState<Boolean>,
    private val selectedCaseId: MutableIntState,
    private val messages: MutableState<List<MobileSupportMessage>>,
    private val messagesHasMore: MutableState<Boolean>,
    private val messagesNextBeforeId: MutableIntState,
    private val loadingOlderMessages: MutableState<Boolean>,
    private val loadingMessages: MutableState<Boolean>
) {
    /**
     * Reads cases.value and loadingCases.value during composition, so changes to either state
     * recompose the card. activeCases is a plain Int fixed when the class is built, so a new count
     * needs a new instance. The columnScope argument is not read here.
     */
    @Composable
    fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The heading and the subtitle below both switch only on isAnalyst.
            Text(
                text = if (isAnalyst) "Mesa de soporte m\u00f3vil" else "Centro de soporte",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = if (isAnalyst) {
                    "Consulta tus casos trabajados y responde desde una conversaci\u00f3n por caso."
                } else {
                    "Abre casos y revisa el historial sin mezclar conversaciones."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The first count is the number of entries currently held in cases, not a value from
            // the server. For example, 3 cases in the list and activeCases 2 give "Casos
            // registrados: 3 - Activos: 2".
            Text(
                text = "Casos registrados: " + cases.value.size + " - Activos: " + activeCases,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            // Only non-analysts get the create button. Analysts see just the history button.
            if (!isAnalyst) {
                // Writes the defaults: linked appointment id 0, empty appointment name, time and
                // status, origin "support", category "general" and priority "medium". All writes
                // happen in one click callback, so the create view sees them together on its next
                // recomposition.
                Button(
                    onClick = {
                        // Reset the create form before switching to it
                        supportView.value = "create"
                        linkedAppointmentId.intValue = 0
                        linkedAppointmentOrigin.value = "support"
                        linkedAppointmentServiceName.value = ""
                        linkedAppointmentStartTime.value = ""
                        linkedAppointmentStatus.value = ""
                        subject.value = ""
                        initialMessage.value = ""
                        category.value = "general"
                        priority.value = "medium"
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Crear caso")
                }
            }
            // Sets supportView before calling requestCases, so the view changes even before any
            // result arrives. What the final true argument selects is decided inside requestCases.
            OutlinedButton(
                onClick = {
                    supportView.value = "history"
                    requestCases(
                        scope,
                        apiClient,
                        onMessage,
                        loadingMoreCases,
                        loadingCases,
                        casesNextOffset,
                        cases,
                        casesHasMore,
                        selectedCaseId,
                        supportView,
                        messages,
                        messagesHasMore,
                        messagesNextBeforeId,
                        loadingOlderMessages,
                        loadingMessages,
                        true
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                // Only the label differs by role. Both roles run the same history request.
                Text(if (isAnalyst) "Ver casos trabajados" else "Ver historial de casos")
            }
            // The spinner shows only when a load is running and the list is still empty. For
            // example, loadingCases true with 5 cases already loaded shows nothing here, and the
            // existing count line stays as it is.
            if (loadingCases.value && cases.value.isEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The 16dp size with a 2dp stroke keeps the indicator about as tall as the
                    // small body text beside it.
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp
                    )
                    Text(
                        text = "Cargando datos de soporte...",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
