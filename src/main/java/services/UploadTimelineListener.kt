/*
 * Runs when a measure document has been read for a pending file and records a timeline entry for
 * the current user. The entry holds the measure's type id and the pending file's id, and it is
 * written to a new document under timeline/by_user/<user id>.
 */
package services

import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import helpers.File_Pending_Upload_Model
import helpers.GetCurrentTime
import helpers.GetUserID
import helpers.Measures_Model
import helpers.STATUS_ACTIVE
import helpers.Timeline_Model

class UploadTimelineListener(private val service: MyService, private val pendingFile: File_Pending_Upload_Model) : OnCompleteListener<DocumentSnapshot> {
    override fun onComplete(task: Task<DocumentSnapshot>) {
        // A failed read (TimelineFailureListener logs it) or a missing measure writes no entry.
        val document = if (task.isSuccessful) task.result else null
        if (document != null) {
            val measure = document.toObject(Measures_Model::class.java) ?: return
            // document() with no path creates a fresh id locally, so uploadRef.id is known before
            // the write and is stored inside the entry as its own id.
            val uploadRef = service.db.collection(
                "timeline"
            ).document("by_user").collection(GetUserID()!!).document()
            // A failed write is logged and not retried.
            uploadRef.set(
                Timeline_Model(
                    uploadRef.id, measure.measure_type_id, pendingFile.id, STATUS_ACTIVE,
                    GetCurrentTime(), GetUserID()
                )
            ).addOnFailureListener {
                Crashlytics.logException(
                    it
                )
            }
        }

    }
}
