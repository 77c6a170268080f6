/*
 * Holds a title and subtitle with the latitude and longitude of a point to preview.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

internal data class BarberMapPreview(
    val title: String,
    val subtitle: String,
    val latitude: Double,
    val longitude: Double
)

// "Ver en mapa": the point on a map with its marker, under the title and address.
@Composable
internal fun BarberMapPreviewDialog(preview: BarberMapPreview, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(18.dp)) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(preview.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                if (preview.subtitle.isNotBlank()) {
                    Text(preview.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                AndroidView(
                    factory = { context ->
                        MapView(context).apply {
                            onCreate(null)
                            onResume()
                            getMapAsync { map ->
                                val point = LatLng(preview.latitude, preview.longitude)
                                map.addMarker(MarkerOptions().position(point).title(preview.title))
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15f))
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(260.dp),
                    onRelease = { view ->
                        view.onPause()
                        view.onDestroy()
                    }
                )
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Cerrar") }
            }
        }
    }
}
