/*
 * Shows a barber's photo gallery in Compose as a small preview grid, a button that opens a larger
 * gallery view, a full-screen viewer with pinch zoom, and an upload path that turns a picked image
 * into a bounded JPEG. Each list view calls galleryList and keeps only JSON rows with a positive
 * id and a "cut" or "shop" category as GalleryPhoto values. Each photo cell then loads its own
 * bitmap through galleryImage. Uploads and deletes go through the gallery view and end with a
 * refresh of the list. A shared loading flag disables buttons and dismissal while any request is
 * running.
 */
package com.brimelix.tucortedo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brimelix.tucortedo.mobile.MobileApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Normalises the language tag by lowercasing it, turning '_' into '-' and keeping the part before
 * the first '-', so "PT_br" becomes "pt". Russian and Portuguese are looked up by the exact
 * Spanish text, so a Spanish label missing from those tables shows the English one. Any
 * unrecognised language also gets English.
 */
internal fun galleryLabel(lang: String, es: String, en: String, fr: String, zh: String, ht: String): String = when (lang.lowercase(Locale.ROOT).replace('_', '-').substringBefore('-')) {
    "es" -> es
    "fr" -> fr
    "ru" -> when (es) { "Galería" -> "Галерея"; "Mi galería" -> "Моя галерея"; "Subir foto" -> "Загрузить фото"; "Volver" -> "Назад"; "Cerrar" -> "Закрыть"; "Instalaciones" -> "Барбершоп"; "Cortes realizados" -> "Стрижки"; "Todavía no hay fotos." -> "Фотографий пока нет."; "Reintentar" -> "Повторить"; "No se pudo cargar la galería." -> "Не удалось загрузить галерею."; "Tengo permiso para publicar la foto." -> "У меня есть разрешение на публикацию фото."; "No se pudo subir la foto." -> "Не удалось загрузить фото."; "¿Eliminar foto?" -> "Удалить фото?"; "No se pudo eliminar la foto." -> "Не удалось удалить фото."; "Imagen inválida" -> "Недопустимое изображение"; "Eliminar" -> "Удалить"; "Galería no disponible" -> "Галерея недоступна"; else -> en }
    "pt" -> when (es) { "Galería" -> "Galeria"; "Mi galería" -> "Minha galeria"; "Subir foto" -> "Enviar foto"; "Volver" -> "Voltar"; "Cerrar" -> "Fechar"; "Instalaciones" -> "Barbearia"; "Cortes realizados" -> "Cortes realizados"; "Todavía no hay fotos." -> "Ainda não há fotos."; "Reintentar" -> "Tentar novamente"; "No se pudo cargar la galería." -> "Não foi possível carregar a galeria."; "Tengo permiso para publicar la foto." -> "Tenho permissão para publicar a foto."; "No se pudo subir la foto." -> "Não foi possível enviar a foto."; "¿Eliminar foto?" -> "Excluir foto?"; "No se pudo eliminar la foto." -> "Não foi possível excluir a foto."; "Imagen inválida" -> "Imagem inválida"; "Eliminar" -> "Excluir"; "Galería no disponible" -> "Galeria indisponível"; else -> en }
    "ht" -> ht
    "zh" -> zh
    else -> en
}

