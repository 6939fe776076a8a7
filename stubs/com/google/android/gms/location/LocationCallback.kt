// Stand-in for com.google.android.gms.location.LocationCallback (Play services location).
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
}
