/*
 * Pairs a coordinate with the two parameter names for a stream.
 */
package com.quavaren.wallaby.data

import com.google.android.gms.maps.model.LatLng

data class StreamLocationParameters(
    val latParam: String,
    val lonParam: String,
    val latLng: LatLng
)