@Composable
fun GalleryPreview(api: MobileApiClient, barberId: Int, lang: String, compact: Boolean = false) {
    // All state here is keyed by barberId, so switching barber starts from an empty, loading state
    // instead of showing the previous barber's photos.
    val photos = remember(barberId) { mutableStateOf<List<GalleryPhoto>>(emptyList()) }
    val failed = remember(barberId) { mutableStateOf(false) }
    val loading = remember(barberId) { mutableStateOf(true) }
    val open = remember(barberId) { mutableStateOf(false) }
    val selected = remember(barberId) { mutableStateOf<GalleryPhoto?>(null) }
    val title = galleryLabel(lang, "Galería", "Gallery", "Galerie", "相册", "Galri")

    // Re-runs when barberId changes or when the dialog opens or closes. Opening it returns at
    // once, so no request runs behind the dialog. Closing it reloads the preview.
    LaunchedEffect(barberId, open.value) {
        if (open.value) return@LaunchedEffect
        loading.value = true
        failed.value = false
        try {
            // Success needs both result.ok and a "photos" array in the response data. Anything
            // else counts as a failure.
            val result = api.galleryList(barberId)
            val rows = result.data?.optJSONArray("photos")
            if (result.ok && rows != null) {
                // Drops rows that are not objects, rows whose optInt id is 0 or negative (a
                // missing id reads as 0), and rows with another category. It caps the list after
                // filtering, so bad rows never use up one of the 3 (compact) or 6 slots.
                photos.value = List(rows.length()) { i -> val r = rows.optJSONObject(i); if (r == null || r.optInt("id") <= 0 || r.optString("category") !in listOf("cut", "shop")) null else GalleryPhoto(r.optInt("id"), r.optString("category")) }.filterNotNull().take(if (compact) 3 else 6)
            } else {
                // Clearing the list on failure keeps old thumbnails from appearing under the
                // "unavailable" message.
                failed.value = true
                photos.value = emptyList()
            }
        } finally {
            // Runs on success, failure, exceptions and cancellation alike, so the progress bar
            // never stays up once the request ends.
            loading.value = false
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        // Shows at most one status line, and loading wins over failure and emptiness. The grid
        // below is drawn whatever status is shown.
        when {
            loading.value -> LinearProgressIndicator(Modifier.fillMaxWidth())
            failed.value -> Text(galleryLabel(lang, "Galería no disponible", "Gallery unavailable", "Galerie indisponible", "相册不可用", "Galri pa disponib"))
            photos.value.isEmpty() -> Text(galleryLabel(lang, "Todavía no hay fotos.", "No photos yet.", "Aucune photo.", "暂无照片", "Pa gen foto ank\u00f2."))
        }
        // Lays the photos out in rows of three. For example, 5 photos give a row of 3 and a row of
        // 2.
        photos.value.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Thumbnails are square and cropped. Tapping one opens it in the full-screen
                // viewer over the preview.
                row.forEach { photo -> GalleryImage(api, barberId, photo, true, Modifier.weight(1f).aspectRatio(1f).clickable { selected.value = photo }, title) }
                // Pads a short last row with weighted spacers so its cells keep the same width as
                // a full row. The 2-photo row in the example gets one spacer.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        OutlinedButton(onClick = { open.value = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(title) }
    }
    // The gallery opened from the preview always browses only, because manage is passed as false.
    if (open.value) GalleryDialog(api, barberId, false, lang) { open.value = false }
    selected.value?.let { photo -> GalleryFullScreen(api, barberId, photo, title, galleryLabel(lang, "Cerrar", "Close", "Fermer", "关闭", "F\u00e8men")) { selected.value = null } }
}

@Composable
fun GalleryButton(api: MobileApiClient, barberId: Int, manage: Boolean, lang: String) {
    // manage only changes the button label here. It is passed on to the dialog, which decides
    // whether management controls appear.
    val open = remember(barberId) { mutableStateOf(false) }
    OutlinedButton(onClick = { open.value = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
        Text(if (manage) galleryLabel(lang, "Mi galería", "My gallery", "Ma galerie", "我的相册", "Galri mwen") else galleryLabel(lang, "Galería", "Gallery", "Galerie", "相册", "Galri"))
    }
    if (open.value) GalleryDialog(api, barberId, manage, lang) { open.value = false }
}

@Composable
fun GalleryDialog(api: MobileApiClient, barberId: Int, manage: Boolean, lang: String, inline: Boolean = false, close: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val photos = remember(barberId) { mutableStateOf<List<GalleryPhoto>>(emptyList()) }
    val loading = remember(barberId) { mutableStateOf(true) }
    // ready is true only after a successful list load. serverManage holds the server's "manage"
    // flag from that same load.
    val ready = remember(barberId) { mutableStateOf(false) }
    val serverManage = remember(barberId) { mutableStateOf(false) }
    // These are remembered without a key, so they survive a barberId change: the chosen category,
    // the consent checkbox and any open viewer or delete prompt carry over.
    val error = remember { mutableStateOf<String?>(null) }
    val category = remember { mutableStateOf("cut") }
    val owner = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<GalleryPhoto?>(null) }
    val deleting = remember { mutableStateOf<GalleryPhoto?>(null) }
    val title = galleryLabel(lang, "Galería", "Gallery", "Galerie", "相册", "Galri")
    val cuts = galleryLabel(lang, "Cortes realizados", "Haircuts", "Coupes réalisées", "发型作品", "Koupe cheve")
    val shops = galleryLabel(lang, "Instalaciones", "Barbershop", "Salon", "店内环境", "Lokal")
    val retry = galleryLabel(lang, "Reintentar", "Retry", "Réessayer", "重试", "Eseye ank\u00f2")
    val closeLabel = galleryLabel(lang, "Cerrar", "Close", "Fermer", "关闭", "F\u00e8men")

    suspend fun refresh() = loadGallery(api, barberId, lang, loading, error, ready, serverManage, photos)
    // Loads once for each barberId. Later loads happen only through retry, a successful upload or
    // a successful delete.
    LaunchedEffect(barberId) { refresh() }

    // Re-checks the consent checkbox, loading, ready and serverManage when the picker returns,
    // because they may have changed while the picker was open. If any check fails, the picked
    // image is silently ignored.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && owner.value && !loading.value && ready.value && serverManage.value) {
            scope.launch {
                loading.value = true
                error.value = null
                // A null result means the image could not be decoded or could not be made to fit
                // the size limit, and is reported as an invalid image.
                val bytes = galleryJpeg(context, uri)
                if (bytes == null) error.value = galleryLabel(lang, "Imagen inválida", "Invalid image", "Image invalide", "图片无效", "Imaj pa valab")
                else api.galleryUpload(bytes, category.value).let { result -> when {
                    // Unticks consent so each upload needs fresh confirmation, then reloads the
                    // list to show the new photo.
                    result.ok -> { owner.value = false; refresh() }
                    // Status 429 gets its own message, separate from the generic upload error.
                    result.error == "Error HTTP 429." -> error.value = "Espera un momento."
                    else -> error.value = galleryLabel(lang, "No se pudo subir la foto.", "Could not upload the photo.", "Impossible de téléverser la photo.", "无法上传照片。", "Pa ka voye foto a.")
                } }
                // Clears loading on every path. After a 200 the refresh has already cleared it,
                // and this covers the error paths.
                loading.value = false
            }
        }
    }
    // Built once as a lambda so the inline and dialog forms share identical content.
    val content: @Composable () -> Unit = {
        Surface(shape = if (inline) RoundedCornerShape(18.dp) else MaterialTheme.shapes.extraLarge, tonalElevation = 0.dp, modifier = if (inline) Modifier.fillMaxWidth().fillMaxHeight().shadow(12.dp, RoundedCornerShape(18.dp)) else Modifier.fillMaxWidth().fillMaxHeight(.96f)) {
        // The sections, the 24-photo cap and the management controls are drawn by GalleryDialogContent.
        GalleryDialogContent(title, inline, close, loading, closeLabel, error, scope, ready, serverManage, api, barberId, lang, photos, retry, manage, picker, cuts, shops, category, owner, selected, deleting)()
        }
    }
    // Outside taps and back presses are ignored while loading, so the dialog cannot close in the
    // middle of an upload or delete. The back button is disabled for the same reason.
    if (inline) Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.TopStart) { content() } else Dialog(onDismissRequest = { if (!loading.value) close() }) { content() }
    // Drawn after the content so the full-screen viewer sits above the gallery in both inline and
    // dialog modes.
    selected.value?.let { photo -> GalleryFullScreen(api, barberId, photo, title, closeLabel) { selected.value = null } }
    // Confirming sends the delete. A 200 closes the prompt and refreshes the list. Any other code
    // closes the prompt and sets an error instead. Dismissing the prompt only clears deleting.
    deleting.value?.let { photo -> AlertDialog(onDismissRequest = { deleting.value = null }, title = { Text(galleryLabel(lang, "¿Eliminar foto?", "Delete photo?", "Supprimer la photo ?", "删除照片？", "Efase foto a?")) }, confirmButton = {
        Button(enabled = !loading.value, onClick = { scope.launch { loading.value = true; error.value = null; when (api.galleryDelete(barberId, photo.id).ok) { true -> { deleting.value = null; refresh() } else -> { deleting.value = null; error.value = galleryLabel(lang, "No se pudo eliminar la foto.", "Could not delete the photo.", "Impossible de supprimer la photo.", "无法删除照片。", "Pa ka efase foto a.") } }; loading.value = false } }, modifier = Modifier.heightIn(min = 48.dp)) { Text(galleryLabel(lang, "Eliminar", "Delete", "Supprimer", "删除", "Efase")) }
    }, dismissButton = { TextButton(onClick = { deleting.value = null }) { Text(closeLabel) } }) }
}

