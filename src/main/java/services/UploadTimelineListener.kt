package services

import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import helpers.GetCurrentTime
import helpers.GetUserID
import helpers.Measures_Model
import helpers.STATUS_ACTIVE
import helpers.Timeline_Model

/**
 * Writes one timeline entry for the pending file's measure once the measure document has loaded.
 */
class UploadTimelineListener(private val outer: UploadPendingFilesScope) : OnCompleteListener<DocumentSnapshot> {
    override fun onComplete(task: Task<DocumentSnapshot>) {
        // A failed read (TimelineFailureListener logs it) or a missing measure writes no entry.
        val document = if (task.isSuccessful) task.result else null
        if (document != null) {
            val measure = document.toObject(Measures_Model::class.java) ?: return
            // Six outer steps reach the object that holds db, and four reach the one holding
            // filePendingUploadDocument.
            val uploadRef = outer.outer.outer.outer.outer.outer.db.collection(
                "timeline"
            ).document("by_user").collection(GetUserID(outer.outer.outer.outer.outer.outer)!!).document()
            // document() with no path creates an auto id, so uploadRef.id is known before the
            // write. Every completion adds a new entry.
            uploadRef.set(
                Timeline_Model(
                    uploadRef.id, measure.measure_type_id, outer.outer.outer.outer.filePendingUploadDocument.id, STATUS_ACTIVE,
                    GetCurrentTime(), GetUserID(outer.outer.outer.outer.outer.outer)
                )
            ).addOnFailureListener {
                Crashlytics.logException(
                    it
                )
            }
        }

    }
}
