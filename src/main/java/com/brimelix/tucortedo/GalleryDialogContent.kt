/*
 * Renders a photo gallery dialog in Compose. It shows a title row, a progress bar while loading
 * and a retry action on error. When manage is set it adds category chips, a consent checkbox and
 * an upload button. A lazy list then groups photos into "cut" and "shop" sections, two tiles per
 * row. All state lives in caller-owned MutableState objects: this code reads them to enable or
 * disable controls, and writes category, consent, selected and pendingDelete on user action. Retry
 * passes the same loading, error, listReady, serverCanManage and photos states to loadGallery on
 * the given scope.
 */
package com.brimelix.tucortedo

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brimelix.tucortedo.mobile.MobileApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GalleryDialogContent(
    private val title: String,
    private val isInline: Boolean,
    private val close: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val closeLabel: String,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val listReady: MutableState<Boolean>,
    private val serverCanManage: MutableState<Boolean>,
    private val api: MobileApiClient,
    private val barberId: Int,
    private val lang: String,
    private val photos: MutableState<List<GalleryPhoto>>,
    private val retry: String,
    private val manage: Boolean,
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
    private val cuts: String,
    private val shops: String,
    private val category: MutableState<String>,
    private val consent: MutableState<Boolean>,
    private val selected: MutableState<GalleryPhoto?>,
    private val pendingDelete: MutableState<GalleryPhoto?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The 680dp height cap works with the LazyColumn's weight(1f, fill = false). The list
        // shrinks to the space left over and scrolls, instead of pushing the header and controls
        // out of view.
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(max = 680.dp).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                // Close is hidden in inline mode and disabled while a request runs, so the dialog
                // cannot be dismissed in the middle of a load.
                if (!isInline) TextButton(onClick = close, enabled = !loading.value) { Text(closeLabel) }
            }
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            error.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                // Retry is disabled while loading, so a second loadGallery cannot start on top of
                // one already running.
                TextButton(
                    onClick = {
                        scope.launch {
                            loadGallery(api, barberId, lang, loading, error, listReady, serverCanManage, photos)
                        }
                    },
                    enabled = !loading.value,
                ) { Text(retry) }
            }
            if (manage) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The strings "cut" and "shop" written here are the same keys the section loop
                    // below filters photos by.
                    FilterChip(
                        selected = category.value == "cut",
                        onClick = { category.value = "cut" },
                        label = { Text(cuts) },
                        enabled = !loading.value,
                    )
                    FilterChip(
                        selected = category.value == "shop",
                        onClick = { category.value = "shop" },
                        label = { Text(shops) },
                        enabled = !loading.value,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = consent.value,
                        onCheckedChange = { consent.value = it },
                        enabled = !loading.value,
                    )
                    Text(
                        galleryLabel(
                            lang,
                            "Tengo permiso para publicar la foto.",
                            "I have permission to publish this photo.",
                            "J’ai l’autorisation de publier cette photo.",
                            "我有权发布此照片。",
                            "Mwen gen pèmisyon pou pibliye foto a.",
                        ),
                    )
                }
                // All five conditions must hold. For example, with consent given, loading done,
                // the list ready, the server allowing management and 23 photos, the button is
                // enabled. At 24 photos it is disabled, and its label switches to the full notice.
                Button(
                    onClick = { picker.launch("image/*") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled =
                        consent.value &&
                            !loading.value &&
                            listReady.value &&
                            serverCanManage.value &&
                            photos.value.size < 24,
                ) {
                    UploadButtonContent(lang, photos)
                }
            }
            // weight(1f, fill = false) lets the list take at most the remaining height without
            // forcing it to fill that space when it has few rows.
            LazyColumn(
                modifier = Modifier.weight(1f, fill = false),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Sections always appear in this fixed order. A photo whose category is neither
                // key is shown in no section.
                listOf("cut" to cuts, "shop" to shops).forEach { (key, header) ->
                    val rows = photos.value.filter { it.category == key }
                    // Lazy item keys must be unique across the whole column. The scheme uses "cut"
                    // and "shop" for headers, "cutempty" and "shopempty" for hints, and photo ids
                    // for rows.
                    item(key) { SectionHeader(header) }
                    // The empty hint waits until loading has finished and the list is ready, so it
                    // does not flash while photos are still arriving.
                    if (rows.isEmpty() && !loading.value && listReady.value) {
                        item("${key}empty") { EmptyHint(lang) }
                    }
                    // Pairs photos into rows. For example, five photos [a,b,c,d,e] become
                    // [[a,b],[c,d],[e]], giving three rows.
                    val pairs = rows.chunked(2)
                    // Each row is keyed by its first photo's id. Since every pair is non-empty,
                    // first() always succeeds.
                    items(pairs.size, key = { pairs[it].first().id }) { rowIndex ->
                        GalleryRow(
                            rows = pairs,
                            index = rowIndex,
                            api = api,
                            barberId = barberId,
                            sectionTitle = header,
                            manage = manage,
                            selected = selected,
                            loading = loading,
                            listReady = listReady,
                            serverCanManage = serverCanManage,
                            pendingDelete = pendingDelete,
                            lang = lang,
                        )
                    }
                }
            }
        }
    }
}