// Resets ready and serverManage before loading, which hides the management controls and the
// empty-gallery text during the request. On failure both stay false. The previous photo list
// stays visible under the error message.
// Loads the photo list and the server's "manage" flag into the gallery's states.
internal suspend fun loadGallery(
    api: MobileApiClient,
    barberId: Int,
    lang: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    ready: MutableState<Boolean>,
    serverManage: MutableState<Boolean>,
    photos: MutableState<List<GalleryPhoto>>,
) {
    loading.value = true
    error.value = null
    ready.value = false
    serverManage.value = false
    try {
        val result = api.galleryList(barberId)
        val rows = result.data?.optJSONArray("photos")
        // A non-ok result, missing data or a missing "photos" array ends the refresh with an
        // error. The return still passes through the finally block.
        if (!result.ok || result.data == null || rows == null) {
            error.value = galleryLabel(lang, "No se pudo cargar la galería.", "Could not load the gallery.", "Impossible de charger la galerie.", "无法加载相册。", "Pa ka chaje galri a.")
            return
        }
        // Uses the same row filter as the preview but without a cap, so every valid photo is
        // listed.
        photos.value = List(rows.length()) { i -> val r = rows.optJSONObject(i); if (r == null || r.optInt("id") <= 0 || r.optString("category") !in listOf("cut", "shop")) null else GalleryPhoto(r.optInt("id"), r.optString("category")) }.filterNotNull()
        // optBoolean defaults to false, so a response without "manage" grants no management
        // controls.
        serverManage.value = result.data?.optBoolean("manage", false) == true
        ready.value = true
    } finally {
        loading.value = false
    }
}

