/*
 * Records a video answer for a measure and saves it as an answer record. Tapping the capture
 * button asks for storage and camera permissions, then opens the device's video capture app. When
 * that app returns, the clip is played back and passed to LogAnswer. The project ID, measure ID
 * and title come from intent extras in onCreate and feed the Firestore paths later. The answer is
 * written to a per-user path and to all_answers, and only after the per-user write succeeds is the
 * file queued in files_pending_upload under the same answer ID.
 */
package measures

import agency.redefine.mtracker.R
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.MediaController
import com.crashlytics.android.Crashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import helpers.Answers_Model
import helpers.File_Pending_Upload_Model
import helpers.FIREBASE_STORAGE_REFERENCE
import helpers.GetCurrentTime
import helpers.GetGPStDate
import helpers.GetLatitude
import helpers.GetLongitude
import helpers.GetUserID
import helpers.PROJECT_TYPE_MONITORING
import helpers.STATUS_ACTIVE
import helpers.getFilePath
import helpers.showtoast
import kotlinx.android.synthetic.main.activity_measure_answer_video.*
import java.io.File

class activity_measure_answer_video : AppCompatActivity() {


    private var ProjectID: String? = null
    private var MeasureID: String? = null
    private var MeasureTitle: String? = null
    private var mediaController: MediaController? = null
    private val db = FirebaseFirestore.getInstance()
    private val mStorageRef = FirebaseStorage.getInstance(FIREBASE_STORAGE_REFERENCE).reference
    /**
     * Request code that onActivityResult matches to pick out the capture result from other
     * activity results.
     */
    private val REQUEST_VIDEO_CAPTURE = 112
    private var TAG = "activity_measure_answer_video"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measure_answer_video)

        // Starting this screen without extras throws here, and a missing ProjectID or MeasureID
        // string stays null until LogAnswer dereferences it with !! and throws.
        ProjectID = intent.extras!!.getString("ProjectID")
        MeasureID = intent.extras!!.getString("MeasureID")
        MeasureTitle = intent.extras!!.getString("MeasureTitle")

        title = MeasureTitle

        // The capture button is the only way into the permission, capture and save chain.
        fab_CaptureVideo.setOnClickListener { AddVideo() }


    }



    /**
     * Attaches a MediaController anchored to the video view so its play and seek controls sit over
     * it, then starts playback right away; the prepared listener only turns looping off and logs
     * the duration once the player knows it.
     */
    private fun configureVideoView(file: Uri) {
        videoView_AnswerVideo.setVideoURI(file)
        mediaController = MediaController(this)
        mediaController?.setAnchorView(videoView_AnswerVideo)
        videoView_AnswerVideo.setMediaController(mediaController)
        videoView_AnswerVideo.setOnPreparedListener { mp ->
            mp.isLooping = false
            Log.i(TAG, "Duration = " + (videoView_AnswerVideo.getDuration())
            )
        }
        videoView_AnswerVideo.start()
    }



    fun AddVideo() {
        Dexter.withActivity(this)
                .withPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,android.Manifest.permission.CAMERA)
                .withListener(object : MultiplePermissionsListener {

                    // Continues the request without a custom rationale, so the system permission
                    // dialog is shown again.
                    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>?, token: PermissionToken?) {
                        token!!.continuePermissionRequest()
                    }

                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        // All three permissions must be granted; the resolveActivity check means
                        // nothing is launched when no app can handle video capture.
                        if (report!!.areAllPermissionsGranted()) {
                            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            if (intent.resolveActivity(packageManager) != null) {
                                startActivityForResult(intent, REQUEST_VIDEO_CAPTURE)
                            }
                        } else {
                            // Any denied permission sends the user to this app's system settings
                            // page, addressed by a package: URI built from packageName, with a
                            // toast explaining why.
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            val uri = Uri.fromParts("package", packageName, null)
                            intent.data = uri
                            startActivity(intent)
                            resources.getString(R.string.permissions_rationale).showtoast(this@activity_measure_answer_video)
                        }
                    }
                }).check()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful capture is handled, so a cancelled recording leaves the view and
        // Firestore untouched.
        if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK) {
            //get uri, and display video
            //get the actual path for the file and convert it to URI
            val selected = data?.data
            // Throws if the capture app returns no data URI; the path from getFilePath is wrapped
            // as a file URI that is both played and stored as the answer's file string.
            var FilePath = getFilePath(this, selected!!)
            val fileuri = Uri.fromFile(File(FilePath))

            configureVideoView(fileuri)

            // Video answers carry no note, so null is passed.
            LogAnswer(null,fileuri)

        }
    }



    /**
     * Writes the answer to both answer collections and, after the per-user write succeeds, queues
     * the file for upload; needs ProjectID, MeasureID and a user ID to be non-null.
     */
    fun LogAnswer(note: String?, file: Uri) {
        //Save the answer in answers/by_user/project/user/measure
        val refAnswers = db.collection("answers").document("by_user").collection(ProjectID!!).document(GetUserID()!!)
                .collection(MeasureID!!).document()
        // document() creates the auto ID on the client before any write, so the same ID keys the
        // per-user answer, the all_answers copy and the pending-upload entry.
        val AnswerID = refAnswers.id
        // Location and GPS date are read when the answer is built, so they describe where the
        // answer was saved.
        val answers_model = Answers_Model(
                AnswerID ,
                ProjectID!!,
                MeasureID!!,
                note,
                file.toString(),
                STATUS_ACTIVE,
                GetCurrentTime(),
                GetUserID(),
                GetLatitude(this), GetLongitude(this), GetGPStDate(this)
        )

        //Log the answer in all_answers
        db.collection("all_answers").document(AnswerID)
                .set(answers_model)
                .addOnFailureListener { ex ->
                    Crashlytics.logException(ex)
                }

        //Save the answer, then queue the file for upload
        refAnswers
                .set(answers_model)
                .addOnSuccessListener {

                    //save the file to pending upload collection

            db.collection("files_pending_upload").document("by_user").collection(GetUserID()!!).document(AnswerID)
                        .set(File_Pending_Upload_Model(AnswerID,
                                PROJECT_TYPE_MONITORING,
                                file.toString(),
                                MeasureID,
                                ProjectID,
                                STATUS_ACTIVE,
                                GetCurrentTime(),
                                GetUserID()


                        ))
                        .addOnSuccessListener {
                        }
                        .addOnFailureListener { ex ->
                            Crashlytics.logException(ex)
                        }
                }
                .addOnFailureListener { ex ->
                    Crashlytics.logException(ex)
                    // Only a failed per-user write shows this toast; the all_answers write runs on
                    // its own and may still succeed, and no upload entry is queued.
                    resources.getString(R.string.AlertDialog_Generic_Error_Content).showtoast(this)
                }



    }
}
