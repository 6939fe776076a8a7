// Stand-in for com.crashlytics.android.Crashlytics: writes logged messages and exceptions to Log.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    private const val TAG = "Crashlytics"

    @JvmStatic fun log(msg: String?) {
        Log.i(TAG, msg.toString())
    }

    @JvmStatic fun logException(throwable: Throwable?) {
        Log.e(TAG, "non-fatal exception", throwable)
    }
}