@Composable
internal fun GalleryImage(api: MobileApiClient, barberId: Int, photo: GalleryPhoto, thumb: Boolean, modifier: Modifier, label: String) {
    val bitmap = remember(photo.id, thumb) { mutableStateOf<Bitmap?>(null) }
    val failed = remember(photo.id, thumb) { mutableStateOf(false) }
    // Incrementing this counter is the only way to restart the load for the same photo, because it
    // is one of the effect's keys.
    val retry = remember(photo.id, thumb) { mutableIntStateOf(0) }
    LaunchedEffect(photo.id, thumb, retry.intValue) {
        // Clearing failed before the request swaps the retry button back to the spinner while the
        // retry runs.
        failed.value = false
        val result = api.galleryImage(barberId, photo.id, thumb)
        // Decodes on the Default dispatcher to keep work off the composition thread. A null bitmap
        // from decodeGalleryBitmap marks the load as failed.
        bitmap.value = withContext(Dispatchers.Default) { decodeGalleryBitmap(result, thumb) }
        failed.value = bitmap.value == null
    }
    when {
        // Thumbnails crop to fill their square. Full images go to the zoom view, which fits the
        // whole picture.
        bitmap.value != null -> if (thumb) Image(bitmap.value!!.asImageBitmap(), label, modifier, contentScale = ContentScale.Crop) else GalleryZoomImage(bitmap.value!!, modifier, label)
        // The retry button takes the image's own modifier, so it occupies the same cell as the
        // missing image.
        failed.value -> OutlinedButton(onClick = { retry.intValue++ }, modifier = modifier) {
            Text("Reintentar")
        }
        else -> Box(modifier, contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(24.dp)) }
    }
}

