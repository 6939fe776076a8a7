// Stand-in for com.google.firebase.analytics.FirebaseAnalytics: writes events and user properties to Log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

/**
 * Only logs to Logcat, without checking names or sending anything.
 */
class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "event $name " + params?.keySet()?.joinToString(", ", "{", "}") { "$it=${params.get(it)}" })
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "user property $name=$value")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic fun getInstance(context: Context) = instance
    }
}
