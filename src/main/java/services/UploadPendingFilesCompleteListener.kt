/*
 * Takes the result of a Firestore query for pending-upload records and posts each record's file as
 * a multipart request to Upload_Url. Each record gets its own request, tagged "uploadTest" at high
 * priority, and is sent without waiting for the others. Progress is only logged and errors go to
 * Crashlytics. Nothing here marks a record as done, so a record's file is posted again whenever a
 * query result containing it reaches this listener.
 */
package services

import android.net.Uri
import android.util.Log
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.UploadProgressListener
import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot
import helpers.File_Pending_Upload_Model
import java.io.File
import org.json.JSONObject

object UploadPendingFilesCompleteListener : OnCompleteListener<QuerySnapshot> {
    /**
     * Address the files are posted to; the system property mtracker.upload points a run at another server.
     */
    var Upload_Url: String = System.getProperty("mtracker.upload") ?: "203.0.113.1"

    override fun onComplete(task: Task<QuerySnapshot>) {

        // A failed query or a null result uploads nothing and reports nothing.
        if (task.isSuccessful) {
            val document = task.result
            if (document != null) {
                // Each file is sent as the multipart part named by its record's id.
                val pendingFiles = document.toObjects(File_Pending_Upload_Model::class.java)
                //upload each pending file
                for (pendingFile in pendingFiles) {
                    // The stored string is a Uri, as the other listeners read it; its path names the file.
                    val file = File(Uri.parse(pendingFile.file).path!!)
                    AndroidNetworking.upload(Upload_Url)
                        .addMultipartFile(pendingFile.id, file)
                        .addMultipartParameter("key", "value")
                        .setTag("uploadTest")
                        .setPriority(Priority.HIGH)
                        .build()
                        .setUploadProgressListener(
                            UploadProgressListener { bytesUploaded, totalBytes ->
                                val progress = bytesUploaded * 100 / totalBytes
                                // This is whole-number division, so 512 of 2048 bytes logs "25 %".
                                Log.i("#3213", progress.toString() + " %")
                            })
                        .getAsJSONObject(object : JSONObjectRequestListener {
                            // The server's reply is ignored, even when the upload succeeds.
                            override fun onResponse(response: JSONObject) {

                            }

                            override fun onError(anError: ANError) {
                                Crashlytics.logException(anError)
                                anError.printStackTrace()
                            }
                        })
                }
            }
        }

    }
}