@Composable
private fun GalleryFullScreen(api: MobileApiClient, barberId: Int, photo: GalleryPhoto, title: String, closeLabel: String, close: () -> Unit) {
    // Turning off the platform default width lets the dialog cover the whole screen instead of a
    // centred card.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = Color.Black, contentColor = Color.White) {
            Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = close, modifier = Modifier.heightIn(min = 48.dp)) { Text(closeLabel) }
                }
                // Requests the full-size image, which takes all the height left under the title
                // row.
                GalleryImage(api, barberId, photo, false, Modifier.fillMaxWidth().weight(1f), title)
            }
        }
    }
}

@Composable
private fun GalleryZoomImage(bitmap: Bitmap, modifier: Modifier, label: String) {
    // Zoom and pan are keyed by the bitmap, so a new image always opens unzoomed and centred.
    val scale = remember(bitmap) { mutableFloatStateOf(1f) }
    val offset = remember(bitmap) { mutableStateOf(Offset.Zero) }
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val density = LocalDensity.current
        val boxWidth = with(density) { maxWidth.toPx() }
        val boxHeight = with(density) { maxHeight.toPx() }
        // baseScale is the scale ContentScale.Fit applies. For a 1000×2000 px box and a 1280×960
        // bitmap it is min(0.78125, 2.083) = 0.78125, so the image shows as 1000×750.
        val baseScale = min(boxWidth / bitmap.width, boxHeight / bitmap.height)
        val imageWidth = bitmap.width * baseScale
        val imageHeight = bitmap.height * baseScale
        // An axis where the scaled image fits inside the box is centred at 0. Otherwise the offset
        // is limited to ±(scaled − box)/2 so no gap opens at the edges. A 1000 px image at 2x in a
        // 1000 px box may move between −500 and 500.
        fun bounded(wanted: Offset, zoom: Float) = Offset(
            if (imageWidth * zoom <= boxWidth) 0f else wanted.x.coerceIn((boxWidth - imageWidth * zoom) / 2f, (imageWidth * zoom - boxWidth) / 2f),
            if (imageHeight * zoom <= boxHeight) 0f else wanted.y.coerceIn((boxHeight - imageHeight * zoom) / 2f, (imageHeight * zoom - boxHeight) / 2f)
        )
        // Keyed by the bitmap and box size because the handler captures imageWidth, boxWidth and
        // the other sizes, and must restart when they change.
        Image(bitmap.asImageBitmap(), label, Modifier.fillMaxSize().pointerInput(bitmap, boxWidth, boxHeight) {
            // Pinch zoom around the gesture centroid, keeping the scaled image inside the box.
            awaitEachGesture {
                // requireUnconsumed = false lets a pinch start even if another handler already
                // consumed the first touch.
                awaitFirstDown(requireUnconsumed = false)
                do {
                    val event = awaitPointerEvent()
                    // Only pressed pointers count. The loop runs while any finger is down, so a
                    // second finger that lands after the first has moved still pinches; events
                    // with one finger are left to the drag handler.
                    val pointers = event.changes.filter { it.pressed }
                    if (pointers.size > 1) {
                        // The pinch centre is the average position of all pressed fingers.
                        val centroid = pointers.fold(Offset.Zero) { sum, pointer -> sum + pointer.position } / pointers.size.toFloat()
                        val panned = offset.value + event.calculatePan()
                        // The new scale is limited to between 1x (the fitted size) and 6x.
                        val next = (scale.floatValue * event.calculateZoom()).coerceIn(1f, 6f)
                        // Finds the unscaled point under the centroid, measured from the box
                        // centre, because graphicsLayer scales around the centre. preferred moves
                        // the offset so that point stays under the fingers. Zooming from 1 to 2
                        // with anchor (100, 0) and no pan gives an offset of (−100, 0).
                        val anchor = (centroid - Offset(boxWidth / 2f, boxHeight / 2f) - panned) / scale.floatValue
                        val preferred = panned + anchor * (scale.floatValue - next)
                        scale.floatValue = next
                        offset.value = bounded(preferred, next)
                        // Consumes moved changes so the drag detector and any scrolling parent do
                        // not act on the same pinch.
                        event.changes.forEach { if (it.positionChanged()) it.consume() }
                    }
                } while (pointers.isNotEmpty())
            }
        }.pointerInput(bitmap, boxWidth, boxHeight) {
            // One-finger drags pan only when zoomed in. At 1x the change is not consumed, so other
            // handlers still receive it. The offset keeps the same bounds as a pinch.
            detectDragGestures { change, pan ->
                if (scale.floatValue <= 1f) return@detectDragGestures
                change.consume()
                offset.value = bounded(offset.value + pan, scale.floatValue)
            }
        }.graphicsLayer { scaleX = scale.floatValue; scaleY = scale.floatValue; translationX = offset.value.x; translationY = offset.value.y }, contentScale = ContentScale.Fit)
    }
}

