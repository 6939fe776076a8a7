// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Play services location):
// hands the request on to the phone's LocationManager (GPS provider).
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Only the GPS provider is used, with interval and smallestDisplacement. Priority and
 * fastestInterval are ignored, unlike the fused provider, which picks its sources by priority.
 */
class FusedLocationProviderClient internal constructor(private val context: Context) {
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        synchronized(listeners) { listeners[callback] = listener }
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, request.smallestDisplacement,
                listener, looper ?: Looper.getMainLooper())
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        synchronized(listeners) { listeners.remove(callback) }?.let { lm.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    companion object {
        /** The LocationManager listener that stands for each registered callback. */
        private val listeners = HashMap<LocationCallback, LocationListener>()
    }
}
