/*
 * Shows one single-choice survey question and stores the chosen option in Firestore. onCreate
 * reads the question, interview and project IDs that newInstance packed into the arguments.
 * onViewCreated then starts two independent reads: one fills the question text, the other builds
 * parallel lists of option IDs and names for a single-choice ListView. Once the options are shown,
 * the answer already stored for this question is read back and its row is checked, and this lookup
 * reruns when the page becomes visible. A tap overwrites the stored answer, and a successful write
 * is followed by a read of the question's rules; the callbacks that touch views return early once
 * the view is gone.
 */
package questions

import agency.redefine.mtracker.R
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.google.firebase.firestore.FirebaseFirestore
import helpers.GetCurrentTime
import helpers.GetGPStDate
import helpers.GetLatitude
import helpers.GetLongitude
import helpers.GetUserID
import helpers.Interview_Answers_Model
import helpers.Question_Option_Model
import helpers.Questions_Model
import helpers.Questions_Rules_Model
import helpers.STATUS_ACTIVE

/**
 * The host activity must implement OnFragmentInteractionListener, which onAttach enforces.
 */
class fragment_question_single_choice : Fragment() {

    private var QuestionNumber: Int? = null
    private var listener: OnFragmentInteractionListener? = null
    /**
     * QuestionOptionsList, optionIDlist and optionNamelist stay null until GetOptions succeeds;
     * the two ArrayLists are parallel, so index i in both refers to the same option, in the order
     * Firestore returned the documents.
     */
    var QuestionOptionsList: List<Question_Option_Model>? = null
    var optionIDlist: ArrayList<String>? = null
    var optionNamelist: ArrayList<String>? = null
    private var QuestionID: String? = null
    private val db = FirebaseFirestore.getInstance()
    private var InterviewID: String? = null
    private var ProjectID: String? = null

