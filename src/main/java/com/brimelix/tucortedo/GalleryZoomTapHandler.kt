/*
 * Writes the same scale and offset states as the pinch handler, so double taps and pinches share
 * one zoom.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Double tap toggles between the fitted view and a 2.5x zoom, recentering the image.
private fun galleryZoomTapHandler(
    scaleState: MutableFloatState,
    offsetState: MutableState<Offset>,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(
        onDoubleTap = {
            scaleState.floatValue = 1f.takeIf { scaleState.floatValue > 1f } ?: 2.5f
            offsetState.value = Offset.Zero
        },
    )
}
