// Stand-in for com.google.android.gms.location.LocationServices (Play services location).
package com.google.android.gms.location

import android.content.Context

/**
 * Each call builds a new client, but all clients share one static listener map.
 */
object LocationServices {
    @JvmStatic fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
    @JvmStatic fun getSettingsClient(context: Context) = SettingsClient(context)
}
