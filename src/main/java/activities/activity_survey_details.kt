/*
 * Shows the current user's interviews for one survey project and lets them start a new one.
 * onCreate reads the project details from the launching intent, then LoadProjectInterviews
 * attaches a Firestore snapshot listener; each error-free update is converted to models and shown
 * through initViews. The floating button calls NewProjectInterview, which writes one interview
 * record to a per-project path and a per-user path under a shared generated ID, and the listener
 * then picks up the per-user copy. The listener registration is kept so onDestroy can detach it.
 */
package activities

import adapters.SurveyInterviewsBinder

import agency.redefine.mtracker.R

import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.ahamed.multiviewadapter.SimpleRecyclerAdapter
import com.crashlytics.android.Crashlytics
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

import helpers.GetCurrentTime
import helpers.GetGPStDate
import helpers.GetLatitude
import helpers.GetLongitude
import helpers.GetUserID
import helpers.INTERVIEW_NOT_UPLOADED
import helpers.STATUS_ACTIVE
import helpers.Survey_Interview_Model
import helpers.showtoast

import kotlinx.android.synthetic.main.activity_survey_details.*

class activity_survey_details : AppCompatActivity() {

    // Used in both Firestore paths; the !! reads in LoadProjectInterviews and NewProjectInterview
    // throw if it is still null.
    private var ProjectID: String?=null
    private var ProjectName: String?=null
    private var ProjectVersion:Int?=null
    // Replaced wholesale on every snapshot the listener delivers.
    var SurveyInterviewList: List<Survey_Interview_Model>?=null
    private var numberOfQuestions:Int?=null
    private val db = FirebaseFirestore.getInstance()
    var FilteredInterviewList= ArrayList<Survey_Interview_Model>()
    private var interviewsListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey_details)

        // Assumes the intent carries extras; Bundle.getInt returns 0 for a missing key, so version
        // and question count become 0 rather than null.
        ProjectID=intent.extras.getString("ProjectID")
        ProjectName=intent.extras.getString("ProjectName")
        ProjectVersion=intent.extras.getInt("ProjectVersion")
        numberOfQuestions=intent.extras.getInt("numberOfQuestions")


        setTitle(ProjectName+" interviews")

        val fab: FloatingActionButton = findViewById(R.id.fab_New_Survey_Interview)
        fab.setOnClickListener { NewProjectInterview()
        }

        // Must run after the extras are read, because the listener path is built from ProjectID.
        LoadProjectInterviews()

    }

    override fun onDestroy() {
        // Without this the listener would keep firing after the activity is gone.
        interviewsListener?.remove()
        super.onDestroy()
    }

    fun LoadProjectInterviews() {

        // Listens on the same user path that NewProjectInterview writes to, so a new interview
        // shows up here without a manual reload. The listener is removed in onDestroy.
        interviewsListener = db.collection("survey_interviews")
                .document("by_user")
                .collection(GetUserID()!!)
                .document(ProjectID!!)
                .collection("all")
                .addSnapshotListener( object : EventListener<QuerySnapshot> {
                    override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                        // On an error the snapshot is ignored, so whatever list is already
                        // displayed stays.
                        if (e != null) {
                            Crashlytics.logException(e)
                            return
                        }
                        // An empty result shows a toast but still falls through, so the list below
                        // is rebuilt as empty and clears any older rows.
                        if (snapshot!!.isEmpty) {

                            val message = resources.getString(R.string.NoDataToDisplay)
                            message.showtoast(this@activity_survey_details)
                        }
                        val source = if (snapshot.metadata.isFromCache) "local cache"
                        else "server"


                        // Each document is mapped onto Survey_Interview_Model by field name.
                        SurveyInterviewList=snapshot.toObjects(Survey_Interview_Model::class.java)
                        initViews(SurveyInterviewList!!)

                    }
                })

    }

    // Builds a new binder and adapter on every call, so each snapshot replaces the whole adapter
    // instead of updating the old one.
    fun initViews(mySurveyInterviewList:List<Survey_Interview_Model>) {

        var binder= SurveyInterviewsBinder(ProjectName!!, numberOfQuestions!!)
        var adapter = SimpleRecyclerAdapter(binder)

        recyclerView_Survey_Interviews.layoutManager = LinearLayoutManager(this)
        recyclerView_Survey_Interviews.adapter = adapter

        adapter.setData(mySurveyInterviewList)

    }

    fun NewProjectInterview() {

        val mprogressDialog: MaterialDialog=MaterialDialog.Builder(this)
                .title(R.string.ProgressDialog_Title)
                .titleColor(ContextCompat.getColor(this, R.color.colorWhite))
                .content(R.string.Please_Wait)
                .contentColor(ContextCompat.getColor(this, R.color.colorWhite))
                .backgroundColor(ContextCompat.getColor(this, com.firebase.ui.auth.R.color.colorPrimaryDark))
                .progress(false, 100, true)
                .show()

        // document() with no argument creates a new random ID on the client, before anything is
        // written.
        val DocRefSurveyInterviewProjects = db.collection("survey_interviews")
                .document("by_projects")
                .collection(ProjectID!!)
                .document()

        // Reusing this ID for the per-user document keeps the two copies of one interview under
        // the same key.
        val interviewID=DocRefSurveyInterviewProjects.id

        val DocRefSurveyInterviewUser = db.collection("survey_interviews")
                .document("by_user")
                .collection(GetUserID()!!)
                .document(ProjectID!!)
                .collection("all")
                .document(interviewID)

        // end_date starts at the creation time.
        val newInterview = Survey_Interview_Model(
                id=interviewID,
                version=ProjectVersion,
                survey=ProjectID,
                start_date=GetCurrentTime(),
                datecreated=GetCurrentTime(),
                uploaded=INTERVIEW_NOT_UPLOADED,
                status_is_active=STATUS_ACTIVE,
                end_date=GetCurrentTime(),
                createdby=GetUserID(),
                latitude=GetLatitude(this),
                longitude=GetLongitude(this),
                date_gps_update= GetGPStDate(this)
        )

        // The two set() calls are separate writes and their results are not awaited; they are
        // queued locally and the method carries on at once.
        DocRefSurveyInterviewProjects.set(newInterview)
        DocRefSurveyInterviewUser.set(newInterview)

        // The dialog is closed right after the writes are queued, not when they finish.
        if (mprogressDialog.isShowing()) {
            mprogressDialog.dismiss()
        }

    }
}
