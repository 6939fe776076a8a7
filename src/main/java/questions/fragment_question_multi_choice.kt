/*
 * Shows one multiple-choice survey question loaded from Firestore and saves each checked option as
 * its own answer document. The question, interview and project IDs and the question number travel
 * in the arguments bundle from newInstance to onCreate. onViewCreated then starts two independent
 * reads: one fills the question text and one builds the option list. Once the options arrive,
 * displaySelectedAnswer re-checks rows that already have stored answers. Row clicks then write or
 * delete answer documents keyed by option ID, and each time the page becomes visible the checks
 * are re-read.
 */
package questions

import agency.redefine.mtracker.R

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.ListView
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

import helpers.GetCurrentTime
import helpers.GetGPStDate
import helpers.GetLatitude
import helpers.GetLongitude
import helpers.GetUserID
import helpers.Interview_Answers_Model
import helpers.Question_Option_Model
import helpers.Questions_Model
import helpers.STATUS_ACTIVE

/**
 * The host activity must implement OnFragmentInteractionListener, or attaching throws.
 */
class fragment_question_multi_choice : Fragment() {

    private var QuestionID:String ?= null
    private var ProjectID:String ?= null
    private var InterviewID:String ?= null
    private var QuestionNumber:Int ?= null
    /**
     * Parallel to optionNamelist, so index i is both list row i and that row's option ID. It stays
     * null until GetOptions succeeds.
     */
    var optionIDlist: ArrayList<String> ?= null
    var optionNamelist: ArrayList<String> ?= null
    var QuestionOptionsList: List<Question_Option_Model> ?= null
    private val db = FirebaseFirestore.getInstance()
    /**
     * Cached in onCreateView so displaySelectedAnswer can set check marks without another lookup.
     */
    private var wlistView_Answers: ListView ?= null
    var skipTo = 0
    var pDialog: MaterialDialog? = null

    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getInt returns 0 when the key is absent.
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
        val view = inflater.inflate(R.layout.fragment_question_multi_choice, container, false)
        wlistView_Answers = view.findViewById(R.id.listView_Answers) as ListView
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both calls are asynchronous and either may finish first, so the question text and the
        // options fill in independently.
        getQuestionDetails()
        GetOptions()

        // Checking an option stores it as an answer, unchecking removes it
        view.findViewById<ListView>(R.id.listView_Answers).setOnItemClickListener { parent, view, position, id ->
            val clickedoption = optionIDlist!!.get(position)
            val checkedTextView = view as CheckedTextView
            // In a multiple-choice ListView the row's check state has already toggled when this
            // listener runs. A tick therefore saves the option and an untick removes it.
            if(checkedTextView.isChecked) {
                LogAnswer(parent.context, clickedoption)
            }else{
                DeleteAnswer(parent.context, clickedoption)
            }
        }

        activity?.let {

            // Builds a determinate progress dialog with a range of 0 to 100 and a visible min/max
            // label. It is not shown here.
            pDialog = MaterialDialog.Builder(it)
                    .title(R.string.ProgressDialog_Title)
                    .titleColor(ContextCompat.getColor(it, R.color.colorWhite))
                    .content(R.string.Please_Wait)
                    .contentColor(ContextCompat.getColor(it, R.color.colorWhite))
                    .backgroundColor(ContextCompat.getColor(it, com.firebase.ui.auth.R.color.colorPrimaryDark))
                    .progress(false, 100, true)
                    .build()
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Failing early means a host that cannot receive jump or skip requests cannot host
            // this page.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun SetJumpToNextQuestion (jumpTo: Int?)
        fun SkipQuestion(skip: Boolean?)

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment fragment_question_multi_choice.
         */
        @JvmStatic
        fun newInstance(cQuestionNumber:Int, cInterviewID:String, cProjectID:String, cQuestionID:String) =
                fragment_question_multi_choice().apply {
                    // These keys must match the ones read back in onCreate.
                    arguments = Bundle().apply {
                        putInt("QuestionNumber", cQuestionNumber)
                        putString("InterviewID",cInterviewID)
                        putString("ProjectID",cProjectID)
                        putString("QuestionID",cQuestionID)
                    }
                }
    }

    fun GetOptions(){
        // The options live in a subcollection named after the question ID, under
        // question_options/by_question.
        db.collection("question_options").document("by_question").collection(QuestionID!!)
                .get().addOnCompleteListener { task: Task<QuerySnapshot> ->
                    if (task.isSuccessful) {
                        var snapshot = task.result!!
                        QuestionOptionsList = snapshot.toObjects(Question_Option_Model::class.java)
                        optionIDlist = ArrayList<String>()
                        optionNamelist = ArrayList<String>()
                        for(option in QuestionOptionsList!!){
                            // Every option must have a non-null id and name, or the !! throws
                            // inside this callback.
                            optionIDlist!!.add(option.id!!)
                            optionNamelist!!.add(option.name!!)
                        }
                        // A page left before the options arrived has no view or context to show them in.
                        if (view == null) return@addOnCompleteListener
                        // This built-in layout produces CheckedTextView rows, which the click
                        // handler casts its row view to.
                        val adapter = ArrayAdapter(context!!, android.R.layout.simple_list_item_multiple_choice, optionNamelist!!)
                        val listView = view!!.findViewById<ListView>(R.id.listView_Answers)
                        listView.adapter = adapter
                        // Runs only after the adapter is set, so the row positions that
                        // setItemChecked targets already exist.
                        displaySelectedAnswer()
                    }else{
                        Crashlytics.logException(task.exception)
                    }

                }
    }

