/*
 * Shows one video-answer survey question: the user records a clip, the clip plays in the page, and
 * the answer is saved to Firestore. Question, interview and project ids are copied from the
 * arguments in onCreate, and both the save path and the read-back path build Firestore keys from
 * them. The button runs AddVideo, which requests permissions and launches the camera;
 * onActivityResult turns the returned Uri into a file Uri, plays it and calls LogAnswer. That call
 * writes the answer and, once the write succeeds, a pending-upload record. displaySelectedAnswer
 * reads the same answer document back whenever the page becomes visible and replays the stored
 * local file.
 */
package questions

import agency.redefine.mtracker.R

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.VideoView

import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.FirebaseFirestore
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import helpers.File_Pending_Upload_Model
import helpers.Interview_Answers_Model
import helpers.GetCurrentTime
import helpers.GetGPStDate
import helpers.GetLatitude
import helpers.GetLongitude
import helpers.GetUserID
import helpers.getFilePath
import helpers.PROJECT_TYPE_SURVEY
import helpers.STATUS_ACTIVE
import helpers.showtoast

import java.io.File

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [fragment_question_video.OnFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [fragment_question_video.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class fragment_question_video : Fragment() {
    /**
     * These stay null until onCreate copies them from the arguments; LogAnswer and
     * displaySelectedAnswer use !! on ProjectID, InterviewID and QuestionID, so they throw on a
     * fragment built without newInstance.
     */
    private var QuestionNumber: Int? = null
    private var InterviewID: String? = null
    private var ProjectID: String? = null
    private var QuestionID: String? = null
    /**
     * One Firestore handle serves the answer write, the pending-upload write and the read-back.
     */
    private val db = FirebaseFirestore.getInstance()

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private var listener: fragment_question_video.OnFragmentInteractionListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments every field stays null; a missing "QuestionNumber" key gives 0,
        // because Bundle.getInt defaults to 0.
        arguments?.let {
            QuestionNumber = it.getInt("QuestionNumber")
            QuestionID = it.getString("QuestionID")
            InterviewID = it.getString("InterviewID")
            ProjectID = it.getString("ProjectID")
        }
    }

    /**
     * A new controller replaces this one on every configureVideoView call.
     */
    private var mediaController: MediaController? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_question_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //addEventListeners
        this.view!!.findViewById<FloatingActionButton>(R.id.fab_QuestionCaptureVideo).setOnClickListener {
            // The button's own context is passed; AddVideo itself works from the fragment's
            // activity.
            AddVideo(it.context)
        }
        // The first page is marked visible before it is attached, when setUserVisibleHint cannot load it.
        if (userVisibleHint) displaySelectedAnswer()

    }

    /**
     * Needs a live view, since view!! throws once the view is destroyed. The URI is always set,
     * but the controller and playback are set up only while an activity is attached.
     */
    private fun configureVideoView(file: Uri): Unit {
        view!!.findViewById<VideoView>(R.id.videoView_QuestionAnswerVideo).setVideoURI(file)
        activity?.let {
            mediaController = MediaController(it)

            // Anchoring to the VideoView places the playback controls over the video.
            mediaController?.setAnchorView(view!!.findViewById<VideoView>(R.id.videoView_QuestionAnswerVideo))


            view!!.findViewById<VideoView>(R.id.videoView_QuestionAnswerVideo).setMediaController(mediaController)
            // Looping is turned off on prepare, so a clip plays once and stops.
            view!!.findViewById<VideoView>(R.id.videoView_QuestionAnswerVideo).setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(mp: MediaPlayer?) {
                    mp!!.isLooping = false
                }

            })
            // Playback starts at once, both after a fresh recording and when a saved answer is
            // reloaded.
            view!!.findViewById<VideoView>(R.id.videoView_QuestionAnswerVideo).start()

        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any host activity must implement the interface, or attaching fails with a
        // RuntimeException.
        if (context is fragment_question_video.OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun SetJumpToNextQuestion(QuestionNumber: Int?)
        fun SkipQuestion(skip: Boolean?)
    }

    companion object {
        @JvmStatic
        fun newInstance(cQuestionNumber: Int, cInterviewID: String, cProjectID: String, cQuestionID: String): fragment_question_video =
            fragment_question_video().apply {
                // These keys must match the ones onCreate reads back.
                arguments = Bundle().apply {
                    putInt("QuestionNumber", cQuestionNumber)
                    putString("InterviewID", cInterviewID)
                    putString("ProjectID", cProjectID)
                    putString("QuestionID", cQuestionID)

                }
            }
    }

    fun AddVideo(context: Context) {
        activity?.let {


            // Dexter asks for storage and camera together; the outcome comes back asynchronously
            // in onPermissionsChecked.
            Dexter.withActivity(it)
                    .withPermissions(
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.CAMERA
                    ).withListener(object : MultiplePermissionsListener {
                        override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                            // A partial grant counts as a refusal and takes the settings branch.
                            if (report!!.areAllPermissionsGranted()) {

                                val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                                takeVideoIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                // When no app can handle video capture, nothing happens and the
                                // user gets no message.
                                if (takeVideoIntent.resolveActivity(it.packageManager) != null) {
                                    startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE)
                                }
                            } else {
                                // After a refusal the app's system settings page opens so
                                // permissions can be granted by hand, with a toast explaining why.
                                val intent = Intent()
                                intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                val uri = Uri.fromParts("package", it.getPackageName(), null)
                                intent.data = uri
                                startActivity(intent)
                                getResources().getString(R.string.permissions_rationale).showtoast(it)
                            }
                        }

                        override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
                            // No rationale is shown; the request simply continues, so the system
                            // permission dialog appears again.
                            token!!.continuePermissionRequest()
                        }

                    }).check()
        }
    }

    /**
     * onActivityResult matches this code, 112, to tell the capture result apart from other
     * results.
     */
    val REQUEST_VIDEO_CAPTURE = 112
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled captures and other request codes are ignored.
        if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == Activity.RESULT_OK) {
            activity?.let {
                // A result with no data Intent or no Uri throws here.
                val videoUri: Uri = data?.getData()!!
                // The resolved path is rebuilt as a file-scheme Uri, so playback and the stored
                // answer both use the file form rather than the returned Uri.
                val file = File(getFilePath(it, videoUri))

                val videoUriFromFile = Uri.fromFile(file)

                // The clip plays at once; the Firestore write in LogAnswer finishes later,
                // asynchronously.
                configureVideoView(videoUriFromFile)
                LogAnswer(it, null, videoUriFromFile)

            }
        }
    }

    @SuppressLint("MissingPermission")
    fun LogAnswer(context: Context, data: String?, file: Uri) {
        // The document lives at
        // interview_answers/by_user/<user>/<project>/<interview>/<question>/answers/<question>,
        // and set overwrites it, so a new recording replaces the old answer. A null data becomes
        // the text "null" through toString(), which is what the capture path stores.
        db.collection("interview_answers").document("by_user").collection(GetUserID()!!).document(ProjectID!!).collection(InterviewID!!).document(QuestionID!!).collection("answers").document(QuestionID!!)
                .set(Interview_Answers_Model(QuestionID, ProjectID, InterviewID, data.toString(), QuestionID, file.toString(), STATUS_ACTIVE, GetCurrentTime(), GetUserID(), GetLatitude(context), GetLongitude(context), GetGPStDate(context)))
                .addOnSuccessListener(object : OnSuccessListener<Void> {
                    // The pending-upload record is written only after the answer write succeeds.
                    // It is keyed by interview and question under the user, so a later recording
                    // for that question in this interview replaces the earlier entry.
                    override fun onSuccess(v: Void?) {
                        //handle file answer upload
                        db.collection("files_pending_upload")
                                .document("by_user")
                                .collection(GetUserID()!!)
                                .document(InterviewID + "_" + QuestionID)
                                .set(File_Pending_Upload_Model(QuestionID, PROJECT_TYPE_SURVEY, file.toString(), InterviewID, ProjectID, STATUS_ACTIVE, GetCurrentTime(), GetUserID()))
                                .addOnSuccessListener {

                                }
                                .addOnFailureListener { Crashlytics.logException(it) }

                    }
                })
                .addOnFailureListener {
                    // A failed answer write is only logged, the user sees nothing, and no
                    // pending-upload record is written.
                    Crashlytics.logException(it)
                }
    }

    /**
     * Reads the exact document path LogAnswer writes, so a saved recording reappears when the user
     * returns to this question.
     */
    fun displaySelectedAnswer() {
        db.collection("interview_answers").document("by_user").collection(GetUserID()!!).document(ProjectID!!).collection(InterviewID!!).document(QuestionID!!).collection("answers").document(QuestionID!!).get()
                .addOnCompleteListener {
                    // Failed reads are dropped silently and the video view is left as it was.
                    if (it.isSuccessful) {
                        val result = it.getResult()
                        // A page whose view was destroyed meanwhile has no video view to fill.
                        if (result != null && view != null) {
                            val document = result.toObject(Interview_Answers_Model::class.java)
                            // A missing document or a blank local_file_url leaves the view empty.
                            if (document?.local_file_url.isNullOrBlank()) {
                                //do nothing
                            } else {
                                // The stored string is the file Uri saved by LogAnswer, so parsing
                                // it restores a playable file Uri.
                                var uri = Uri.parse(document?.local_file_url)
                                configureVideoView(uri)
                            }
                        }
                    }
                }
    }

    /**
     * The saved answer is fetched each time this page becomes visible. The activity check skips
     * calls that arrive before the fragment is attached; onViewCreated loads the answer then.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Calls made before attach are skipped; a page that is already visible then loads its
        // answer from onViewCreated.
        if (activity != null && isVisibleToUser) {
            displaySelectedAnswer();
        }
    }
}
