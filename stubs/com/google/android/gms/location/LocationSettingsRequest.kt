// Stand-in for com.google.android.gms.location.LocationSettingsRequest (Play services location).
package com.google.android.gms.location

/**
 * SettingsClient ignores these requests and only checks GPS.
 */
class LocationSettingsRequest private constructor(val locationRequests: List<LocationRequest>) {
    class Builder {
        private val requests = ArrayList<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { requests.add(request) }
        fun build() = LocationSettingsRequest(requests.toList())
    }
}
