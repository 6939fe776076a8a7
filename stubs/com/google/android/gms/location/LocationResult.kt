// Stand-in for com.google.android.gms.location.LocationResult (Play services location): the
// locations of one update, oldest first.
package com.google.android.gms.location

import android.location.Location

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location get() = locations.last()
}