// Decodes the picked image with its longest edge at most 1280 px and encodes it as a JPEG of at most 3 MiB.
private fun galleryJpeg(context: Context, uri: Uri): ByteArray? = runCatching {
    // On API 28 and above, ImageDecoder decodes straight to the capped size, and the software
    // allocator gives a bitmap that is not hardware-backed. Any exception thrown anywhere in the
    // function, such as a failed read or decode, ends up as a null result through getOrElse.
    val bitmap = if (Build.VERSION.SDK_INT >= 28) ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        val longest = max(info.size.width, info.size.height)
        // Scales both sides by the same factor, so 4000×3000 becomes 1280×960. The max(1, …) keeps
        // extreme shapes from getting a zero side, for example 10000×3 becomes 1280×1 instead of
        // 1280×0.
        if (longest > 1280) { val factor = 1280f / longest; decoder.setTargetSize(max(1, (info.size.width * factor).toInt()), max(1, (info.size.height * factor).toInt())) }
    } else {
        // The first pass on older versions reads only the image's dimensions, without allocating
        // pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }; context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // This return leaves galleryJpeg itself with null, because runCatching's block is inline.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Doubles the sample size until the longest side divided by it is at most 1280. For 4000
        // px this gives 4000, 2000 and then 1000, so sample is 4. Unlike the ImageDecoder path,
        // the result can therefore be well under 1280 px.
        var sample = 1; while (max(bounds.outWidth, bounds.outHeight) / sample > 1280) sample *= 2
        bounds.inJustDecodeBounds = false
        bounds.inSampleSize = sample
        // A second stream is opened because the first was consumed by the bounds pass. A null
        // stream or a failed decode returns null.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) } ?: return null
    }
    // The bitmap is recycled in finally whether bytes are returned or not, because nothing uses it
    // after encoding.
    try {
        val output = ByteArrayOutputStream()
        // Tries quality 85, 75, 65, 55 and then 45, resetting the buffer each time. It returns the
        // first result that is non-empty and at most 3,145,728 bytes.
        for (quality in 85 downTo 45 step 10) { output.reset(); if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output) && output.size() in 1..(3 * 1024 * 1024)) return output.toByteArray() }
        // Returns null when even quality 45 is still larger than the limit.
        null
    } finally { bitmap.recycle() }
}.getOrElse { null }
