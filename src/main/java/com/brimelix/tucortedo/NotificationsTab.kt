/*
 * The notification feed over listNotifications, newest first as the server sends it, with unread
 * ones marked, a "Cargar mas" button while the server has more, and "Marcar todas como leidas",
 * which calls markAllNotificationsRead, tells the caller through onAllRead (the menu badge goes to
 * 0) and reads the feed again.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileNotification
import kotlinx.coroutines.launch

/**
 * All feed state is local. One load routine serves the first load, "Cargar mas" and the reload
 * after marking everything read.
 */
@Composable
internal fun NotificationsTab(
    apiClient: MobileApiClient,
    onMessage: (String) -> Unit,
    onAllRead: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val notifications = remember { mutableStateOf<List<MobileNotification>>(emptyList()) }
    // Always taken from the server's last successful answer, never counted from the loaded items.
    val unreadCount = remember { mutableIntStateOf(0) }
    val hasMore = remember { mutableStateOf(false) }
    val nextOffset = remember { mutableIntStateOf(0) }
    // Starts true, so the first frame shows the spinner rather than the empty-feed message.
    val loading = remember { mutableStateOf(true) }
    // True only while markAllNotificationsRead runs. It disables the button against a second tap.
    val marking = remember { mutableStateOf(false) }

    // With reset, reads from offset 0 and replaces the list. Without it, reads from nextOffset and
    // appends. If a page overlaps what is already loaded, the first copy of each id is kept.
    suspend fun load(reset: Boolean) {
        loading.value = true
        val result = apiClient.listNotifications(limit = 30, offset = if (reset) 0 else nextOffset.intValue, forceRefresh = true)
        val feed = result.data
        if (result.ok && feed != null) {
            // Duplicate ids must not reach the list below, because LazyColumn rejects repeated
            // keys.
            notifications.value = if (reset) feed.items else (notifications.value + feed.items).distinctBy { it.id }
            unreadCount.intValue = feed.unreadCount
            hasMore.value = feed.hasMore
            nextOffset.intValue = feed.nextOffset
        } else {
            // On failure the list, count, hasMore and offset all stay as they were, so "Cargar
            // mas" retries the same offset.
            onMessage(result.error ?: "No fue posible cargar las notificaciones.")
        }
        // Cleared on both paths, which re-enables "Cargar mas".
        loading.value = false
    }

    // Keyed on Unit, so the first page loads once each time the tab enters composition.
    LaunchedEffect(Unit) { load(reset = true) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Notificaciones", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(
                    if (unreadCount.intValue > 0) "${unreadCount.intValue} sin leer" else "Estas al dia.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Button(
                    onClick = {
                        scope.launch {
                            marking.value = true
                            val result = apiClient.markAllNotificationsRead()
                            // Reset before the result is checked, so the button becomes usable
                            // again after a failure too.
                            marking.value = false
                            if (result.ok) {
                                // onAllRead runs before the reload. The reload then sets the count
                                // from the server again.
                                onAllRead()
                                onMessage("Notificaciones marcadas como leidas.")
                                // Reloading from offset 0 replaces every loaded page with the
                                // first 30 items.
                                load(reset = true)
                            } else {
                                onMessage(result.error ?: "No fue posible marcar las notificaciones.")
                            }
                        }
                    },
                    enabled = unreadCount.intValue > 0 && !marking.value,
                ) { Text("Marcar todas como leidas") }
            }
        }
        // With an empty list, the spinner shows during a load and the empty message after it. With
        // a non-empty list, a load shows no spinner.
        if (notifications.value.isEmpty()) {
            item {
                if (loading.value) {
                    CircularProgressIndicator(modifier = Modifier.padding(16.dp))
                } else {
                    Text("No tienes notificaciones.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // Keyed by id, so a card keeps its identity when pages are appended or the feed is
        // replaced.
        items(notifications.value, key = { it.id }) { notification ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (notification.isRead) appSectionCardContainerColor() else MaterialTheme.colorScheme.primaryContainer,
                ),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)),
            ) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Unread items get a bold title as well as the primaryContainer card color.
                    Text(
                        notification.title,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.Bold,
                    )
                    if (notification.message.isNotBlank()) Text(notification.message, style = MaterialTheme.typography.bodyMedium)
                    // Shows the first 16 characters of createdAt. Shorter text appears whole.
                    Text(
                        notification.createdAt.take(16),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        if (hasMore.value) {
            item {
                // Disabled while any load runs, including the reload after marking everything
                // read, so two pages are never requested from the same offset at once.
                OutlinedButton(onClick = { scope.launch { load(reset = false) } }, enabled = !loading.value) { Text("Cargar mas") }
            }
        }
    }
}
