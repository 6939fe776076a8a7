/*
 * Watches a Firestore query and, for each document it reports as added, uploads the local file
 * that document names to Firebase Storage. While the upload runs, each progress callback merges
 * the percentage and upload session URI into a status record. On success, the download URL is
 * fetched and written into the user's answer. Once that write succeeds, the pending and status
 * records are deleted and the all_answers entry is updated, all three in parallel. After the
 * all_answers update succeeds, the measure document is loaded and handed to
 * UploadTimelineListener. Each failure along the chain is logged to Crashlytics and ends that
 * branch without retrying.
 */
package services

import android.net.Uri
import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.UploadTask
import helpers.File_Pending_Upload_Model
import helpers.File_Upload_Model
import helpers.GetCurrentTime
import helpers.GetUserID
import helpers.STATUS_ACTIVE

// uploads each newly added pending file to storage and keeps its upload status and answers in sync
class PendingUploadListener(private val service: MyService):EventListener<QuerySnapshot> {
    /**
     * Firestore calls this for each snapshot, and the first snapshot reports every existing
     * matching document as ADDED, so pending uploads already in the collection start as soon as
     * the listener is attached.
     */
    override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
        // A listener error is logged and the call ends, so snapshot is only read when no error was
        // passed.
        if(e!=null)
        {
            Crashlytics.logException(e)
            return
        }

