/*
 * Lets a user answer a measure with a photo taken by the device camera. onCreate reads the
 * project, measure and title from the launching Intent, and the capture button calls launchCamera.
 * launchCamera asks for camera and storage permissions, reserves a MediaStore row, starts the
 * camera writing into it and keeps its Uri in mCurrentPhotoPath, which also survives recreation.
 * onActivityResult either deletes that row on cancel, or calls processCapturedPhoto, which
 * resolves the row to a file, records the answer through LogAnswer and shows a preview. LogAnswer
 * writes the answer to two Firestore collections and, once the per-user write succeeds, queues the
 * file in a pending-upload collection.
 */
package measures

import agency.redefine.mtracker.R
import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.crashlytics.android.Crashlytics
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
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
import helpers.showtoast
import java.io.File

class activity_measure_answer_image : AppCompatActivity(){

    /**
     * Read from the launching Intent in onCreate; LogAnswer force-unwraps MeasureID and ProjectID,
     * so an Intent without them makes the answer write throw.
     */
    private var MeasureID: String? = null
    private var MeasureTitle: String? = null
    private var ProjectID: String? = null
    /**
     * Set in onCreate and force-unwrapped in processCapturedPhoto, so the preview relies on
     * onCreate having run first.
     */
    private var mRequestManager: RequestManager? = null
    private val db = FirebaseFirestore.getInstance()

    private val mStorageRef = FirebaseStorage.getInstance(FIREBASE_STORAGE_REFERENCE).reference

