/*
 * Shows one open-ended interview question and keeps the typed answer in Firestore as the user
 * types. onCreate reads the project, interview and question IDs from the bundle that newInstance
 * builds. onViewCreated then loads the question text, attaches a text watcher that writes or
 * deletes the answer document, and loads any stored answer when the page is visible. The watcher,
 * displaySelectedAnswer and onViewStateRestored share the showingSavedAnswer flag, so text put
 * back into the field is not written again. The host activity must implement
 * OnFragmentInteractionListener, which receives jump requests from the entrance-rule check.
 */
package questions

import agency.redefine.mtracker.R
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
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
import helpers.Questions_Model
import helpers.Questions_Rules_Model
import helpers.RULE_CONDITION_EQUALTO
import helpers.RULE_CONDITION_NOTEQUALTO
import helpers.RULE_ENTRANCE
import helpers.STATUS_ACTIVE

/**
 * One instance per question page. Its IDs come only from the arguments bundle, so without those
 * keys they stay null and the !! reads in every Firestore path throw.
 */
class fragment_question_open_ended : Fragment() {

    private var QuestionNumber: Int? = null
    /**
     * Set once in onCreate. Together with GetUserID() they make up the path of the single answer
     * document for this question.
     */
    private var QuestionID: String? = null
    private var InterviewID: String? = null
    private var ProjectID: String? = null


    /**
     * Built in onViewCreated only when an activity is present, and shown only by the rule check,
     * so every use goes through ?.
     */
    var pDialog: MaterialDialog? = null


    private var wtextView_Question_Text: TextView? = null
    private var wtextView_Question_Instructions: TextView? = null
    /**
     * One Firestore instance serves every read, write and delete in this fragment.
     */
    private val db = FirebaseFirestore.getInstance()


    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private var listener: fragment_question_open_ended.OnFragmentInteractionListener? = null
    // Set while the field gets back text that is stored already (from displaySelectedAnswer, or from the view's
    // saved state until onViewStateRestored), so the watcher does not save or delete it again.
    private var showingSavedAnswer = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an arguments bundle all four fields stay null. getInt gives 0 for a missing key.
        arguments?.let {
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

        var rootView: View?
        rootView = inflater.inflate(
            R.layout.fragment_fragment_question_open_ended,
            container, false
        )

        // These labels stay as inflated until getQuestionDetails fills them from the question
        // document.
        wtextView_Question_Text = rootView!!.findViewById(R.id.wtextView_Question_Text)
        wtextView_Question_Instructions = rootView!!.findViewById(R.id.wtextView_Question_Instructions)

        return rootView
    }






    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The read is asynchronous, so its result lands in the labels some time after this method
        // returns.
        getQuestionDetails()

        // getView() is non-null here because onCreateView has just returned the inflated view.
        val itemView = getView()!!.findViewById<EditText>(R.id.editText_AnswerText)

        itemView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