@Composable
/** Row with two photo tiles or one tile plus an empty slot. */
private fun GalleryRow(
    rows: List<List<GalleryPhoto>>,
    index: Int,
    api: MobileApiClient,
    barberId: Int,
    sectionTitle: String,
    manage: Boolean,
    selected: MutableState<GalleryPhoto?>,
    loading: MutableState<Boolean>,
    listReady: MutableState<Boolean>,
    serverCanManage: MutableState<Boolean>,
    pendingDelete: MutableState<GalleryPhoto?>,
    lang: String,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        rows[index].forEach {
            PhotoTile(
                photo = it,
                api = api,
                barberId = barberId,
                description = "$sectionTitle ${index + 1}",
                onClick = { selected.value = it },
                onDelete = if (manage) ({ pendingDelete.value = it }) else null,
                deleteDisabled = loading.value || !listReady.value || !serverCanManage.value,
                deleteLabel = galleryLabel(lang, "Eliminar", "Delete", "Supprimer", "删除", "Efase"),
                modifier = Modifier.weight(1f),
            )
        }
        // A lone tile in the last row of an odd count is given an equal-weight empty Box. This
        // keeps the tile at half width rather than stretched across the row.
        if (rows[index].size == 1) Box(Modifier.weight(1f))
    }
}

@Composable
/** Upload button label, or a notice once the gallery holds 24 photos. */
private fun UploadButtonContent(lang: String, photos: MutableState<List<GalleryPhoto>>) {
    // Uses the same 24 limit as the upload button's enabled check, so the notice appears exactly
    // when the button becomes disabled for a full gallery.
    if (photos.value.size >= 24) {
        Text(
            galleryLabel(lang, "Galería llena.", "Gallery full.", "Galerie pleine.", "相册已满。", "Galri plen."),
        )
    } else {
        Text(
            galleryLabel(
                lang,
                "Añadir foto",
                "Add photo",
                "Ajouter une photo",
                "添加照片",
                "Ajoute yon foto",
            ),
        )
    }
}

@Composable
private fun SectionHeader(header: String) {
    Text(header, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun EmptyHint(lang: String) {
    Text(galleryLabel(lang, "Todavía no hay fotos.", "No photos yet.", "Aucune photo pour l’instant.", "暂无照片。", "Pa gen foto ank\u00f2."))
}

// One photo as a square thumbnail (loaded by GalleryImage; the gallery serves images by id, not by
// URL) with its delete button when the caller passes onDelete.
@Composable
private fun PhotoTile(
    photo: GalleryPhoto,
    api: MobileApiClient,
    barberId: Int,
    description: String,
    onClick: () -> Unit,
    onDelete: (() -> Unit)?,
    deleteDisabled: Boolean,
    deleteLabel: String,
    modifier: Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        GalleryImage(api, barberId, photo, true, Modifier.fillMaxWidth().aspectRatio(1f).clickable(onClick = onClick), description)
        // Tapping delete only records the photo. The request waits for confirmation in
        // the AlertDialog of GalleryDialog.
        if (onDelete != null) OutlinedButton(onClick = onDelete, enabled = !deleteDisabled, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(deleteLabel) }
    }
}
