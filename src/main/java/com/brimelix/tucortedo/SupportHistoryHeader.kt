/*
 * Draws the support tab's case-history header from state holders it receives rather than owns. The
 * refresh button hands every case and message holder to requestCases with reset set to true. A row
 * of filter chips writes the chosen option into historyFilter. For non-analysts, a final button
 * switches supportView to "create". Every change goes through the shared MutableState objects, so
 * whatever else reads them recomposes.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileSupportCase
import com.brimelix.tucortedo.mobile.MobileSupportMessage

import kotlinx.coroutines.CoroutineScope

/**
 * Column content of the history view, drawn through invoke(columnScope). All its fields are set
 * once at construction.
 */
class SupportHistoryHeader(
    private val isAnalyst: Boolean,
    private val supportView: MutableState<String>,
    private val scope: CoroutineScope,
    private val apiClient: MobileApiClient,
    private val onMessage: (String) -> Unit,
    private val loadingMoreCases: MutableState<Boolean>,
    private val loadingCases: MutableState<Boolean>,
    private val casesNextOffset: MutableIntState,
    private val cases: MutableState<List<MobileSupportCase>>,
    private val casesHasMore: MutableState<Boolean>,
    private val selectedCaseId: MutableIntState,
    private val messages: MutableState<List<MobileSupportMessage>>,
    private val messagesHasMore: MutableState<Boolean>,
    private val messagesNextBeforeId: MutableIntState,
    private val loadingOlderMessages: MutableState<Boolean>,
    private val loadingMessages: MutableState<Boolean>,
    private val historyFilterOptions: List<Pair<String, String>>,
    private val historyFilter: MutableState<String>,
) {
    /**
     * Ignores the received scope and lays out its own padded Column with 8 dp between children.
     */
    @Composable
    fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Historial (se muestra siempre)
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The same header serves both roles, and only the wording depends on isAnalyst.
                Text(
                    text = if (isAnalyst) "Historial de casos trabajados" else "Historial de casos",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall
                )
                // The click lambda is remembered, so it survives recompositions, and it is rebuilt
                // only when scope, apiClient, supportView or onMessage is replaced by a different
                // instance.
                val onClick: () -> Unit = remember<() -> Unit>(scope, apiClient, supportView, onMessage) {
                    {
                        // Passes each case and message holder, plus the current supportView, with
                        // reset = true. The refresh acts as a fresh load rather than a request for
                        // the next page.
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
                    }
                }
                // Sits at the far end of the header row because of SpaceBetween, opposite the
                // title.
                OutlinedButton(onClick = onClick, content = { Text("Actualizar") })
            }
            Text(
                text = "Ordenado por \u00faltima actividad (m\u00e1s reciente primero).",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = "Filtro r\u00e1pido",
                style = MaterialTheme.typography.labelLarge
            )
            // Horizontal scrolling keeps every chip reachable when the options are wider than the
            // screen. The scroll position is remembered across recompositions.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each pair is read as the stored value, then the visible label. A chip shows as
                // selected only when historyFilter equals its value. If two pairs share a value,
                // both highlight together.
                historyFilterOptions.forEach { (value, label) ->
                    FilterChip(
                        selected = historyFilter.value == value,
                        onClick = remember<() -> Unit>(historyFilter, value) {
                            {
                                // Assigns the value and never clears it, so tapping the selected
                                // chip again leaves it selected. For example, if the filter holds
                                // the first option's value, tapping that chip changes nothing.
                                historyFilter.value = value
                            }
                        },
                        label = { Text(label) },
                        colors = FilterChipDefaults.filterChipColors()
                    )
                }
            }
            // Solo no-analistas: abre la vista de creación
            if (!isAnalyst) {
                // Only built for non-analysts, so analysts get no entry point to the create view
                // from this tab.
                val onClick: () -> Unit = remember<() -> Unit>(supportView) {
                    {
                        // Setting the shared view key replaces this screen with whatever the
                        // caller renders for "create".
                        supportView.value = "create"
                    }
                }
                OutlinedButton(
                    onClick = onClick,
                    modifier = Modifier
                        .fillMaxWidth(),
                    content = { Text("Nueva solicitud") }
                )
            }
        }
    }
}
