/*
 * Shows the projects stored in the Firestore "projects" collection and keeps them in sync with the
 * API server. A snapshot listener started in onViewCreated fills ProjectsList and redraws the
 * RecyclerView, and the search box narrows the list by project name through filter.
 * Pull-to-refresh posts the user id to the server, compares each returned project's version with
 * the stored document, and merges changed projects before downloading their measures, questions
 * with options, and rules into nested Firestore collections. Every download path shares pDialog
 * and the swipe spinner, and disableActivityNotification clears both, so onViewCreated must have
 * run before any download starts.
 */
package activities

import adapters.ProjectsBinder
import agency.redefine.mtracker.R
import android.app.SearchManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.afollestad.materialdialogs.MaterialDialog
import com.ahamed.multiviewadapter.SimpleRecyclerAdapter
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.crashlytics.android.Crashlytics
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import helpers.ApiServerConnection
import helpers.GetCurrentTime
import helpers.GetUserID
import helpers.Measures_Model
import helpers.Project_Model
import helpers.Question_Option_Model
import helpers.Questions_Model
import helpers.Questions_Rules_Model
import helpers.STATUS_ACTIVE
import helpers.mySharedPrefs
import helpers.showtoast
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bundle keys with the same text as the literal strings that newInstance writes and onCreate
 * reads.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * The fragment implements OnQueryTextListener itself, but onCreateOptionsMenu registers a separate
 * anonymous listener on the SearchView. Both routes end in filter.
 */
class fragment_Projects : Fragment(),SearchView.OnQueryTextListener {

    /**
     * Server-side user id read from shared preferences key "5" in onViewCreated; activity_login
     * writes that key after a successful login. DownloadProjects force-unwraps it, so it must be
     * set before a refresh.
     */
    var UserID: String? = null
    val db = FirebaseFirestore.getInstance()
    /**
     * Latest projects snapshot from Firestore. It stays null until the first snapshot arrives, and
     * filter reads it through !!.
     */
    var ProjectsList: List<Project_Model>? = null
    /**
     * One list reused for every search. filter clears and refills it on each keystroke and hands
     * it to initViews.
     */
    var FilteredProjectsList = ArrayList<Project_Model>()
    /**
     * Cached in onCreateView. The Firestore error path and DownloadProjects use it; initViews and
     * disableActivityNotification look the view up again instead.
     */
    var swipeContainer: SwipeRefreshLayout? = null
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Shared progress dialog built in onViewCreated. Every Download* method and
     * disableActivityNotification force-unwrap it, so none of them may run before the view is
     * created.
     */
    var pDialog: MaterialDialog? = null
    private var param1: String? = null
    private var param2: String? = null

    private var searchView: SearchView? = null
    private var searchMenuItem: MenuItem? = null
    /**
     * Registration returned by LoadProjects. onDestroyView removes it so snapshots stop reaching
     * initViews once the view is gone.
     */
    private var projectsListener: ListenerRegistration? = null

