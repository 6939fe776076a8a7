/*
 * Shows one image question of an interview and records a photo as its answer. A tap on the
 * floating button asks for storage and camera permissions, creates an empty MediaStore row and
 * starts the camera writing into it, keeping that row's uri in mCurrentPhotoPath. onActivityResult
 * then removes the row on cancel, or hands off to processCapturedPhoto on success. That method
 * resolves the row to a file path, stores the answer through LogAnswer and shows the image.
 * displaySelectedAnswer reads back the same Firestore document LogAnswer writes. It needs the
 * arguments from newInstance and a visible, attached fragment, and the host activity must
 * implement OnFragmentInteractionListener or onAttach throws.
 */
package questions

import agency.redefine.mtracker.R
import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.crashlytics.android.Crashlytics
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.firebase.firestore.FirebaseFirestore
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import helpers.File_Pending_Upload_Model
import helpers.GetCurrentTime
import helpers.GetGPStDate
import helpers.GetLatitude
import helpers.GetLongitude
import helpers.GetUserID
import helpers.Interview_Answers_Model
import helpers.PROJECT_TYPE_SURVEY
import helpers.STATUS_ACTIVE
import helpers.showtoast
import java.io.File

class fragment_question_image : Fragment() {
    /**
     * The four ids come from the arguments bundle in onCreate, and LogAnswer and
     * displaySelectedAnswer dereference ProjectID, InterviewID and QuestionID with !!, so the
     * fragment must be made through newInstance.
     */
    private var QuestionNumber: Int? = null
    private var InterviewID: String? = null
    private var ProjectID: String? = null
    private var QuestionID: String? = null
    /**
     * Held only between onAttach and onDetach, so it is null whenever the fragment is detached.
     */
    private var listener: OnFragmentInteractionListener? = null
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    /**
     * The request code that onActivityResult matches to recognise the camera's reply.
     */
    internal val REQUEST_IMAGE_CAPTURE = 111
    /**
     * Holds the MediaStore uri string from launchCamera, not a file path; an empty string means no
     * capture has been started, which onActivityResult checks before deleting.
     */
    internal var mCurrentPhotoPath: String = ""
    /**
     * Set only through setImgvPhoto; while it is null the Fresco display in processCapturedPhoto
     * does nothing because of the safe calls.
     */
    private var imgvPhoto: com.facebook.drawee.view.SimpleDraweeView? = null
    /**
     * Shared by both Glide loads: the placeholder shows while loading and the launcher icon if the
     * load fails.
     */
    val imageViewOptions = RequestOptions()
            .placeholder(R.drawable.ic_picture_icon_01)
            .error(R.mipmap.ic_launcher)
    /**
     * Created in onViewCreated; processCapturedPhoto and displaySelectedAnswer use it with !!, so
     * they must run after the view exists.
     */
    private var mRequestManager: RequestManager? = null

