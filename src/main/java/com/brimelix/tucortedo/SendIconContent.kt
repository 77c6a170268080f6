/*
 * Draws the send button's content: an 18 dp spinner while sendingMessage is true, and the Send
 * icon otherwise.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SendIconContent(
  private val sendingMessage: MutableState<Boolean>,
) {
  @Composable
  fun RowScope.SendIconContent() {
    // Reading the value during composition makes the content redraw when the flag changes.
    if (sendingMessage.value) {
      CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
      // Both branches use 18 dp, and the contentDescription labels the icon for screen readers.
      Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar mensaje", modifier = Modifier.size(18.dp))
    }
  }
}