        // An empty result has no changes worth acting on.
        if(snapshot!!.isEmpty)
        {
            return
        } else {
            for (dc in snapshot.documentChanges) {
                // Only ADDED changes start an upload; modified and removed documents fall into the
                // empty else branch and are ignored.
                when (dc.type) {
                    DocumentChange.Type.ADDED -> {

                        // Maps the document fields onto the model; project, measure, id, file and
                        // createdby are all asserted non-null further on.
                        val model = dc.document.toObject(File_Pending_Upload_Model::class.java)

                        // The object path is built from project, measure and id, so project "p1",
                        // measure "m2" and id "a3" give images/projects/p1/m2/a3, and a second
                        // upload with the same id targets the same object.
                        val storageRef = service.mStorageRef.child("images/projects/" + model.project!!+ "/" + model.measure!!+"/"+model.id!!.toString())
                        // model.file must be a URI string the platform can open for reading, since
                        // putFile streams from it.
                        val uploadTask =storageRef.putFile(Uri.parse(model.file))

                        // Register observers for upload success, failure and progress
                        uploadTask.addOnSuccessListener(
                            object : OnSuccessListener<UploadTask.TaskSnapshot> {
                                // Both tracking records are deleted only after the answer holds
                                // the download URL, so a failed lookup or write leaves them.
                                override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
                                    // taskSnapshot.metadata contains file metadata such as size, content-type, and download URL.
                                    val downloadUri = taskSnapshot.metadata!!.reference!!.downloadUrl
                                    // The download URL is a second asynchronous lookup, and the
                                    // answer is only written once it resolves.
                                    downloadUri.addOnSuccessListener(object : OnSuccessListener<Uri> {
                                        override fun onSuccess(uri: Uri) {
                                                // The same URL string is written later to
                                                // all_answers, so both answer copies hold an
                                                // identical value.
                                                val downloadUrl = uri.toString()

                                            // 1. update the answer field for the user to entry for this item

                                            service.db.collection("answers").document("by_user")
                                                .collection(model.project!!)
                                                .document(model.createdby!!)
                                                .collection(model.measure!!)
                                                .document(model.id!!)
                                                .update(
                                                    "answer",uri.toString()

                                                ).addOnSuccessListener(object : OnSuccessListener<Void> {
                                                    // Runs only after the per-user answer holds the URL;
                                                    // the three writes below are started together and
                                                    // none waits for another.
                                                    override fun onSuccess(result: Void?) {

                                                        //The file's URL is in the answer, so we can now delete from list of files being uploaded

                                                        service.db.collection("files_pending_upload").document("by_user")
                                                            .collection(GetUserID()!!).document(dc.document.id)
                                                            .delete()
                                                            .addOnSuccessListener(object : OnSuccessListener<Void> {
                                                            override fun onSuccess(result: Void?) {

                                                            }

                                                        }).addOnFailureListener(object:OnFailureListener{
                                                                // A failed delete is only logged, and the pending
                                                                // record stays in the collection.
                                                                override fun onFailure(exception:Exception) {
                                                                    Crashlytics.logException(exception)

                                                                }

                                                            })


                                                        // The status record is removed with it.
                                                        service.db.collection("files_upload_status").document("by_user")
                                                            .collection(GetUserID()!!).document(model.id!!)
                                                            .delete()

                                                            .addOnSuccessListener(object : OnSuccessListener<Void> {
                                                                override fun onSuccess(result: Void?) {

                                                                }

                                                            }).addOnFailureListener(object:OnFailureListener{
                                                                // A failed delete is only logged, and the last
                                                                // progress record stays.
                                                                override fun onFailure(exception:Exception) {
                                                                    Crashlytics.logException(exception)

                                                                }

                                                            })

                                                        // all_answers is a flat collection keyed by model.id
                                                        // alone, unlike the per-user answer path above.
                                                        val allAnswersRef = service.db.collection("all_answers")
                                                            .document(model.id!!)
                                                        allAnswersRef.update(
                                                            "answer",downloadUrl

                                                        ).addOnSuccessListener(object : OnSuccessListener<Void> {
                                                            // The measure is loaded only when the all_answers
                                                            // update succeeds, and the timeline listener
                                                            // receives the same model.
                                                            override fun onSuccess(result: Void?) {

                                                                // then load the measure document of this project
                                                                service.db.collection("measures")
                                                                    .document("by_projects")
                                                                    .collection(model.project!!)
                                                                    .document(model.measure!!)
                                                                    .get()
                                                                    .addOnCompleteListener(UploadTimelineListener(service, model))
                                                                    .addOnFailureListener(TimelineFailureListener)

                                                            }
                                                        }).addOnFailureListener(object :OnFailureListener{
                                                            // On failure the measure is not loaded, so no
                                                            // timeline step runs for this upload.
                                                            override fun onFailure(e: Exception) {
                                                                Crashlytics.logException(e)
                                                            }
                                                        })
                                                    }
                                                })
                                                .addOnFailureListener(object :OnFailureListener{
                                                    // A failed per-user answer write is only logged.
                                                    // all_answers and the tracking records stay unchanged.
                                                    override fun onFailure(e: Exception) {

                                                        Crashlytics.logException(e)

                                                    }
                                                })

                                        }
                                    })
                                }
                            })
                          .addOnFailureListener(object:OnFailureListener{
                              // A failed upload is only logged; the pending record is not removed,
                              // so it is picked up again only when a new listener reports it as
                              // added.
                              override fun onFailure(exception:Exception) {
                                  Crashlytics.logException(exception)

                              }

                          })
                            .addOnProgressListener(object:OnProgressListener<UploadTask.TaskSnapshot>{
                                // Fires repeatedly during the upload, and each call overwrites the
                                // same status record.
                                override fun onProgress(taskSnapshot:UploadTask.TaskSnapshot) {

                                    // Multiplying by 100.0 first makes the division floating
                                    // point; for example, 512 of 2048 bytes gives 25.0, which is
                                    // stored as 25.
                                    val progress = 100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount

                                    // The merge set creates the record on the first progress event
                                    // and then updates its fields, keyed by model.id, the same key
                                    // the success path deletes.
                                    service.db.collection("files_upload_status").document("by_user")
                                        .collection(GetUserID()!!).document(model.id!!)
                                        .set(
                                            File_Upload_Model(
                                                model.id,
                                                progress.toInt(),
                                                model.file,
                                                taskSnapshot.uploadSessionUri.toString(),
                                                model.measure,
                                                model.project,
                                                STATUS_ACTIVE,
                                                GetCurrentTime(),
                                                GetUserID()
                                            )


                                            ,  SetOptions.merge()
                                        )    .addOnSuccessListener(object : OnSuccessListener<Void> {
                                            override fun onSuccess(result: Void?) {

                                            }

                                        }).addOnFailureListener(object:OnFailureListener{
                                            override fun onFailure(exception:Exception) {
                                                // A failed status write is only logged; the upload
                                                // itself goes on.
                                                Crashlytics.logException(exception)

                                            }

                                        })


                                }

                            })
                                    }
                    else -> {}
                }
            }
        }

    }

}
