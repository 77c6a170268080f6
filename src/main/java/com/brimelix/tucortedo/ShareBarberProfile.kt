/*
 * Shares a barber profile link and its QR image through shareProfileWithQr, using this Context.
 */
package com.brimelix.tucortedo

import android.content.Context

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
