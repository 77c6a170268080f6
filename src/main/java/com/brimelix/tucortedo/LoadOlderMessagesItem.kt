/*
 * Renders a full-width button, placed as a lazy list item, that asks for older messages of the
 * selected support case. The class only holds references to shared Compose state and hands them
 * unchanged to loadMessages, inside a coroutine started on the given scope. It reads
 * loadingOlderMessages to disable the button and to swap the label for a small spinner. That flag
 * is only read here, so it must be set elsewhere.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileSupportCase
import com.brimelix.tucortedo.mobile.MobileSupportMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

internal class LoadOlderMessagesItem(
  private val scope: CoroutineScope,
  private val apiClient: MobileApiClient,
  private val onMessage: (String) -> Unit,
  private val selectedCase: MobileSupportCase,
  private val loadingOlderMessages: MutableState<Boolean>,
  private val messages: MutableState<List<MobileSupportMessage>>,
  private val messagesHasMore: MutableState<Boolean>,
  private val messagesNextBeforeId: MutableIntState,
  private val loadingMessages: MutableState<Boolean>,
  private val cases: MutableState<List<MobileSupportCase>>,
) {
  @Composable
  fun LazyItemScope.Content() {
    OutlinedButton(
      modifier = Modifier.fillMaxWidth(),
      enabled = !loadingOlderMessages.value,
      onClick = {
        scope.launch {
          // The arguments are positional. The case id is read from selectedCase when the click
          // happens, and the trailing false, false, true flags must stay in this order.
          loadMessages(apiClient, onMessage, messages, messagesHasMore, messagesNextBeforeId, loadingOlderMessages, loadingMessages, cases, selectedCase.id, false, false, true)
        }
      },
    ) {
      // Both the spinner and the text sit inside the same full-width button.
      if (loadingOlderMessages.value) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp) else NoWrapButtonText("Cargar 20 mensajes anteriores", Modifier.fillMaxWidth())
    }
  }
}

// One-line button text, cut with an ellipsis instead of wrapping.
@Composable
internal fun NoWrapButtonText(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
}
