// Stand-in for com.google.android.gms.location.LocationRequest (Play services location): how often
// and how far apart location updates are wanted.
package com.google.android.gms.location

class LocationRequest {
    var priority = 102 // PRIORITY_BALANCED_POWER_ACCURACY, as in the library
    var interval = 3600000L
    var fastestInterval = 600000L
    var smallestDisplacement = 0f

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100

        @JvmStatic fun create() = LocationRequest()
    }
}
