/*
 * Renders a full-width outlined button as a lazy list item; tapping it starts a case load in a
 * coroutine on the given scope. All case and message state lives in MutableState and
 * MutableIntState holders owned by the caller, and every one of them is passed to
 * requestCases. The button is disabled while loadingMoreCases is true, so a tap is ignored
 * until that flag is cleared again.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileSupportCase
import com.brimelix.tucortedo.mobile.MobileSupportMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.Text

@Composable
internal fun LazyItemScope.SupportTabCasesItem(
    scope: CoroutineScope,
    apiClient: MobileApiClient,
    supportView: MutableState<String>,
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
    // The click lambda is remembered with only scope, apiClient, supportView and onMessage as
    // keys. A new lambda is built only when one of these four changes, and the other holders are
    // captured as they were when it was built.
    OutlinedButton(
        onClick = remember(
            scope,
            apiClient,
            supportView,
            onMessage
        ) { {
            // The click handler returns at once, and requestCases runs inside the launched
            // coroutine, not during the click itself.
            scope.launch {
                requestCases(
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
                    loadingMessages = loadingMessages
                )
            }
        } },
        modifier = Modifier.fillMaxWidth(),
        enabled = !loadingMoreCases.value
    ) {
        // The label receives the same loading flag that drives enabled, so the text and the
        // disabled state are based on one value.
        supportTabCasesItemLabel(loadingMoreCases)
    }
}

// Label of the load-more button: it says so while the next page is loading.
@Composable
internal fun supportTabCasesItemLabel(loadingMoreCases: MutableState<Boolean>) {
    Text(if (loadingMoreCases.value) "Cargando casos..." else "Cargar m\u00e1s casos")
}