                val itemView = getView()!!.findViewById<EditText>(R.id.editText_AnswerText)
                // Runs on every keystroke and saves the whole current text each time. Clearing the
                // field deletes the stored answer. The stored answer that displaySelectedAnswer
                // puts in the field is not saved again.
                if (showingSavedAnswer) return
                // Each write replaces the same document. Typing "yes" therefore writes "y", then
                // "ye", then "yes", and only "yes" remains.
                if (itemView.text.length > 0)
                {
                    // LogAnswer needs a context for the location helpers, so nothing is saved
                    // while the fragment has no activity.
                    if (getActivity() != null) {
                        LogAnswer(activity!!,itemView.text.toString())
                    }
                } else {
                    // This is the same path that LogAnswer writes and displaySelectedAnswer reads,
                    // with QuestionID used both as the question document and as the document under
                    // "answers".
                    db.collection("interview_answers").document("by_user").collection(GetUserID()!!)
                        .document(ProjectID!!).collection(InterviewID!!).document(QuestionID!!).collection("answers").document(QuestionID!!)
                        .delete()
                        .addOnFailureListener { e -> Crashlytics.logException(e) }
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
            }
        })
        // Raised after the watcher is attached. Restoring the field's saved text comes after
        // onViewCreated, so that restored text fires the watcher while the flag is up.
        showingSavedAnswer = true


        // The first page is marked visible before it is attached, when setUserVisibleHint cannot load it.
        if (userVisibleHint) displaySelectedAnswer()

        //Progress Dialog
        if (getActivity() != null) {
            val context  = activity as Context
            // The dialog is built here but not shown. Only checkNextQuestionEntranceRule shows and
            // dismisses it.
            pDialog = MaterialDialog.Builder(context)
                .title(R.string.ProgressDialog_Title)
                .titleColor(ContextCompat.getColor(context,R.color.colorWhite))
                .content(R.string.Please_Wait)
                .contentColor(ContextCompat.getColor(context,R.color.colorWhite))
                .backgroundColor(ContextCompat.getColor(context,com.firebase.ui.auth.R.color.colorPrimaryDark))
                .progress(false, 100, true)
                .build()
        }
    }


    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // From here on, any change in the field comes from the user and is saved or deleted by the
        // watcher.
        showingSavedAnswer = false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface fails at attach time rather than later,
        // when a jump is requested.
        if (context is fragment_question_open_ended.OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }


    override fun onDetach() {
        super.onDetach()
        listener = null
    }



    companion object {

        /**
         * Stores the four values under the keys onCreate reads back. The parameter order differs
         * from the bundle order, but only the keys matter.
         */
        @JvmStatic
        fun newInstance(cQuestionNumber: Int, cInterviewID: String, cProjectID: String, cQuestionID: String) =
            fragment_question_open_ended().apply {
                arguments = Bundle().apply {
                    putInt("QuestionNumber", cQuestionNumber)
                    putString("InterviewID", cInterviewID)
                    putString("ProjectID", cProjectID)
                    putString("QuestionID", cQuestionID)
                }
            }
    }



     /**
      * Reads questions/by_projects/<project>/<question> and sets both labels. A failed read is
      * only logged to Crashlytics and leaves the labels as inflated.
      */
     fun getQuestionDetails() {


        val dbRef = db.collection("questions")
            .document("by_projects")
            .collection(ProjectID!!)

        val query = dbRef.document(QuestionID!!).get()

        query.addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
            override fun onComplete(task: Task<DocumentSnapshot>) {

                if (task.isSuccessful) {

                    // On a successful get the snapshot is present even when the document does not
                    // exist, so the null check rarely filters anything.
                    val document: DocumentSnapshot? = task.getResult()
                    if (document != null) {


                        // When the question document does not exist, question is null and both labels
                        // are cleared.
                        val question: Questions_Model? = document.toObject(Questions_Model::class.java)
                        wtextView_Question_Text!!.setText(question?.name)
                        wtextView_Question_Instructions!!.setText(question?.instruction)

                    }
                } else {
                    Crashlytics.logException(task.exception)
                }
            }
        })

    }



    /**
     * Overwrites the one answer document for this question with a new Interview_Answers_Model.
     * Time, user and location are read afresh on every call, which means on every keystroke.
     */
    fun LogAnswer(context : Context, AnswerText : String) {


        //Save the answer into Firebase
        val dbRef = db.collection("interview_answers")
            .document("by_user")
            .collection(GetUserID()!!)
            .document(ProjectID!!)
            .collection(InterviewID!!)
            .document(QuestionID!!).collection("answers")

        // set replaces the whole document, so nothing from an earlier write survives.
        dbRef.document(QuestionID!!)
            .set(
                Interview_Answers_Model( QuestionID, ProjectID,
                    InterviewID, AnswerText, QuestionID, null,
                    STATUS_ACTIVE, GetCurrentTime(),
                    GetUserID(), GetLatitude(context),
                    GetLongitude(context), GetGPStDate(context))
            )
            .addOnSuccessListener(OnSuccessListener<Void?> {

            })
            .addOnFailureListener(OnFailureListener { e ->
                Crashlytics.logException(e)
            })



    }




    /**
     * Reads the answer document that LogAnswer writes and puts its text into the field. The result
     * arrives asynchronously, possibly after the page is gone.
     */
    fun displaySelectedAnswer() {


        //Read the saved answer from Firebase
        val dbRef = db.collection("interview_answers")
            .document("by_user")
            .collection(GetUserID()!!)
            .document(ProjectID!!)
            .collection(InterviewID!!)
            .document(QuestionID!!)
            .collection("answers")
        val query = dbRef.document(QuestionID!!).get()

        query.addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
            override fun onComplete(task: Task<DocumentSnapshot>) {

                if (task.isSuccessful) {


                    val document: DocumentSnapshot? = task.getResult()
                    if (document != null) {

                        // For a document that does not exist, toObject returns null, and
                        // setText(null) leaves the field empty.
                        val model: Interview_Answers_Model? = document.toObject(Interview_Answers_Model::class.java)
                        val itemView : EditText?

                        // The view is gone when the page was destroyed before the answer arrived.
                        itemView = getView()?.findViewById<EditText>(R.id.editText_AnswerText)
                        if(itemView != null) {
                            // setText fires the TextWatcher above, which skips saving the loaded
                            // answer again while showingSavedAnswer is set.
                            showingSavedAnswer = true
                            itemView.setText(model?.answer)
                            // The flag can be lowered at once because setText runs the watcher
                            // synchronously, before this line.
                            showingSavedAnswer = false
                        }


                    }
                }
            }
        })

    }




    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // This hint can arrive before the fragment is attached; without an activity the load is
        // skipped here and onViewCreated runs it.
        if (getActivity() != null) {

            // ViewPager calls this as pages change. Each time the page comes into view, the stored
            // answer is read again and replaces the field's text.
            if (isVisibleToUser) {
                displaySelectedAnswer()
            }

        }
    }

    // Checks the entrance rules of the next question against earlier answers;
    // jumps there when a rule matches, otherwise tries the question after it.
    private fun checkNextQuestionEntranceRule(nextQuestionNumber : Int) {


        // Rules for a question live under question_rules/by_projects/<project>/rules/<question
        // number>, one collection per number.
        val dbRef = db.collection("question_rules")
            .document("by_projects")
            .collection(ProjectID!!)
            .document("rules")
            .collection(nextQuestionNumber.toString())

        // The dialog stays up across the whole chain of lookups. It is dismissed only when a
        // number has no rules or when a rule matches.
        pDialog?.show();
        dbRef.get()
            .addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {
                override fun onComplete(task: Task<QuerySnapshot>) {

                    if (task.isSuccessful) {


                        // With no rules stored for this number, the search ends without requesting
                        // any jump.
                        if (task.getResult()!!.isEmpty()) {
                            pDialog?.dismiss();

                        } else {

                            if (task.getResult() != null) {

                                val rules: List<Questions_Rules_Model> =
                                    task.getResult()!!.toObjects(Questions_Rules_Model::class.java)

                                rules.forEach { item ->

                                    val cID = item.id
                                    val ruleTypeID: Int? = item.ruleTypeID
                                    val current_questionID = item.current_questionID
                                    val previous_questionID: Int? = item.previous_questionID
                                    val ruleConditionID: Int? = item.ruleConditionID
                                    val answerID: Int? = item.answerID
                                    val datecreated = item.datecreated
                                    val createdby = item.createdby


                                    // Only entrance rules are evaluated. Rules of any other type
                                    // are passed over without a lookup.
                                    if(ruleTypeID== RULE_ENTRANCE) {

                                        // Reads every answer stored under the earlier question.
                                        // Its document ID is previous_questionID turned into a
                                        // string.
                                        val dbRef = db.collection("interview_answers")
                                            .document("by_user")
                                            .collection(GetUserID()!!)
                                            .document(ProjectID!!)
                                            .collection(InterviewID!!)
                                            .document(previous_questionID.toString())
                                            .collection("answers")

                                        dbRef.get()
                                            .addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {
                                                override fun onComplete(task: Task<QuerySnapshot>) {

                                                    if (task.isSuccessful) {

                                                        if (task.getResult() != null) {

                                                            var ruleResult = false
                                                            val resultsForRule: List<Interview_Answers_Model> = task.getResult()!!.toObjects(
                                                                Interview_Answers_Model::class.java)

                                                            // Each answer text is parsed as an Int and compared
                                                            // with answerID, and one satisfying answer is
                                                            // enough. With answerID 2 and stored answers "2" and
                                                            // "3", EQUALTO matches on "2", and NOTEQUALTO
                                                            // matches on "3".
                                                            resultsForRule.forEach { answer ->

                                                                val previousQuestionAnswerID: Int = answer.answer!!.toInt()

                                                                if (ruleConditionID == RULE_CONDITION_EQUALTO) {

                                                                    if (previousQuestionAnswerID == answerID) {
                                                                        ruleResult = true
                                                                    }

                                                                }


                                                                if (ruleConditionID == RULE_CONDITION_NOTEQUALTO) {

                                                                    if (previousQuestionAnswerID != answerID) {
                                                                        ruleResult = true
                                                                    }
                                                                }
                                                            }


                                                            if (ruleResult){
                                                                // The host receives the number whose rule matched
                                                                // and decides the navigation itself.
                                                                listener!!.SetJumpToNextQuestion(nextQuestionNumber)
                                                                pDialog?.dismiss();

                                                            }else{
                                                                // Moves on to the following number, for example from
                                                                // 5 to 6. The search stops at a number that has no
                                                                // rules or at a matching rule.
                                                                checkNextQuestionEntranceRule(nextQuestionNumber + 1)

                                                            }
                                                        }
                                                    }
                                                }
                                            })
                                    }


                                }
                            }
                        }
                    }

                }

            })
    }














    interface OnFragmentInteractionListener {
        /**
         * Called with the question number whose entrance rule matched.
         */
        fun SetJumpToNextQuestion(questionNumber: Int?)
        fun SkipQuestion(skip:Boolean?)

    }
}
