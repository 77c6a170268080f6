/*
 * Stand-in for the Google Maps SDK's model classes (com.google.android.gms:play-services-maps):
 * a point, and the marker options and marker that GoogleMap draws. Only the members the app calls.
 */
package com.google.android.gms.maps.model

data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

class MarkerOptions {
    internal var point: LatLng? = null
    internal var label: String? = null

    fun position(latLng: LatLng): MarkerOptions = apply { point = latLng }

    fun title(title: String?): MarkerOptions = apply { label = title }
}

class Marker internal constructor(val position: LatLng, val title: String?)