    /**
     * Arguments are optional. Without a Bundle both params stay null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }
    /**
     * Requests an options menu so onCreateOptionsMenu is called, and caches the swipe container
     * from the inflated layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true)
        val root = inflater.inflate(R.layout.fragment_projects, container, false)
        swipeContainer = root.findViewById(R.id.swipeContainer)
        return root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All setup runs only while the fragment is attached. The dialog, the refresh handler and
        // the Firestore listener all need the activity as their context.
        activity?.let { activity ->
            UserID = mySharedPrefs.getValues(activity, "5")
            view.findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setColorSchemeResources(
                    android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light)
            // Indeterminate and not cancelable, so the user cannot close it. It stays up until
            // disableActivityNotification dismisses it.
            pDialog = MaterialDialog.Builder(activity)
                    .title(R.string.ProgressDialog_Title)
                    .titleColor(ContextCompat.getColor(activity, R.color.colorWhite))
                    .content(R.string.Please_Wait)
                    .contentColor(ContextCompat.getColor(activity, R.color.colorWhite))
                    .progress(true, 100)
                    .cancelable(false)
                    .backgroundColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark))
                    .progressIndeterminateStyle(true)
                    .build()
            // Pull-to-refresh only triggers the server download. The list itself is redrawn by the
            // Firestore listener when the merged project documents change.
            view.findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setOnRefreshListener {
                DownloadProjects(activity)
            }
            // Attaches the Firestore listener that fills the list. It is called each time a view
            // is created, and onDestroyView removes it.
            LoadProjects()
        }
    }
    override fun onDestroyView() {
        // The listener is removed before super.onDestroyView, so no snapshot arrives while the
        // view is being torn down.
        projectsListener?.remove()
        super.onDestroyView()
    }
    /**
     * Forwards to the host activity. After onDetach the listener is null and the call does
     * nothing.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }
    override fun onQueryTextSubmit(query: String?): Boolean {

        // Returning false lets the SearchView carry out its default submit action.
        return false
    }
    override fun onQueryTextChange(newText: String?): Boolean {
        // Filters on every keystroke and returns true to mark the change as handled.
        filter(newText!!)
        return true
    }
    /**
     * Inflates the search menu and links the SearchView to the host activity's searchable
     * configuration. Text changes go to filter through the anonymous listener set below.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_menu, menu)
        // Associate searchable configuration with the SearchView
        val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchMenuItem = menu.findItem(R.id.search)
        // The cast requires the R.id.search item in search_menu to declare a SearchView action
        // view.
        searchView = searchMenuItem!!.actionView as SearchView
        val searchableInfo = searchManager.getSearchableInfo(activity!!.componentName)
        searchView!!.setSearchableInfo(searchableInfo)
        // Shows a submit button. Submitting does nothing extra because onQueryTextSubmit returns
        // false.
        searchView!!.isSubmitButtonEnabled = true
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                return false
            }
            override fun onQueryTextChange(newText: String): Boolean {
                filter(newText)
                return true
            }
        })
    }
    /**
     * Matches the query case-insensitively as a substring of each project name, using the default
     * locale. For example, "Wat" becomes "wat" and matches "Water survey" and "Rainwater". Any
     * exception, such as ProjectsList still being null or a project with no name, is logged to
     * Crashlytics and initViews is skipped, so the screen keeps its previous list.
     */
    fun filter(charText: String) {
        try {
            FilteredProjectsList.clear()
            // This lowercased copy shadows the parameter, so the comparisons below use the
            // normalised text.
            val charText = charText.toLowerCase(Locale.getDefault())
            if (charText.length == 0) {
                // An empty query restores every project.
                FilteredProjectsList.addAll(ProjectsList!!)
            } else {
                FilteredProjectsList.addAll(ProjectsList!!.filter { project ->
                    project.name!!.toLowerCase(Locale.getDefault()).contains(charText) })
            }
            // Shows the filtered result, which replaces the adapter.
            initViews(FilteredProjectsList)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }
    /**
     * Builds a new adapter on each call instead of updating the old one, then stops the refresh
     * spinner. The context check skips the work when the fragment is detached; view!! still
     * requires the view to exist.
     */
    fun initViews(myProjectList: List<Project_Model>) {
        if (context != null) {
            val adapter = SimpleRecyclerAdapter<Any>(ProjectsBinder())
            val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView_Projects)

            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter

            // The adapter receives the list object passed in, which for searches is the reused
            // FilteredProjectsList.
            adapter.setData(myProjectList)
            val swipeContainer = view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
            // Any redraw ends the pull-to-refresh animation, whether it came from a snapshot or
            // from a search.
            swipeContainer.isRefreshing = false
        }
    }
    /**
     * The host must implement OnFragmentInteractionListener, otherwise attaching throws
     * RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }
    override fun onDetach() {
        super.onDetach()
        // Drops the activity reference once detached, so onButtonPressed cannot call into it.
        listener = null
    }
    // Load all available projects from firebase
    fun LoadProjects() {
        // Listens to the whole "projects" collection with no per-user filter. It fires for the
        // first load, for server changes and for local writes, including the merges made by
        // DownloadProjects.
        activity?.let { activity ->
            //Get Project's collection
            projectsListener = db.collection("projects")
                    .addSnapshotListener(EventListener<QuerySnapshot> { value, e ->
                if (e != null) {
                    // On a listener error the last list stays on screen and only the spinner is
                    // stopped.
                    Crashlytics.logException(e)
                    swipeContainer!!.isRefreshing = false
                    return@EventListener
                }
                // An empty collection shows a toast but still continues, setting ProjectsList to
                // an empty list and drawing an empty screen.
                if (value!!.isEmpty) {
                    activity.getString(R.string.NoDataToDisplay).showtoast(activity)
                }
                val source = if (value.metadata.isFromCache)
                    "local cache"
                else
                    "server"
                // Each snapshot replaces the list and redraws the full set. The current search
                // text is not reapplied until it changes again.
                ProjectsList = value.toObjects(Project_Model::class.java)
                initViews(ProjectsList!!)
            })
        }
    }
    // Make Connection to server and Download all projects
    fun DownloadProjects(context: Context) {
        // Shows the dialog and spinner, then posts user_id to the get_user_projects endpoint. Code
        // 1 triggers a version check per project, code 0 shows an error dialog, and any other code
        // or a network error just clears the progress UI.
        pDialog!!.show()
        pDialog!!.setContent("Checking projects...")
        swipeContainer!!.isRefreshing = true
        AndroidNetworking.post(ApiServerConnection.Api_Url("get_user_projects"))
                .addBodyParameter("user_id", UserID!!)
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag("DownloadProjects")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(CompleteResponse: JSONObject) {
                        val code_Response_int = CompleteResponse.getInt("code")
                        when (code_Response_int) {
                            // Server-reported failure: clears the progress UI, shows a blocking
                            // error dialog whose OK button does nothing more, and leaves a
                            // Crashlytics breadcrumb.
                            0 -> {//Something went wrong
                                disableActivityNotification()
                                MaterialDialog.Builder(context)
                                        .title(R.string.AlertDialog_Generic_Error_Title)
                                        .titleColor(ContextCompat.getColor(context, R.color.colorWhite))
                                        .cancelable(false)
                                        .content(R.string.AlertDialog_Generic_Error_Content)
                                        .contentColor(ContextCompat.getColor(context, R.color.colorWhite))
                                        .backgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                                        .positiveText(R.string.Ok)
                                        .onPositive { dialog, which ->
                                        }
                                        .show()
                                Crashlytics.log(" fun DownloadProjects(context: Context):: 0 -> { //Something went wrong")
                            }
                            1 -> {// successfull
                                // Each element of "projects" becomes a Project_Model. map is used
                                // only to loop; its results are not kept.
                                val arrayProjects = CompleteResponse.optJSONArray("projects")
                                (0..arrayProjects.length()-1).map {i ->
                                    val JsonrepresentationObj = arrayProjects.getJSONObject(i)
                                    // id and version_id are read with getString/getInt, which
                                    // throw JSONException when absent. The other fields use
                                    // optString and fall back to an empty string.
                                    val id = JsonrepresentationObj.getString("id")
                                    val name = JsonrepresentationObj.optString("name")
                                    val description = JsonrepresentationObj.optString("description")
                                    val projectStartDate = JsonrepresentationObj.optString("startdate")
                                    val projectEndDate = JsonrepresentationObj.optString("enddate")
                                    val projectVersion = JsonrepresentationObj.getInt("version_id")

                                    // Stamped with STATUS_ACTIVE, the current time and the current
                                    // Firebase user id, so every download writes a fresh install
                                    // time.
                                    val newProject = Project_Model(
                                            id,
                                            name,
                                            description,
                                            projectStartDate,
                                            projectEndDate,
                                            projectVersion,
                                            STATUS_ACTIVE,
                                            GetCurrentTime(),
                                            GetUserID())
                                    // Reads the stored document with the same id to decide whether
                                    // this project needs updating.
                                    val docRef = db.collection("projects").document(id)
                                    docRef.get()
                                            .addOnCompleteListener { task ->
                                                if (task.isSuccessful()) {
                                                    val document = task.getResult()
                                                    if (document != null) {
                                                        // For a project not yet stored, toObject gives null,
                                                        // so the fallback version below applies and the
                                                        // project is written.
                                                        val theProjectDocument = document.toObject(Project_Model::class.java)
                                                        // A stored project without a version always counts as outdated
                                                        val currentVersion = theProjectDocument?.version ?: (3 * 1e8).toInt()
                                                        Log.i("#213213", theProjectDocument?.name + " Version:" + currentVersion .toString() + " // " + "projectVersion:" + projectVersion.toString())
                                                        // Worked example: stored version 4 and server
                                                        // version 5 means the project is merged and its
                                                        // children downloaded; 5 and 5 means nothing is
                                                        // written and the progress UI is cleared.
                                                        if (currentVersion != projectVersion) {
                                                            pDialog!!.setContent("Updating projects..." + theProjectDocument?.name)
                                                            // SetOptions.merge writes only Project_Model's
                                                            // fields and keeps any other fields already in the
                                                            // document.
                                                            db.collection("projects").document(id.toString())
                                                                    .set(newProject, SetOptions.merge())
                                                                    .addOnSuccessListener {
                                                                        pDialog!!.setContent("Updating project...done")
                                                                        // Once the project document is stored, measures,
                                                                        // questions and rules are requested in parallel.
                                                                        // Each shows the shared dialog with its own message.
                                                                        DownloadProjectMeasures(context, id)
                                                                        DownloadProjectsQuestions(context, id)
                                                                        DownloadProjectsRules(context, id)
                                                                    }
                                                                    .addOnFailureListener { e ->
                                                                        disableActivityNotification()
                                                                        Crashlytics.logException(e)
                                                                    }
                                                        } else {// nothing to update
                                                            // An unchanged project closes the dialog and
                                                            // spinner, even if other projects in the same
                                                            // response are still being processed.
                                                            disableActivityNotification()
                                                        }
                                                    } else {// Something went wrong
                                                        disableActivityNotification()
                                                    }
                                                } else { //Something went wrong
                                                    disableActivityNotification()
                                                }
                                            }
                                }
                            }
                            else -> {
                                // Codes other than 0 and 1 end the refresh silently.
                                disableActivityNotification()
                            }
                        }
                    }

                    // Network or HTTP failure: clears the progress UI and reports the error to
                    // logcat and Crashlytics.
                    override fun onError(anError: ANError) {
                        disableActivityNotification()
                        anError.printStackTrace()
                        Crashlytics.logException(anError)
                    }
                })
    }
    /**
     * Posts project_id to get_user_measures, tagged with the project id. Each returned measure is
     * merged into measures/by_projects/{projectID}/{measure_id}.
     */
    fun DownloadProjectMeasures(context: Context, projectID: String) {
        pDialog!!.show()
        pDialog!!.setContent("Downloading measures...")
        AndroidNetworking.post(ApiServerConnection.Api_Url("get_user_measures"))
                .addBodyParameter("project_id", projectID)
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag(projectID)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(CompleteResponse: JSONObject) {
                        val code_Response_int = CompleteResponse.getInt("code")
                        when (code_Response_int) {
                            0 -> {//Something went wrong
                                disableActivityNotification()
                                MaterialDialog.Builder(context)
                                        .title(R.string.AlertDialog_Generic_Error_Title)
                                        .titleColor(ContextCompat.getColor(context, R.color.colorWhite))
                                        .cancelable(false)
                                        .content(R.string.AlertDialog_Generic_Error_Content)
                                        .contentColor(ContextCompat.getColor(context, R.color.colorWhite))
                                        .backgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                                        .positiveText(R.string.Ok)
                                        .onPositive { dialog, which ->
                                            Crashlytics.log(" fun LoadProjects(context: Context):: 0 -> { //Something went wrong")
                                        }
                                        .show()
                            }
                            1 -> {// successfull
                                // getJSONArray requires the "measures" key to be present. The
                                // question and rule downloads use optJSONArray instead.
                                val project_measures = CompleteResponse.getJSONArray("measures")
                                (0..project_measures.length()-1).map {i ->
                                    val jsonObject = project_measures.getJSONObject(i)
                                    // measure_id and measure_type_id are required fields; the
                                    // title, description and type name default to an empty string.
                                    val measure_id = jsonObject.getString("measure_id")
                                    val measure_title = jsonObject.optString("measure_title")
                                    val measure_description = jsonObject.optString("measure_description")
                                    val measure_type_name = jsonObject.optString("measure_type")
                                    val measure_type_id = jsonObject.getInt("measure_type_id")

                                    val newMeasure: Measures_Model = Measures_Model(measure_id,
                                            measure_title, measure_description,
                                            projectID,
                                            measure_type_name, measure_type_id, STATUS_ACTIVE, GetCurrentTime(), GetUserID() )

                                    // Measures are grouped per project: a fixed "by_projects"
                                    // document holds one subcollection per project id.
                                    db.collection("measures").document("by_projects")
                                            .collection(projectID).document(measure_id).set(newMeasure,
                                                    SetOptions.merge())
                                            .addOnSuccessListener {
                                                // Every finished measure write clears the progress
                                                // UI, so the dialog closes on the first one while
                                                // the rest continue.
                                                disableActivityNotification()
                                            }
                                            .addOnFailureListener { e ->
                                                disableActivityNotification()
                                                Crashlytics.logException(e)
                                            }
                                }
                            }
                            else -> {
                                disableActivityNotification()
                            }
                        }
                    }

                    override fun onError(anError: ANError) {
                        anError.printStackTrace()
                        Crashlytics.logException(anError)
                        disableActivityNotification()
                    }
                })
    }
    /**
     * Posts project_id to get_project_questions and merges each question into
     * questions/by_projects/{projectID}/{questionID}. Every question is stored with the fixed
     * instruction "No instruction".
     */
    fun DownloadProjectsQuestions(context: Context, projectID: String) {
        pDialog!!.show()
        pDialog!!.setContent("Downloading questions...")
        AndroidNetworking.post(ApiServerConnection.Api_Url("get_project_questions"))
                .addBodyParameter("project_id", projectID)
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag("DownloadProjectsQuestions_" + projectID)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(CompleteResponse: JSONObject) {
                        val code_Response_int = CompleteResponse.getInt("code")
                        when (code_Response_int) {
                            0 -> {//Something went wrong
                                disableActivityNotification()
                                MaterialDialog.Builder(context)
                                        .title(R.string.AlertDialog_Generic_Error_Title)
                                        .titleColor(ContextCompat.getColor(context, R.color.colorWhite))
                                        .cancelable(false)
                                        .content(R.string.AlertDialog_Generic_Error_Content)
                                        .contentColor(ContextCompat.getColor(context, R.color.colorWhite))
                                        .backgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                                        .positiveText(R.string.Ok)
                                        .onPositive { dialog, which ->
                                        }
                                        .show()
                            }
                            1 -> {// successfull
                                val project_questions = CompleteResponse.optJSONArray("questions")
                                // Options come back in the same response as the questions and are
                                // written by GetQuestionOptions.
                                val questions_options = CompleteResponse.optJSONArray("options")
                                (0..project_questions.length()-1).map { i ->
                                    val jsonObject = project_questions.getJSONObject(i)
                                    // Every field uses optString/optInt, so a missing value
                                    // becomes "" or 0 instead of throwing. A missing question_id
                                    // gives a document id of "".
                                    val questionID = jsonObject.optString("question_id")
                                    val questionName = jsonObject.optString("question_name")
                                    val questionTypeName = jsonObject.optString("question_type_name")
                                    val questionTypeId = jsonObject.optInt("question_type_id")
                                    val questionStatus = jsonObject.optInt("status")
                                    val questionNumber = jsonObject.optInt("question_number")

                                    val newQuestion = Questions_Model(
                                            questionID, // id
                                            questionTypeId,//questionType ID
                                            questionTypeName,//questionType Name
                                            questionName, // questionTitle
                                            "No instruction",//questionInstruction
                                            questionNumber,// questionNumber
                                            projectID,// Project ID
                                            questionStatus,// questionStatus
                                            GetCurrentTime(),// date_installed
                                            GetUserID())// user_id
                                    val docRef = db.collection("questions").document("by_projects")
                                            .collection(projectID).document(questionID)
                                    docRef.set(newQuestion, SetOptions.merge())
                                            .addOnSuccessListener {
                                                // The whole options array is written again after
                                                // each successful question write. With 3 questions
                                                // and 10 options, each of the 10 option documents is
                                                // merged 3 times, each time with a new install time.
                                                GetQuestionOptions(context, questions_options)

                                            }
                                            .addOnFailureListener { e ->
                                                Crashlytics.logException(e)
                                                disableActivityNotification()
                                            }
                                }
                            }
                            else -> {
                                disableActivityNotification()
                            }
                        }
                    }

                    override fun onError(anError: ANError) {
                        anError.printStackTrace()
                        Crashlytics.logException(anError)
                        disableActivityNotification()
                    }
                })
    }
    /**
     * Merges each option into question_options/by_question/{question_id}/{option_id}, grouping
     * options by the question they belong to. option_id, option_name and question_id are read with
     * getString and throw when absent.
     */
    fun GetQuestionOptions(context: Context, questionOptionsJsonArray: JSONArray) {
        pDialog!!.show()
        pDialog!!.setContent("Downloading question options...")

        (0..questionOptionsJsonArray.length()-1).map {index ->
            val jsonObject = questionOptionsJsonArray.getJSONObject(index)
            val questionOptionID = jsonObject.getString("option_id")
            val questionOptionName = jsonObject.getString("option_name")
            val questionID = jsonObject.getString("question_id")

            val newQuestionsOptions = Question_Option_Model(
                    questionOptionID, //option id
                    questionOptionName,//option name
                    questionID,// question id
                    STATUS_ACTIVE,// status
                    GetCurrentTime(),// date_installed
                    GetUserID())// user_id

            val docRef = db.collection("question_options").document("by_question")
                    .collection(questionID).document(questionOptionID)
            docRef.set(newQuestionsOptions, SetOptions.merge())
                    .addOnSuccessListener {
                        // As with measures, the first finished option write closes the dialog.
                        disableActivityNotification()
                    }
                    .addOnFailureListener { e ->
                        Crashlytics.logException(e)
                        disableActivityNotification()
                    }
        }
    }
    /**
     * Common end point of every download path: stops the swipe spinner and dismisses the dialog
     * only if it is showing, so repeated calls are harmless. It needs the fragment's view and
     * pDialog to exist.
     */
    fun disableActivityNotification(){
        if (view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer) != null) {
            val swipeContainer = view!!.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
            swipeContainer.isRefreshing = false
        }
        if (pDialog!!.isShowing) {
            pDialog!!.dismiss()
        }
    }
    /**
     * Reads every stored project, then deletes each project document along with its questions,
     * their options, the rules found under the project, and its measures. The deletes are started
     * without waiting for them to finish. Only the empty-collection case clears the progress UI.
     */
    fun deleteLocalProjects() {
        activity?.let { activity ->
            db.collection("projects")
                    .get()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {

                            // The task result is dereferenced here before the null check below.
                            if (task.result!!.isEmpty) {
                                disableActivityNotification()
                            } else {
                                if (task.result != null) {
                                    val listOfTheProjects = task.result!!.toObjects(Project_Model::class.java)
                                    for (myProject in listOfTheProjects) {
                                        // Deletes the project document right away, while the child
                                        // collections are read and deleted in their own callbacks.
                                        db.collection("projects").document(myProject.id!!).delete()
                                        db.collection("questions").document("by_projects").collection(myProject.id).get()
                                                .addOnCompleteListener { task ->
                                                    if (task.isSuccessful) {
                                                        if (task.result != null) {
                                                            val listOfTheQuestions = task.result!!.toObjects(Questions_Model::class.java)
                                                            for (theProjectQuestion in listOfTheQuestions) {
                                                                db.collection("questions").document("by_projects").collection(myProject.id).document(theProjectQuestion.id!!).delete()
                                                                // Options are grouped by question id, so they are
                                                                // fetched per question rather than per project.
                                                                db.collection("question_options").document("by_question").collection(theProjectQuestion.id).get()
                                                                        .addOnCompleteListener { task ->
                                                                            if (task.isSuccessful) {
                                                                                if (task.result != null) {
                                                                                    val listOfTheQuestionsOptions = task.result!!.toObjects(Question_Option_Model::class.java)
                                                                                    for (theProjectQuestionOption in listOfTheQuestionsOptions) {
                                                                                        db.collection("question_options").document("by_question").collection(theProjectQuestion.id).document(theProjectQuestionOption.id!!).delete()
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                // This query sits inside the per-question loop, so
                                                                // the project's rule collection is read once for
                                                                // each question.
                                                                db.collection("question_rules").document("by_projects").collection(myProject.id).get()
                                                                        .addOnCompleteListener { task ->
                                                                            if (task.isSuccessful) {
                                                                                if (task.result != null) {
                                                                                    val listOfTheRules = task.result!!.toObjects(Questions_Rules_Model::class.java)
                                                                                    for (theProjectRule in listOfTheRules) {
                                                                                        // Deletes at
                                                                                        // question_rules/by_projects/{project}/{questionId}/rules/{ruleId},
                                                                                        // combining the current question's id with each
                                                                                        // rule's id.
                                                                                        db.collection("question_rules").document("by_projects").collection(myProject.id).document(theProjectQuestion.id).collection("rules").document(theProjectRule.id!!).delete()
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                            }
                                                        }
                                                    }
                                                }
                                        // Measures are read and deleted per project, alongside the
                                        // question cleanup.
                                        db.collection("measures").document("by_projects").collection(myProject.id).get()
                                                .addOnCompleteListener { task ->
                                                    if (task.isSuccessful) {
                                                        if (task.result != null) {

                                                            val listOfTheMeasures = task.result!!.toObjects(Measures_Model::class.java)
                                                            for (theProjectMeasures in listOfTheMeasures) {
                                                                db.collection("measures").document("by_projects").collection(myProject.id).document(theProjectMeasures.id!!).delete()
                                                            }
                                                        }
                                                    }
                                                }
                                    }
                                    val source = if (task.result!!.metadata.isFromCache) "local cache" else "server"
                                }
                            }
                        }
                    }
        }
    }
    /**
     * Posts project_id to get_project_survey_rules and stores each rule at
     * question_rules/by_projects/{projectID}/{ruleType}/{current_question_number}/{ruleID}. For
     * example, rule 17 of type 2 on question number 5 goes to .../P/2/5/17.
     */
    fun DownloadProjectsRules(context: Context, projectID: String) {
        pDialog!!.show()
        pDialog!!.setContent("Downloading rules...")
        AndroidNetworking.post(ApiServerConnection.Api_Url("get_project_survey_rules"))
                .addBodyParameter("project_id", projectID)
                .addHeaders("Accept", "application/json")
                .addHeaders("Content-Type", "application/json")
                .setTag("DownloadProjectsRules_" + projectID)
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(CompleteResponse: JSONObject) {
                        val code_Response_int = CompleteResponse.getInt("code")
                        when (code_Response_int) {
                            0 -> {
                                disableActivityNotification()
                            MaterialDialog.Builder(context)
                                    .title(R.string.AlertDialog_Generic_Error_Title)
                                    .titleColor(ContextCompat.getColor(context, R.color.colorWhite))
                                    .cancelable(false)
                                    .content(R.string.AlertDialog_Generic_Error_Content)
                                    .contentColor(ContextCompat.getColor(context, R.color.colorWhite))
                                    .backgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                                    .positiveText(R.string.Ok)
                                    .onPositive { dialog, which ->
                                    }
                                    .show()
                            }
                            1 -> {
                            val project_rules = CompleteResponse.optJSONArray("rules")
                            (0..project_rules.length()-1).map { i ->
                                val jsonObject = project_rules.getJSONObject(i)
                                // Every rule field is read with optInt, so a missing value becomes
                                // 0 and changes the storage path. A rule with no rule_type is
                                // stored under document "0".
                                val ruleID = jsonObject.optInt("rule_id")
                                val ruleType = jsonObject.optInt("rule_type")
                                val current_question_id = jsonObject.optInt("current_question_id")
                                val current_question_number = jsonObject.optInt("current_question_number")
                                val previous_question_id = jsonObject.optInt("previous_question_id")
                                val previous_question_number = jsonObject.optInt("previous_question_number")
                                val rule_condition = jsonObject.optInt("rule_condition")
                                val answer_index = jsonObject.optInt("answer")
                                val newRule = Questions_Rules_Model(
                                        ruleID.toString(),
                                        ruleType,// rule type
                                        current_question_id,//current question id
                                        current_question_number,//current question num
                                        previous_question_id,// PRevious question id
                                        previous_question_number,// previous question num
                                        rule_condition,// Rule condition
                                        answer_index,
                                        GetCurrentTime(),// date_installed
                                        GetUserID())// user_id
                                // The success listener is empty, so the dialog opened here stays
                                // until another download path or a failed write dismisses it.
                                db.collection("question_rules").document("by_projects").collection(projectID)
                                        .document(ruleType.toString()).collection(current_question_number.toString()).document(ruleID.toString()).set(newRule, SetOptions.merge())
                                        .addOnSuccessListener {
                                        }
                                        .addOnFailureListener { e ->
                                            Crashlytics.logException(e)
                                            disableActivityNotification()
                                        }
                            }
                        }
                            else ->{
                                disableActivityNotification()
                            }
                        }
                    }
                    // Network or HTTP failure for the rules request is logged and clears the
                    // progress UI.
                    override fun onError(anError: ANError) {
                        anError.printStackTrace()
                        Crashlytics.logException(anError)
                        disableActivityNotification()
                    }
                })
    }
    /**
     * Callback interface that the host activity must implement; onAttach enforces it.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
    /**
     * Factory that passes its two strings as arguments under "param1" and "param2", which onCreate
     * reads back.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                fragment_Projects().apply {
                    arguments = Bundle().apply {
                        putString("param1", param1)
                        putString("param2", param2)
                    }
                }
    }
}
