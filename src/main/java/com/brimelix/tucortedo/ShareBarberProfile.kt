/*
 * Shares a barber profile link and its QR image through shareProfileWithQr, using this Context.
 */
package com.brimelix.tucortedo

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Context.shareBarberProfile(
    profileUrl: String,
    qrUrl: String
) {
    shareProfileWithQr(
        this,
        "Perfil de barbero",
        profileUrl,
        qrUrl
    )
}

// Opens the share sheet with the link and, when the QR image is one of the app's shared files,
// the image too. Without any app to share to, the link goes to the clipboard.
internal suspend fun shareProfileWithQr(context: Context, title: String, profileUrl: String, qrUrl: String) {
    val image = Uri.parse(qrUrl).takeIf { it.scheme == "file" }?.path?.let(::File)?.takeIf { it.isFile }
    val send = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, "$title\n$profileUrl")
    if (image != null) {
        val uri = withContext(Dispatchers.IO) { FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", image) }
        send.setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        send.clipData = ClipData.newRawUri(title, uri)
    } else {
        send.type = "text/plain"
    }
    try {
        context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (error: ActivityNotFoundException) {
        copyProfileLink(context, title, profileUrl)
    }
}

internal fun copyProfileLink(context: Context, title: String, profileUrl: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText(title, profileUrl))
}

// Draws the profile link's QR code into the cache folder the file provider shares and returns its
// file URL, which the profile shows and shares. Blank for a blank link.
internal suspend fun barberProfileQrUrl(context: Context, profileUrl: String): String = withContext(Dispatchers.Default) {
    if (profileUrl.isBlank()) return@withContext ""
    runCatching {
        val matrix = QRCodeWriter().encode(profileUrl, BarcodeFormat.QR_CODE, 480, 480)
        val pixels = IntArray(matrix.width * matrix.height) { if (matrix.get(it % matrix.width, it / matrix.width)) Color.BLACK else Color.WHITE }
        val bitmap = Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        val file = File(File(context.cacheDir, "shared-qr").apply { mkdirs() }, "profile-${profileUrl.hashCode().toUInt()}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Uri.fromFile(file).toString()
    }.getOrDefault("")
}
