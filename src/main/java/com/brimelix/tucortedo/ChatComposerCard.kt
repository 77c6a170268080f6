/*
 * Draws the reply composer for a support case conversation: a text field and a round send button
 * inside a bordered card, with a notice below them for closed cases. The draft text and the
 * in-flight flag are MutableState objects owned by the caller, so keystrokes are written straight
 * back to it. The keyboard Send action and the button both call the same sendReply callback, while
 * the caller decides through canSendReply whether the button is enabled.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.brimelix.tucortedo.mobile.MobileSupportCase
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.ui.graphics.Color

/**
 * As an extension of LazyItemScope, it can only be called from inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.ChatComposerCard(
    canSendReply: Boolean,
    isAnalyst: Boolean,
    selectedCase: MobileSupportCase,
    sendReply: () -> Unit,
    replyMessage: MutableState<String>,
    sendingMessage: MutableState<Boolean>
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = chatComposerContainerColor()),
        border = BorderStroke(1.dp, chatComposerBorderColor())
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Bottom alignment keeps the button level with the field's lower edge as the field
            // grows up to its five lines.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // The field is disabled while sendingMessage is true, so the draft cannot change
                // during a send, and weight(1f) gives it all the row width left after the 46 dp
                // button. The keyboard Send action calls sendReply even when canSendReply is
                // false, so the callback has to make its own checks.
                OutlinedTextField(
                    value = replyMessage.value,
                    onValueChange = { replyMessage.value = it },
                    modifier = Modifier.weight(1f),
                    enabled = !sendingMessage.value,
                    textStyle = MaterialTheme.typography.bodyMedium,
                    label = { Text("Escribe tu respuesta") },
                    placeholder = { Text("Escribe tu respuesta") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Send
                    ),
                    keyboardActions = KeyboardActions(onSend = { sendReply() }),
                    maxLines = 5,
                    shape = RoundedCornerShape(14.dp),
                    colors = chatComposerTextFieldColors()
                )
                Button(
                    onClick = sendReply,
                    modifier = Modifier.size(46.dp),
                    enabled = canSendReply,
                    shape = CircleShape,
                    contentPadding = PaddingValues(0.dp)
                ) {
                    with(SendIconContent(sendingMessage)) { SendIconContent() }
                }
            }
            // The notice appears only for a non-analyst, only while sending is blocked, and only
            // when the status matches "closed" in any letter case. For example, status "Closed"
            // with isAnalyst false and canSendReply false shows it, but the same case with
            // isAnalyst true shows nothing.
            if (!canSendReply && !isAnalyst && selectedCase.status.equals("closed", ignoreCase = true)) {
                Text(
                    "Este caso est\u00e1 cerrado. Crea uno nuevo para continuar.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
internal fun chatComposerContainerColor(): Color = appSectionCardContainerColor()

@Composable
internal fun chatComposerBorderColor(): Color = MaterialTheme.colorScheme.outlineVariant

@Composable
internal fun chatComposerTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = MaterialTheme.colorScheme.surface,
    unfocusedContainerColor = MaterialTheme.colorScheme.surface,
    disabledContainerColor = MaterialTheme.colorScheme.surface,
)
