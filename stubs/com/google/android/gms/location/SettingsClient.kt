// Stand-in for com.google.android.gms.location.SettingsClient (Play services location): the settings
// check succeeds when the phone's GPS provider is enabled.
package com.google.android.gms.location

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class SettingsClient internal constructor(private val context: Context) {
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) Tasks.forResult(LocationSettingsResponse())
        else Tasks.forException(IllegalStateException("GPS provider is disabled"))
    }
}