    var skipTo: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be created through newInstance; without arguments the IDs stay null
        // and the Firestore paths built with !! throw NullPointerException.
        arguments?.let {
            // getInt yields 0 when the key is absent.
            QuestionNumber = it.getInt("QuestionNumber")
            QuestionID = it.getString("QuestionID")
            InterviewID = it.getString("InterviewID")
            ProjectID = it.getString("ProjectID")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_question_single_choice, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both reads run at once and may finish in either order, so the question text and the
        // options can appear in either order.
        getQuestionDetails()
        GetOptions()
        // Rows exist only after GetOptions has set the adapter, which is built from optionNamelist
        // in the same order, so row i maps to optionIDlist[i].
        requireView().findViewById<ListView>(R.id.listView_Answers).onItemClickListener =
            AdapterView.OnItemClickListener { adapterView, view, i, l ->
                val selection = optionIDlist!![i]
                LogAnswer(adapterView.context, selection)
            }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Attaching to a host without the interface fails immediately rather than at first
            // use.
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    fun GetOptions() {
        // Each document in question_options/by_question/<QuestionID> is one option of this
        // question.
        db
            .collection("question_options")
            .document("by_question")
            .collection(QuestionID!!)
            .get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    QuestionOptionsList = task.result!!.toObjects(Question_Option_Model::class.java)
                    optionIDlist = arrayListOf<String>()
                    optionNamelist = arrayListOf<String>()

                    // Every option needs a non-null id and name; a missing field throws inside the
                    // callback.
                    for (q in QuestionOptionsList!!) {
                        optionIDlist!!.add(q.id!!)
                        optionNamelist!!.add(q.name!!)
                    }

                    // A page left before the options arrived has no view or context to show them in.
                    if (view == null) return@addOnCompleteListener
                    val adapter = ArrayAdapter<String>(
                        requireContext(),
                        android.R.layout.simple_list_item_single_choice,
                        optionNamelist!!
                    )
                    val lw = requireView().findViewById<ListView>(R.id.listView_Answers)
                    lw.adapter = adapter
                    // Called after the adapter is set, so setItemChecked has rows to check; an
                    // earlier call from setUserVisibleHint finds optionIDlist null and does
                    // nothing.
                    displaySelectedAnswer()
                } else {
                    // On failure the lists stay null and the ListView stays empty.
                    Crashlytics.logException(task.exception)
                }
            }
    }

    fun getQuestionDetails() {
        db.collection("questions")
            .document("by_projects")
            .collection(ProjectID!!)
            .document(QuestionID!!)
            .get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // Skipped when the page's view was destroyed before the question arrived.
                    if (view == null) return@addOnCompleteListener
                    // A missing document makes toObject return null, so both text views are given
                    // null and show nothing.
                    task.result?.let { document ->
                        val qData = document.toObject(Questions_Model::class.java)
                        requireView().findViewById<TextView>(R.id.textView_Question_Text).text =
                            qData?.name
                        requireView().findViewById<TextView>(R.id.textView_Question_Instructions).text =
                            qData?.instruction

                    }
                } else {
                    Crashlytics.logException(task.exception)
                }
            }
    }

    fun LogAnswer(context: Context, selectedOptionID: String) {
        // The last document ID is QuestionID again, so each question holds a single answer and set
        // replaces it; tapping option b after option a leaves only b stored.
        db.collection("interview_answers")
            .document("by_user")
            .collection(GetUserID()!!)
            .document(ProjectID!!)
            .collection(InterviewID!!)
            .document(QuestionID!!)

            .collection("answers")
            .document(QuestionID!!)
            .set(
                Interview_Answers_Model(
                    id = QuestionID,
                    project = ProjectID,
                    interview = InterviewID,
                    answer = selectedOptionID,
                    question = QuestionID,
                    local_file_url = null,
                    status_is_active = STATUS_ACTIVE,
                    datecreated = GetCurrentTime(),
                    createdby = GetUserID(),
                    latitude = GetLatitude(context),
                    longitude = GetLongitude(context),
                    date_gps_update = GetGPStDate(context)
                )
            )

            .addOnSuccessListener {
                // Runs only after Firestore reports the write as successful.
                checkJumpRule()
            }
            .addOnFailureListener {
                Crashlytics.logException(it)
            }
    }

    fun checkEntranceRule() {
        // Reads every document in this question's rules subcollection and logs each one; a null
        // result logs that there are no rules.
        db.collection("question_rules")
            .document("by_projects")
            .collection(ProjectID!!)
            .document(QuestionID.toString())
            .collection("rules")
            .get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    if (task.result != null) {
                        val qRule = task.result!!.toObjects(Questions_Rules_Model::class.java)
                        for (x in qRule) {
                            val rid = x.id
                            val rulettype = x.ruleTypeID
                            val currentQ = x.current_questionID
                            val prevQ = x.previous_questionID
                            val condition = x.ruleConditionID
                            val desiredAnswer = x.answerID
                            val datecreated = x.datecreated
                            val createdby = x.createdby

                            Log.i("#2312", x.toString())

                        }

                    } else {
                        Log.i("#2312", "no rules")
                    }
                }
            }
    }

    fun checkJumpRule() {
        // Cleared before the read, so skipTo is 0 right after an answer has been saved.
        skipTo = 0
        db.collection("questions_rules")
            .document("by_projects")
            .collection(ProjectID!!)
            .document(QuestionID!!)
            .get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    task.result?.let { document ->
                        val qData = document.toObject(Questions_Model::class.java)
                    }
                }
            }
    }

    fun displaySelectedAnswer() {
        // Reads from the same path that LogAnswer writes to, so the checked row matches the last
        // stored answer.
        db.collection("interview_answers")
            .document("by_user")
            .collection(GetUserID()!!)
            .document(ProjectID!!)
            .collection(InterviewID!!)
            .document(QuestionID!!)
            .collection("answers")
            .document(QuestionID!!)
            .get()
            .addOnCompleteListener {
                // Skipped when the page's view was destroyed before the answer arrived.
                if (it.isSuccessful && view != null) {
                    // With no stored answer, savedAnswer is null, no option ID matches, and no row
                    // is checked.
                    it.result?.let { document ->
                        val a_data = document.toObject(Interview_Answers_Model::class.java)
                        var savedAnswer = a_data?.answer

                        if (optionIDlist != null && !optionIDlist!!.isEmpty()) {
                            var optionCount = optionIDlist!!.count()
                            var i = 0
                            // Compares every option ID with the saved one; with IDs [x, y, z] and
                            // saved answer y, row 1 is checked.
                            while (i < optionCount) {
                                if (optionIDlist!![i] == savedAnswer) {
                                    requireView().findViewById<ListView>(R.id.listView_Answers)
                                        .setItemChecked(i, true)
                                }
                                i++
                            }

                        }
                    }
                }
            }
    }

    /**
     * Revisiting a page rereads the stored answer so its check mark reflects the latest saved
     * choice; the activity check keeps the lookup from running before the fragment is attached.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (activity != null && isVisibleToUser) {
            displaySelectedAnswer()
        }
    }

    interface OnFragmentInteractionListener {
        fun SetJumpToNextQuestion(nextQuestion: Int?)
        fun SkipQuestion(skip: Boolean?)
    }

    companion object {

        /**
         * Putting the IDs into the arguments Bundle lets Android restore them when it recreates
         * the fragment, after which onCreate reads them back under the same keys.
         */
        @JvmStatic
        fun newInstance(
            cQuestionNumber: Int,
            cInterviewID: String,
            cProjectID: String,
            cQuestionID: String
        ) =
            fragment_question_single_choice().apply {
                arguments = Bundle().apply {
                    putInt("QuestionNumber", cQuestionNumber)
                    putString("InterviewID", cInterviewID)
                    putString("ProjectID", cProjectID)
                    putString("QuestionID", cQuestionID)

                }
            }
    }
}

/**
 * The support library's Fragment has no requireView; the view exists once onCreateView has returned it.
 */
private fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