    /**
     * Both launchCamera and AddImage use this request code, so onActivityResult handles their
     * results the same way.
     */
    private val REQUEST_IMAGE_CAPTURE = 111
    /**
     * String form of the content Uri reserved by launchCamera; an empty string means no capture is
     * pending, which is what the cancel branch of onActivityResult checks.
     */
    private var mCurrentPhotoPath: String = ""
    /**
     * Glide shows the picture icon while the photo loads and the launcher icon if loading fails.
     */
    val ImageViewOptions: RequestOptions = RequestOptions().placeholder(R.drawable.ic_picture_icon_01).error(R.mipmap.ic_launcher)
    var imgvPhoto: SimpleDraweeView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measure_answer_image)
        // Both the Intent and its extras are force-unwrapped, so starting this screen without
        // extras throws here; a missing key only yields null.
        ProjectID=intent!!.extras!!.getString("ProjectID")
        MeasureID=intent!!.extras!!.getString("MeasureID")
        MeasureTitle=intent!!.extras!!.getString("MeasureTitle")
        // The photo's Uri outlives this activity when it is recreated while the camera is open.
        mCurrentPhotoPath = savedInstanceState?.getString("mCurrentPhotoPath") ?: ""
        mRequestManager = Glide.with(this)
        title=MeasureTitle
        findViewById<FloatingActionButton>(R.id.fab_CaptureImage).setOnClickListener {
            launchCamera()
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Without this, a process or configuration restart while the camera is open would lose the
        // reserved Uri, and the returned photo could not be found.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath)
    }


    fun AddImage(){

        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA)
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        if (report!!.areAllPermissionsGranted()) {

                            // Unlike launchCamera, no MediaStore row is reserved and no
                            // EXTRA_OUTPUT is set, and mCurrentPhotoPath is left as it is.
                            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            // Assigning flags replaces any already set rather than adding to them.
                            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            // resolveActivity is null when no app handles ACTION_IMAGE_CAPTURE;
                            // nothing is started then and no message is shown.
                            if (intent.resolveActivity(packageManager) != null) {
                                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
                            }

                        } else {

                            // When any of the three permissions is refused, the user is sent to
                            // this app's system settings page to grant them by hand, with a toast
                            // explaining why.
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            val uri = Uri.fromParts("package", packageName, null)
                            intent.data = uri
                            this@activity_measure_answer_image.startActivity(intent)
                            resources.getString(R.string.permissions_rationale).showtoast(this@activity_measure_answer_image)

                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>?, token: PermissionToken?) {
                        // Continuing without showing custom rationale UI lets the system
                        // permission dialog appear again.
                        token!!.continuePermissionRequest()
                    }
                }).check()
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A photo is processed only for RESULT_OK on REQUEST_IMAGE_CAPTURE. A cancelled capture
        // removes the empty MediaStore row that launchCamera reserved; other results are ignored.
        when (resultCode) {
            RESULT_CANCELED -> {
                if (requestCode == REQUEST_IMAGE_CAPTURE && mCurrentPhotoPath.isNotEmpty()) {
                    contentResolver.delete(Uri.parse(mCurrentPhotoPath), null, null)
                    // Clearing the path stops a later cancel from deleting the same row twice.
                    mCurrentPhotoPath = ""
                }
            }
            RESULT_OK ->
                when (requestCode) {
                    REQUEST_IMAGE_CAPTURE ->
                        processCapturedPhoto()
                    else -> {
                    }
                }
            else -> {
            }
        }
    }


    fun LogAnswer(answer: String?, file: Uri){

        // document() with no argument makes a random ID locally, so it is known before any write
        // and can key the other two records; for example ProjectID P1, user U1 and MeasureID M1
        // give answers/by_user/P1/U1/M1/<generated id>.
        val ref = db.collection("answers")
                .document("by_user")
                .collection(ProjectID!!)
                .document(GetUserID()!!)
                .collection(MeasureID!!)
                .document()

        val AnswerID = ref.id

        // The same answer is mirrored under all_answers with the same ID, so both copies can be
        // matched.
        val allAnswersRef = db.collection("all_answers").document(AnswerID)

        // answer is null when called from processCapturedPhoto, so such a record carries only the
        // photo Uri, its status, time, user and location.
        val newanswer = Answers_Model(
                AnswerID,
                ProjectID!!,
                MeasureID!!,
                answer,
                file.toString(),
                STATUS_ACTIVE,
                GetCurrentTime(),
                GetUserID(),
                GetLatitude(this),
                GetLongitude(this),
                GetGPStDate(this))


        // This mirror write is not awaited and nothing depends on it; a failure is only logged and
        // the user is not told.
        allAnswersRef
                .set(newanswer)
                .addOnFailureListener{ exception -> Crashlytics.logException(exception)}

        ref
                .set(newanswer)
                .addOnSuccessListener {

                    // Written only after the per-user answer is stored. It is keyed by AnswerID,
                    // so writing it again for the same answer overwrites it instead of adding a
                    // duplicate.
                    val pendingUploadRef= db.collection("files_pending_upload")
                            .document("by_user")
                            .collection(GetUserID()!!)
                            .document(AnswerID)

                    pendingUploadRef
                            .set(File_Pending_Upload_Model(
                                    AnswerID,
                                    PROJECT_TYPE_MONITORING,
                                    file.toString(),
                                    MeasureID,
                                    ProjectID,
                                    STATUS_ACTIVE,
                                    GetCurrentTime(),
                                    GetUserID()
                            ))
                            .addOnSuccessListener {   }
                            .addOnFailureListener { exception -> Crashlytics.logException(exception)}

                }
                .addOnFailureListener{ exception ->
                    Crashlytics.logException(exception)
                    // Only a failed per-user write shows this toast; the mirror and pending-upload
                    // writes fail silently apart from logging.
                    resources.getString(R.string.AlertDialog_Generic_Error_Content).showtoast(this)
                }


    }





    /**
     * Launches camera in order to capture a photo.
     */
    private fun launchCamera() {

        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA)
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        if (report!!.areAllPermissionsGranted()) {
                            // Capacity 1 because only the MIME type is put before the insert.
                            val values = ContentValues(1)
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                            // Inserts an empty MediaStore row to reserve a content Uri for the
                            // camera to write into. The row is created before checking that any
                            // camera app exists, and removed again when none does.
                            val fileUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            if (intent.resolveActivity(packageManager) != null) {
                                // Saved only once a camera app exists, so the cancel branch of
                                // onActivityResult never deletes a Uri that no camera was given.
                                mCurrentPhotoPath = fileUri!!.toString()
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                                // The camera app writes through the content Uri, so it needs both
                                // grants on it.
                                intent.addFlags(
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
                            } else if (fileUri != null) {
                                contentResolver.delete(fileUri, null, null)
                            }

                        } else {
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            val uri = Uri.fromParts("package", packageName, null)
                            intent.data = uri
                            this@activity_measure_answer_image.startActivity(intent)
                            resources.getString(R.string.permissions_rationale).showtoast(this@activity_measure_answer_image)
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>?, token: PermissionToken?) {
                        token!!.continuePermissionRequest()
                    }
                }).check()


    }

    /**
     * Processes captured photo (resizes it if necessary...)
     *
     */
    private fun processCapturedPhoto() {

        var path: String? = ""
        // Asks the MediaStore row for its DATA column, the file system path the camera wrote to;
        // the cursor is force-unwrapped, so a null cursor throws.
        val cursor = contentResolver.query(Uri.parse(mCurrentPhotoPath), Array(1) { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null)
        when (cursor!!.moveToFirst()) {
            // moveToFirst is false when the row no longer exists; getString can also give null if
            // the row has no path.
            true -> path = cursor.getString(0)
            else -> path = null
        }
        cursor.close()
        // The photo's row is gone or names no file: there is no photo to show or save.
        if (path == null) {
            resources.getString(R.string.AlertDialog_Generic_Error_Content).showtoast(this)
            return
        }

        val f = File(path)
        val photoUri = Uri.fromFile(f)
        var draweeController: DraweeController? = null
        // Load photo into ImageView (if photo file is large, it is resized for preview)
        LogAnswer(null, photoUri)
        mRequestManager!!
                .load(f)
                .apply(ImageViewOptions)
                .into(findViewById<ImageView>(R.id.imageView_measure_answer_image))

        // The names are crossed twice: width holds photo_height and height holds photo_width, and
        // ResizeOptions takes width first, so Fresco decodes at most photo_width by photo_height
        // pixels.
        val width = resources.getDimensionPixelSize(R.dimen.photo_height)
        val height = resources.getDimensionPixelSize(R.dimen.photo_width)
        val request = ImageRequestBuilder
                .newBuilderWithSource(photoUri)
                .setResizeOptions(ResizeOptions(height,width))
                .build()
        // Passing the old controller lets Fresco reuse it instead of building a new one for each
        // photo.
        draweeController = Fresco.newDraweeControllerBuilder()
                .setOldController(imgvPhoto?.controller)
                .setImageRequest(request)
                .build()
        // When imgvPhoto is null the ?. calls do nothing, and only the Glide preview above is
        // shown.
        imgvPhoto?.controller = draweeController


    }

}
