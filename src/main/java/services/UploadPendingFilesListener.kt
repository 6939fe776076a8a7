package services

import android.net.Uri
import android.util.Log
import com.crashlytics.android.Crashlytics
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

/**
 * UploadPendingFilesListener
 *
 * Listener that detects each new file in the pending upload collection and uploads it to the Firebase storage,
 * updating its upload status while it progresses
 */
class UploadPendingFilesListener(val service: MyService) : EventListener<QuerySnapshot> {
    override fun onEvent(snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
        // An error is logged and ends the event; otherwise Firestore supplies a snapshot, which
        // the !! below relies on.
        if (error != null) {
            Crashlytics.logException(error)
            return
        }

        //if result is empty, return
        if (snapshot!!.isEmpty) {
            // An empty result can only carry removals, and the loop below ignores those anyway.
            return
        }

        //loop through each new data added to the Firebase collection Listened
        for (dc in snapshot.documentChanges) {

            // Only ADDED changes start uploads, so edits to a pending record never restart it. The
            // first snapshot lists every existing match as ADDED, so records already pending are
            // picked up when listening starts.
            when (dc.type) {
                DocumentChange.Type.ADDED -> {
                    val pendingFile = dc.document.toObject(File_Pending_Upload_Model::class.java)
                    // project, measure and id must be set; if any is null, this line throws and
                    // the remaining changes in this snapshot are not processed.
                    val storageRef = service.mStorageRef.child("images/projects").child(pendingFile.project!!).child(pendingFile.measure!!).child(
                        pendingFile.id!!
                    )
                    val uploadTask = storageRef.putFile(Uri.parse(pendingFile.file))
                    // Completion is handed to PendingFileUploadSuccessListener with this listener
                    // and the same model.
                    uploadTask.addOnSuccessListener(PendingFileUploadSuccessListener(this, pendingFile, dc.document.id)).addOnFailureListener {
                        Crashlytics.logException(
                            it
                        )
                    }.addOnProgressListener(object : OnProgressListener<UploadTask.TaskSnapshot> {
                        override fun onProgress(taskSnapshot: UploadTask.TaskSnapshot) {
                            // This is double division, so 1.5 MB of 6 MB gives 25.0, which is
                            // stored as 25 through toInt in the status write below.
                            val progress = 100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount
                            Log.i(service.TAG, progress.toString())
                            //update status
                            service.db.collection("files_upload_status").document("by_user")
                                .collection(GetUserID()!!).document(pendingFile.id!!).set(
                                    File_Upload_Model(
                                        pendingFile.id, progress.toInt()
                                        ,
                                        pendingFile.file, taskSnapshot.uploadSessionUri.toString(), pendingFile.measure, pendingFile.project, STATUS_ACTIVE,
                                        GetCurrentTime(), GetUserID()

                                    ), SetOptions.merge()
                                ).addOnSuccessListener(
                                    //on Success
                                    OnSuccessListener<Void> { }).addOnFailureListener {
                                        Crashlytics.logException(
                                            it
                                        )
                                    }
                        }
                    })
                }
                else -> {

                }
            }

        }

    }
}
