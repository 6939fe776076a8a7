/*
 * Success callback for a task with no result; it does nothing.
 */
package services

import com.google.android.gms.tasks.OnSuccessListener

object UploadUserLocationsSuccessListener : OnSuccessListener<Void?> {
    override fun onSuccess(result: Void?) {

    }
}
