/*
 * Logs the exception of any failed task it is attached to with Crashlytics.
 */
package services

import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnFailureListener

object AddMemberGeoPointFailureListener : OnFailureListener{
    override fun onFailure(e: Exception) {
        Crashlytics.logException(e)
    }

}