    fun getQuestionDetails(){
        db.collection("questions").document("by_projects").collection(ProjectID!!)
                .document(QuestionID!!)
                .get().addOnCompleteListener { task: Task<DocumentSnapshot> ->
                    if (task.isSuccessful) {
                        val document = task.result
                        // A question document that does not exist maps to null, so both text views
                        // are set to null. A page whose view is already destroyed is left alone.
                        if (document != null && view != null) {
                            val question = document.toObject(Questions_Model::class.java)

                            val questionTextView = view!!.findViewById<TextView>(R.id.textView_Question_Text)
                            questionTextView.text = question?.name

                            val questionInstructionView = view!!.findViewById<TextView>(R.id.textView_Question_Instructions)
                            questionInstructionView.text = question?.instruction

                        }
                    } else {
                        Crashlytics.logException(task.exception)
                    }
                }
    }

    fun LogAnswer(context:Context,selectedOptionID:String){

        // The path is
        // interview_answers/by_user/{user}/{project}/{interview}/{question}/answers/{option}.
        // Because the document ID is the option ID, checking the same option again overwrites one
        // document instead of adding another. Location and time come from the helpers at the
        // moment of the click.
        db.collection("interview_answers").document("by_user")
                .collection(GetUserID()!!)
                .document(ProjectID!!)
                .collection(InterviewID!!)
                .document(QuestionID!!)
                .collection("answers").document(selectedOptionID).set(Interview_Answers_Model(QuestionID, ProjectID, InterviewID, selectedOptionID, QuestionID, null, STATUS_ACTIVE, GetCurrentTime(), GetUserID(), GetLatitude(context), GetLongitude(context), GetGPStDate(context)))
                .addOnSuccessListener(
                        OnSuccessListener<Void> {
                        })
                .addOnFailureListener { Crashlytics.logException(it) }


    }

    fun DeleteAnswer(context:Context,selectedOptionID:String){

        // Deletes the same per-option document that LogAnswer writes.
        db.collection("interview_answers").document("by_user")
                .collection(GetUserID()!!)
                .document(ProjectID!!)
                .collection(InterviewID!!)
                .document(QuestionID!!)
                .collection("answers").document(selectedOptionID)
                .delete()
                .addOnSuccessListener(
                        OnSuccessListener<Void> {
                            // Runs only after the first delete succeeds. It removes the matching
                            // entry under interview_answers_all/{interview}/{question}/{option},
                            // and a failure there is only logged.
                            db.collection("interview_answers_all").document(InterviewID!!)
                                    .collection(QuestionID!!)
                                    .document(selectedOptionID)
                                    .delete().addOnFailureListener { Crashlytics.logException(it) }

                        })
                .addOnFailureListener { Crashlytics.logException(it) }


    }

    /**
     * Reads every stored answer for this question and ticks each row whose option ID equals an
     * answer's answer field. For example, with option IDs [a, b, c] and one stored answer b, row 1
     * is checked. It only ever sets checks to true, so rows without a stored answer keep whatever
     * state they already had.
     */
    fun displaySelectedAnswer(){

        db.collection("interview_answers").document("by_user")
                .collection(GetUserID()!!)
                .document(ProjectID!!)
                .collection(InterviewID!!)
                .document(QuestionID!!).collection("answers")
                .get().addOnCompleteListener { task: Task<QuerySnapshot> ->
            if (task.isSuccessful) {
                var snapshot = task.result
                snapshot?.let {
                    val answersList = it.toObjects(Interview_Answers_Model::class.java)
                    for(answer in answersList){

                        // Check every list row whose option matches a stored answer
                        val answerID = answer.answer
                        // If the options have not loaded yet, nothing is checked here. GetOptions
                        // calls this method again once they arrive.
                        if(optionIDlist != null) {
                            if (!optionIDlist.isNullOrEmpty()) {
                                for (i in optionIDlist!!.indices) {
                                    if (optionIDlist!!.get(i).equals(answerID)) {
                                        wlistView_Answers!!.setItemChecked(i, true);
                                    }
                                }
                            }
                        }

                    }


                }
            }
        }
    }

    /**
     * When the page turns visible with an activity attached, the stored answers are read again so
     * the check marks reflect any saved changes.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if(activity != null) {
            if (isVisibleToUser) {
                displaySelectedAnswer()

            }
        }
    }


}
