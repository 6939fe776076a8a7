/*
 * Failure callback that prints the exception's stack trace without reporting it to Crashlytics.
 */
package services

import com.google.android.gms.tasks.OnFailureListener

object UploadUserLocationsFailureListener : OnFailureListener {
    override fun onFailure(error: Exception) {
        error.printStackTrace()
    }

}
