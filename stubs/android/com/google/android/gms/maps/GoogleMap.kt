/*
 * Stand-in for the Google Maps SDK (com.google.android.gms:play-services-maps), which draws through
 * Google Play services and can't run here. MapView shows a plain surface with the markers as dots;
 * the camera is a target point and a zoom, and a tap becomes a point measured linearly from the
 * camera target (a tap at the centre is the target itself), handed to the map-click listener.
 * Only the members the app calls.
 */
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.pow

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class CameraUpdate internal constructor(internal val target: LatLng, internal val zoom: Float)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate = CameraUpdate(latLng, zoom)
}

class GoogleMap internal constructor(private val view: MapView) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    internal var target = LatLng(0.0, 0.0)
    internal var zoom = 2f
    internal val markers = mutableListOf<Marker>()
    internal var clickListener: OnMapClickListener? = null

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        clickListener = listener
    }

    fun addMarker(options: MarkerOptions): Marker? {
        val point = options.point ?: return null
        return Marker(point, options.label).also { markers += it; view.invalidate() }
    }

    fun clear() {
        markers.clear()
        view.invalidate()
    }

    fun moveCamera(update: CameraUpdate) {
        target = update.target
        zoom = update.zoom
        view.invalidate()
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    // Degrees per pixel at the current zoom (the Web Mercator world is 256 px wide at zoom 0).
    internal fun degreesPerPixel(): Double = 360.0 / (256.0 * 2.0.pow(zoom.toDouble()))
}

class MapView(context: Context) : View(context) {
    private val map = GoogleMap(this)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onDestroy() = Unit

    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(map) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            val scale = map.degreesPerPixel()
            map.clickListener?.onMapClick(
                LatLng(
                    map.target.latitude - (event.y - height / 2f) * scale,
                    map.target.longitude + (event.x - width / 2f) * scale,
                )
            )
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = Color.rgb(229, 227, 223)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint) // the view's own area only
        paint.color = Color.rgb(219, 68, 55)
        val scale = map.degreesPerPixel()
        map.markers.forEach { marker ->
            val x = width / 2f + ((marker.position.longitude - map.target.longitude) / scale).toFloat()
            val y = height / 2f - ((marker.position.latitude - map.target.latitude) / scale).toFloat()
            canvas.drawCircle(x, y, 12f * resources.displayMetrics.density, paint)
        }
    }
}
