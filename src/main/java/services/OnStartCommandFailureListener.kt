/*
 * Failure callback for a Play services task that reports its exception to Crashlytics as a
 * non-fatal.
 */
package services

import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnFailureListener

object OnStartCommandFailureListener : OnFailureListener {
    override fun onFailure(error: Exception) {
        Crashlytics.logException(error)
    }
}
