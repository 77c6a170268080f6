/*
 * Turns a gallery API response into a Bitmap by Base64-decoding its "webp" string, applying
 * tighter length limits when thumb is true.
 */
package com.brimelix.tucortedo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.brimelix.tucortedo.mobile.MobileApiResult
import org.json.JSONObject

// Rejects oversized payloads before and after Base64 decoding; any failure yields null.
internal fun decodeGalleryBitmap(result: MobileApiResult<JSONObject>, thumb: Boolean): Bitmap? = runCatching {
    val encoded = result.data?.optString("webp").orEmpty()
    if (!result.ok || encoded.length > if (thumb) 54_000 else 1_333_340) return null
    // A malformed string makes decode throw, and runCatching turns that into null.
    val bytes = Base64.decode(encoded, Base64.DEFAULT)
    if (bytes.size > if (thumb) 40_000 else 1_000_000) return null
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}.getOrNull()
