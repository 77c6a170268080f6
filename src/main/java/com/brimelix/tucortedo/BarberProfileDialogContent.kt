/*
 * Gives the barber profile dialog its rounded, elevated surface and forwards every argument
 * unchanged to BarberProfileDialogBody. The showAllServices and showAllReviews MutableState
 * objects are passed as the same instances, so the body and the caller share one expand state for
 * each list.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.brimelix.tucortedo.mobile.MobileBarber
import com.brimelix.tucortedo.mobile.MobileReview
import com.brimelix.tucortedo.mobile.MobileService

/**
 * Rounded dialog surface that holds the barber profile body.
 */
@Composable
private fun BarberProfileDialogContent(
    loading: Boolean,
    barber: MobileBarber?,
    hasMapLocation: Boolean,
    onMap: () -> Unit,
    profileUrl: String,
    qrUrl: String,
    previewServices: List<MobileService>,
    hasMoreServices: Boolean,
    showAllServices: MutableState<Boolean>,
    topReviews: List<MobileReview>,
    hasMoreReviews: Boolean,
    showAllReviews: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onBookService: (MobileService) -> Unit,
) {
    // Material 3 Surface clips its content to the 18dp rounded shape, and its tonal elevation
    // tints the surface color so the dialog stands apart from the screen behind it.
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 4.dp,
    ) {
        // Each parameter maps by name to the body's parameter of the same name, so any new
        // parameter must be added both to this signature and to this call.
        BarberProfileDialogBody(
            loading = loading,
            barber = barber,
            hasMapLocation = hasMapLocation,
            onMap = onMap,
            profileUrl = profileUrl,
            qrUrl = qrUrl,
            previewServices = previewServices,
            hasMoreServices = hasMoreServices,
            showAllServices = showAllServices,
            topReviews = topReviews,
            hasMoreReviews = hasMoreReviews,
            showAllReviews = showAllReviews,
            onDismiss = onDismiss,
            onCopy = onCopy,
            onShare = onShare,
            onBookService = onBookService,
        )
    }
}