    fun getImgvPhoto(): com.facebook.drawee.view.SimpleDraweeView? {
        return imgvPhoto
    }
    fun setImgvPhoto(value: com.facebook.drawee.view.SimpleDraweeView?) {
        imgvPhoto = value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getInt gives 0 when the key is missing, so a fragment built without newInstance gets
            // question number 0.
            QuestionNumber = it.getInt("QuestionNumber")
            QuestionID = it.getString("QuestionID")
            InterviewID = it.getString("InterviewID")
            ProjectID = it.getString("ProjectID")
        }
        // The camera's result can reach this fragment made anew (after a rotation, say), so the photo uri is kept in its state.
        mCurrentPhotoPath = savedInstanceState?.getString("mCurrentPhotoPath") ?: mCurrentPhotoPath
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath)
    }

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_question_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binding Glide to the fragment ties its requests to the fragment's lifecycle, so loads
        // stop when the fragment goes away.
        mRequestManager = Glide.with(this);
        val fab = view.findViewById(R.id.fab_CaptureQuestionImage) as FloatingActionButton
        fab.setOnClickListener {
            launchCamera(it.context)
        }
        // The first page is marked visible before it is attached, when setUserVisibleHint cannot load it.
        if (userVisibleHint) displaySelectedAnswer()
    }

    // Asks for storage and camera permissions, then opens the camera writing into a new MediaStore entry
    private fun launchCamera(context:Context) {
        // With no activity attached the tap does nothing.
        activity?.let {
            // All three permissions are requested together, and the listener gets a single report
            // covering all of them.
            Dexter.withActivity(it).withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA).withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    // A partial grant counts as a denial and goes to the settings branch.
                    if (report!!.areAllPermissionsGranted()) {
                        val values = ContentValues(1)
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                        // The insert makes an empty image row whose content uri the camera will
                        // write into; it can return null.
                        val photoURI = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

                        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                        // resolveActivity is null when no installed app handles
                        // ACTION_IMAGE_CAPTURE.
                        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                            mCurrentPhotoPath = photoURI.toString()
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                            // The grant flags let the camera app write to and read this app's
                            // content uri.
                            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                        } else if (photoURI != null) {
                            // With no camera app nothing will fill the new row, so it is removed again.
                            context.getContentResolver().delete(photoURI, null, null)
                        }
                    } else {
                        // permission is denied, navigate user to app settings
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // Points the settings screen at this app's own details page, where
                        // permissions can be granted by hand.
                        intent.data = Uri.fromParts("package", it.packageName, null)
                        startActivity(intent)
                        val rationale = resources.getString(R.string.permissions_rationale)
                        rationale.showtoast(it)
                    }
                }
                override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>?, token: PermissionToken?) {
                    // Goes straight on to the system permission dialog without showing a rationale
                    // first.
                    token!!.continuePermissionRequest();
                }
            }).check()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 0 is Activity.RESULT_CANCELED.
        if (resultCode == 0) {
            // The user clicked back rather than taking a photo, so the empty row made for it is removed.
            if (requestCode == REQUEST_IMAGE_CAPTURE && mCurrentPhotoPath != "") {
                activity?.let { it.getContentResolver().delete(Uri.parse(mCurrentPhotoPath), null, null) }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                activity?.let { processCapturedPhoto(it) }
            }
        }
    }

    /**
     * Reads the DATA column of the captured row to get the photo's file path, then saves the
     * answer and shows the photo in both image views.
     */
    private fun processCapturedPhoto(context:Context) {
        // Resolve the MediaStore uri of the captured photo to its file path
        var path:String
        // The projection holds just the DATA column, so column 0 below is the file path.
        val cursor = context.getContentResolver().query(Uri.parse(mCurrentPhotoPath),
                Array(1) {MediaStore.Images.ImageColumns.DATA}, null, null, null)
        if (cursor.moveToFirst()) {
            path = cursor.getString(0)
        } else {
            // No row for the uri: there is no photo to read back.
            cursor.close()
            return
        }
        cursor.close()

        val file = File(path)
        // This file uri, not the content uri, is what gets stored in Firestore and passed to
        // Fresco.
        val uri = Uri.fromFile(file)
        // A photo answer has no selected answer id, so null is passed.
        LogAnswer(context,null,uri)

        // view!! assumes the view still exists when the camera returns.
        mRequestManager!!.load(file).apply(imageViewOptions).into(view!!.findViewById<ImageView>(R.id.imageView_question_answer_image))

        val imageHeight = this.resources.getDimensionPixelSize(R.dimen.photo_height)
        val imageWidth = this.resources.getDimensionPixelSize(R.dimen.photo_width)
        // Fresco decodes the image down to the photo_width by photo_height dimensions instead of
        // full camera resolution.
        val request = ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(ResizeOptions(imageWidth,imageHeight)).build()
        // Passing the old controller lets Fresco reuse it rather than build a new one.
        val controller = Fresco.newDraweeControllerBuilder().setOldController(imgvPhoto?.controller).setImageRequest(request).build()
        imgvPhoto?.controller = controller

    }
    companion object {
        @JvmStatic
        fun newInstance(cQuestionNumber:Int,cInterviewID: String,cProjectID: String,cQuestionID: String) =
                fragment_question_image().apply {
                    // These keys must match the ones onCreate reads.
                    arguments = Bundle().apply {
                        putInt("QuestionNumber", cQuestionNumber)
                        putString("InterviewID", cInterviewID)
                        putString("ProjectID", cProjectID)
                        putString("QuestionID", cQuestionID)
                    }
                }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // A host that does not implement the interface fails as soon as the fragment attaches.
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }
    interface OnFragmentInteractionListener {
        fun SkipQuestion(Skip: Boolean?)
        fun SetJumpToNextQuestion(QuestionNumber: Int?)
    }
    /**
     * Writes to
     * interview_answers/by_user/{user}/{project}/{interview}/{question}/answers/{question}; set
     * replaces the whole document, so a retaken photo overwrites the earlier answer.
     */
    fun LogAnswer(context:Context,selectedAnswerId: String?, file: Uri) {
        db.collection("interview_answers").document("by_user").collection(GetUserID()!!).document(ProjectID!!).collection(InterviewID!!).document(QuestionID!!).collection("answers").document(QuestionID!!).set(Interview_Answers_Model(QuestionID,ProjectID,InterviewID,selectedAnswerId.toString(),QuestionID,file.toString(),STATUS_ACTIVE,GetCurrentTime(),GetUserID(),GetLatitude(context),GetLongitude(context), GetGPStDate(context))).addOnSuccessListener {
            // The pending-upload entry is written only after the answer write succeeds. It is
            // keyed by user, interview and question, so each interview's photo is uploaded.
            db.collection("files_pending_upload").document("by_user").collection(GetUserID()!!).document(InterviewID + "_" + QuestionID).set(File_Pending_Upload_Model(QuestionID,PROJECT_TYPE_SURVEY,file.toString(),InterviewID,ProjectID,STATUS_ACTIVE,GetCurrentTime(),GetUserID())).addOnSuccessListener {
            }.addOnFailureListener {
                // Failures of either write are only reported to Crashlytics; the user is not told.
                Crashlytics.logException(it);
            }
        }
        .addOnFailureListener {
            Crashlytics.logException(it)
        }
    }
    /**
     * Reads the document path that LogAnswer writes and loads its local_file_url into the answer
     * ImageView.
     */
    fun displaySelectedAnswer() {
        val docRef = db.collection("interview_answers").document("by_user").collection(GetUserID()!!).document(ProjectID!!).collection(InterviewID!!).document(QuestionID!!).collection("answers").document(QuestionID!!)
        // A failed read is ignored and the image view stays as it was.
        docRef.get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val document = task.result
                // A page whose view was destroyed meanwhile has nowhere to show the photo.
                if (document != null && view != null) {
                    // toObject gives null for a document that does not exist, and the safe call
                    // then passes null to Glide.
                    val interview_answers_model = document.toObject(Interview_Answers_Model::class.java)
                    mRequestManager!!.load(interview_answers_model?.local_file_url).apply(imageViewOptions).into(view!!.findViewById<ImageView>(R.id.imageView_question_answer_image))
                }
            }
        }
    }
    /**
     * Runs each time the fragment's visibility hint changes, so the saved photo is reloaded every
     * time the page becomes visible.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The saved answer is loaded only once the fragment is attached and visible, because
        // GetUserID and the view depend on it; a page visible before that loads in onViewCreated.
        if (this.activity != null && isVisibleToUser) {
            displaySelectedAnswer()
        }
    }
}
