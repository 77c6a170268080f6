/*
 * Renders the message composer of an appointment chat: a text field and a round send button side
 * by side, with a character counter and a read-only notice below. The caller owns every
 * MutableState passed in. This function reads them during composition to decide what is enabled
 * and visible, so any change to them recomposes the composer. The keyboard Send action and the
 * button both hand the same full set of states to sendAppointmentMessage, so both ways of sending
 * act on one shared state.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileAppointment
import com.brimelix.tucortedo.mobile.MobileAppointmentMessage
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState parameters are passed straight through to sendAppointmentMessage as the same
 * objects. Whatever that call writes to them is what the caller and this composer read next.
 * chatLang picks the copy used by the placeholder, the send label and the read-only notice.
 */
@Composable
internal fun AppointmentChatDialogContent(
    chatLang: String,
    draftMessage: MutableState<String>,
    scope: CoroutineScope,
    apiClient: MobileApiClient,
    appointment: MobileAppointment,
    onMessage: (String) -> Unit,
    composerTextFieldColors: TextFieldColors,
    canSend: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    messages: MutableState<List<MobileAppointmentMessage>>,
    translationAvailable: MutableState<Boolean>,
    counterpartName: MutableState<String>,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp)) {
            // Bottom alignment keeps the 48dp button level with the last line of the field as the
            // field grows up to four lines.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The field is locked while canSend is false or a send is in flight, so the draft
                // can't be edited mid-send.
                OutlinedTextField(
                    value = draftMessage.value,
                    onValueChange = { value ->
                        if (value.length <= 1000) {
                            // An edit that would go past 1000 characters is dropped whole, not cut
                            // short. A paste that would make the draft 1001 characters leaves the
                            // previous draft as it was.
                            draftMessage.value = value
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = canSend.value && !sending.value,
                    placeholder = { AppointmentChatPlaceholder(chatLang) },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Send,
                    ),
                    keyboardActions = KeyboardActions(onSend = {
                        sendAppointmentMessage(
                            scope = scope,
                            apiClient = apiClient,
                            appointment = appointment,
                            draftMessage = draftMessage,
                            sending = sending,
                            canSend = canSend,
                            loading = loading,
                            messages = messages,
                            translationAvailable = translationAvailable,
                            counterpartName = counterpartName,
                            chatLang = chatLang,
                            onMessage = onMessage,
                        )
                    }),
                    maxLines = 4,
                    minLines = 1,
                    shape = RoundedCornerShape(24.dp),
                    colors = composerTextFieldColors,
                )
                // Enabled only when sending is allowed, no send is running and the draft holds
                // non-whitespace text. A draft of three spaces keeps the button disabled.
                Button(
                    onClick = {
                        sendAppointmentMessage(
                            scope = scope,
                            apiClient = apiClient,
                            appointment = appointment,
                            draftMessage = draftMessage,
                            sending = sending,
                            canSend = canSend,
                            loading = loading,
                            messages = messages,
                            translationAvailable = translationAvailable,
                            counterpartName = counterpartName,
                            chatLang = chatLang,
                            onMessage = onMessage,
                        )
                    },
                    modifier = Modifier.size(48.dp),
                    enabled = canSend.value && !sending.value && draftMessage.value.trim().isNotBlank(),
                    shape = CircleShape,
                    contentPadding = PaddingValues(0.dp),
                ) {
                    // The label's content depends on chatLang and on the current sending flag.
                    AppointmentChatSendLabel(chatLang = chatLang, sending = sending.value)
                }
            }
            // Character counter appears once the draft nears the 1000-character limit
            if (draftMessage.value.length >= 900) {
                // At 950 characters this shows "950/1000". Below 900 characters the counter is not
                // shown at all.
                Text(
                    text = "${draftMessage.value.length}/1000",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The notice waits until loading is false, so a chat that is still loading, with
            // canSend not yet true, doesn't briefly show as read-only.
            if (!loading.value && !canSend.value) {
                Text(
                    text = premiumCopy("readOnly", chatLang),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
    }
}
