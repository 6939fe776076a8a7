/*
 * Finishes one pending file after its bytes reach Firebase Storage: it turns the upload into a
 * download URL and writes that URL into the answer document. Once that write succeeds, it clears
 * the upload bookkeeping and records the event. The steps run as a chain of callbacks, each
 * started only after the one before it succeeds. The chain is: URL lookup, per-user answer update,
 * then the two bookkeeping deletes together with the all_answers update, then the measure read,
 * then the timeline write. The listener supplies the Firestore instance through its service, and
 * pendingFile supplies every path segment and id. Failures past the URL lookup are logged to
 * Crashlytics.
 */
package services

import android.net.Uri
import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.storage.UploadTask
import helpers.File_Pending_Upload_Model
import helpers.GetCurrentTime
import helpers.GetUserID
import helpers.Measures_Model
import helpers.PROJECT_TYPE_MONITORING
import helpers.PROJECT_TYPE_SURVEY
import helpers.STATUS_ACTIVE
import helpers.Timeline_Model

/**
 * pendingFile gives the project, measure, answer id and, for monitoring, the creator.
 * pendingFileKey is used only to delete the files_pending_upload record, whose key differs from
 * pendingFile.id.
 */
class PendingFileUploadSuccessListener(private val listener: UploadPendingFilesListener, private val pendingFile: File_Pending_Upload_Model, private val pendingFileKey: String) : OnSuccessListener<UploadTask.TaskSnapshot>
{
    override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
        // The URL lookup is asynchronous and does not block. The pending records are deleted only
        // once the answer holds the URL, so a failed lookup or update leaves them for a retry.
        taskSnapshot.metadata!!.reference!!.downloadUrl.addOnSuccessListener(object: OnSuccessListener<Uri>
        {
            override fun onSuccess(uri: Uri)
            {
                // collectedAnswer and the value written to the per-user answer both come from
                // uri.toString(), so the answer and its all_answers copy hold the same URL.
                val collectedAnswer = uri.toString()
                var docRef: DocumentReference? = null

                // Monitoring answers sit under
                // answers/by_user/<project>/<createdby>/<measure>/<id>. They are keyed by the
                // file's creator rather than the current user, so createdby must be non-null here.
                if(pendingFile.project_type != null && pendingFile.project_type == PROJECT_TYPE_MONITORING)
                {
                    docRef = listener.service.db.collection("answers").document("by_user")
                        .collection(pendingFile.project)
                        .document(pendingFile.createdby!!)
                        .collection(pendingFile.measure)
                        .document(pendingFile.id!!)
                }
                else if(pendingFile.project_type != null && pendingFile.project_type == PROJECT_TYPE_SURVEY)
                {
                    // Survey answers follow the layout GetQuestionInterviewAnswersListener reads,
                    // with pendingFile.measure in the interview position. pendingFile.id is used
                    // both as the question document and as the answer document, so id A gives
                    // .../<project>/<measure>/A/answers/A.
                    docRef = listener.service.db.collection("interview_answers").document("by_user")
                        .collection(GetUserID()!!)
                        .document(pendingFile.project)
                        .collection(pendingFile.measure)
                        .document(pendingFile.id!!)
                        .collection("answers")
                        .document(pendingFile.id!!)
                }

                // If project_type is neither monitoring nor survey, there is no answer to update and
                // the pending records stay.
                (docRef ?: return).update("answer", uri.toString())
                    .addOnSuccessListener(object : OnSuccessListener<Void>
                    {
                        override fun onSuccess(v: Void?)
                        {
                            // The answer holds the URL now. The pending record is keyed by its own
                            // document id, the status record by pendingFile.id, both under the current
                            // user. Only a failed delete is logged.
                            listener.service.db.collection("files_pending_upload").document("by_user")
                                .collection(GetUserID()!!)
                                .document(pendingFileKey).delete()
                                .addOnSuccessListener { }
                                .addOnFailureListener { e->
                                    Crashlytics.logException(e)
                                }

                            // This delete is started alongside the one above, not after it. Either
                            // one can fail without stopping the other or the all_answers update
                            // below.
                            listener.service.db.collection("files_upload_status").document("by_user")
                                .collection(GetUserID()!!)
                                .document(pendingFile.id!!).delete()
                                .addOnSuccessListener { }
                                .addOnFailureListener { e->
                                    Crashlytics.logException(e)
                                }

                            // The all_answers copy is written only after the per-user update
                            // succeeds; a failure here is logged.
                            listener.service.db.collection("all_answers").document(pendingFile.id)
                                .update("answer", collectedAnswer)
                                .addOnSuccessListener(object : OnSuccessListener<Void>
                                {
                                    // The measure is read only to get measure_type_id for the
                                    // timeline entry.
                                    override fun onSuccess(v: Void?)
                                    {
                                        listener.service.db.collection("measures").document("by_projects")
                                            .collection(pendingFile.project)
                                            .document(pendingFile.measure).get()
                                            .addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot>
                                            {
                                                override fun onComplete(task: Task<DocumentSnapshot>)
                                                {
                                                    // An unsuccessful read is logged by the failure
                                                    // listener attached below, so this branch acts only
                                                    // on a successful read.
                                                    if(task.isSuccessful && task.result != null)
                                                    {
                                                        // toObject yields null for a missing document, and
                                                        // then no timeline entry is written.
                                                        val measure = task.result!!.toObject(Measures_Model::class.java) ?: return

                                                        // document() with no argument creates a new auto-id
                                                        // reference locally. Each successful upload
                                                        // therefore adds a separate timeline entry, and
                                                        // ts.id is stored in the entry so the document
                                                        // carries its own key.
                                                        val ts = listener.service.db.collection("timeline").document("by_user")
                                                            .collection(GetUserID()!!).document()

                                                        // The entry holds its own id, the measure type, the
                                                        // answer id, an active status, the current time and
                                                        // the current user. Only a failed write is logged.
                                                        ts.set(Timeline_Model(
                                                            ts.id,
                                                            measure.measure_type_id,
                                                            pendingFile.id,
                                                            STATUS_ACTIVE,
                                                            GetCurrentTime(),
                                                            GetUserID()
                                                        ))
                                                            .addOnFailureListener{ e->
                                                               Crashlytics.logException(e)
                                                            }
                                                    }
                                                }
                                            })
                                            .addOnFailureListener{ e->
                                                Crashlytics.logException(e)
                                            }
                                    }
                                })
                                .addOnFailureListener{ e->
                                    Crashlytics.logException(e)
                                }
                        }
                    })
                    .addOnFailureListener{ e->
                        Crashlytics.logException(e)
                    }
            }
        })
    }
}
