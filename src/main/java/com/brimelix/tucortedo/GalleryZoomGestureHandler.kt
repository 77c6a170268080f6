/*
 * Builds a pointer handler that applies pinch and drag gestures to shared scale and offset states,
 * which the caller reads when drawing the image.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Pinch-zoom and pan, keeping the scaled image from being dragged past its edges.
private fun galleryZoomGestureHandler(
    width: Float,
    height: Float,
    fittedWidth: Float,
    fittedHeight: Float,
    scaleState: MutableFloatState,
    offsetState: MutableState<Offset>,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTransformGestures { _, pan, zoom, _ ->
        scaleState.floatValue = (scaleState.floatValue * zoom).coerceIn(1f, 5f)
        // Limits use the scale just set, at half the scaled image's overflow past the view:
        // fittedWidth 400, width 400 and scale 2 give maxX 200, while scale 1 gives 0, so there is
        // no panning.
        val maxX = ((scaleState.floatValue * fittedWidth - width) / 2f).coerceAtLeast(0f)
        val maxY = ((scaleState.floatValue * fittedHeight - height) / 2f).coerceAtLeast(0f)
        offsetState.value = Offset(
            (offsetState.value.x + pan.x).coerceIn(-maxX, maxX),
            (offsetState.value.y + pan.y).coerceIn(-maxY, maxY),
        )
    }
}
