package questions

import agency.redefine.mtracker.R
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import helpers.GetCurrentTime
import helpers.GetGPStDate
import helpers.GetLatitude
import helpers.GetLongitude
import helpers.GetUserID
import helpers.Interview_Answers_Model
import helpers.Questions_Model
import helpers.STATUS_ACTIVE

// Argument keys for the fragment initialization parameters
private val ARG_ParamQuestionNumber = "QuestionNumber"
private val ARG_ParamInterviewID = "InterviewID"
private val ARG_ParamProject = "ProjectID"
private val ARG_ParamQuestion = "QuestionID"
/**
 * A simple [Fragment] subclass.
 * Activities that create an instance of this fragment must implement
 * the [fragment_question_numeric.OnFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [fragment_question_numeric.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class fragment_question_numeric : Fragment() {
    private var QuestionNumber: Int? = null
    private var QuestionID: String? = null
    private var InterviewID: String? = null
    private var ProjectID: String? = null
    private var wtextView_Question_Numeric: TextView? = null
    private var wtextView_Question_Numeric_Instructions: TextView? = null
    private var weditText_AnswerNumeric: EditText? = null
    private val db = FirebaseFirestore.getInstance()
    private var listener: OnFragmentInteractionListener? = null
    // Set while the field gets back text that is stored already (from displaySelectedAnswer, or from the view's
    // saved state until onViewStateRestored), so the watcher does not save or delete it again.
    private var showingSavedAnswer = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getInt returns 0 when the key is absent.
            QuestionNumber = it.getInt(ARG_ParamQuestionNumber)
            QuestionID = it.getString(ARG_ParamQuestion)
            InterviewID = it.getString(ARG_ParamInterviewID)
            ProjectID = it.getString(ARG_ParamProject)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_question_numeric, container, false)
        // The views are kept in fields so the asynchronous Firestore callbacks can update them.
        weditText_AnswerNumeric = rootView.findViewById<View>(R.id.editText_AnswerNumeric) as EditText?
        wtextView_Question_Numeric = rootView.findViewById<View>(R.id.textView_Question_Numeric) as TextView?
        wtextView_Question_Numeric_Instructions = rootView.findViewById<View>(R.id.textView_Question_Numeric_Instructions) as TextView?
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getQuestionDetails()
        var watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // This runs after every keystroke, so each non-empty edit overwrites the stored
                // answer with the full current text, and clearing the field deletes it. The stored
                // answer that displaySelectedAnswer puts in the field is not saved again.
                if (showingSavedAnswer) return
                if (getView()!!.findViewById<EditText>(R.id.editText_AnswerNumeric).text.length > 0){
                    var context = activity
                    if (context !== null){
                        LogAnswer(context, getView()!!.findViewById<EditText>(R.id.editText_AnswerNumeric).text.toString())
                    }
                } else {
                    db.collection("interview_answers").document("by_user").collection(GetUserID()!!).document(ProjectID!!).collection(InterviewID!!).document(QuestionID!!).collection("answers").document(QuestionID!!)
                            .delete()
                            .addOnFailureListener { e -> Crashlytics.logException(e) }
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        }
        getView()!!.findViewById<EditText>(R.id.editText_AnswerNumeric).addTextChangedListener(watcher)
        showingSavedAnswer = true
        // The first page is marked visible before it is attached, when setUserVisibleHint cannot load it.
        if (userVisibleHint) displaySelectedAnswer()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        showingSavedAnswer = false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that lacks the listener fails immediately, not later when a callback
        // is needed.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }
    fun getQuestionDetails(){
        // ProjectID and QuestionID come from the arguments bundle, and the !! throws if
        // newInstance was bypassed. This is called from onViewCreated, so the text views bound in
        // onCreateView exist before the callback fills them.
        db.collection("questions").document("by_projects").collection(ProjectID!!).document(QuestionID!!)
                .get()
                .addOnCompleteListener(OnCompleteListener<DocumentSnapshot?>() { task ->
                    if (task.isSuccessful)
                    {
                        var result = task.result
                        // A successful task still yields a snapshot for a missing document.
                        // toObject then returns null, and both labels are set to empty text.
                        if (result !== null){
                            var question = result.toObject(Questions_Model::class.java)
                            wtextView_Question_Numeric!!.setText(question?.name)
                            wtextView_Question_Numeric_Instructions!!.setText(question?.instruction)
                        }
                    } else {
                        Crashlytics.logException(task.exception)
                    }
                })
    }
    fun LogAnswer(context: Context, AnswerText: String){
        var answer = Interview_Answers_Model(
                QuestionID,
                ProjectID,
                InterviewID,
                AnswerText,
                QuestionID,
                null,
                STATUS_ACTIVE,
                GetCurrentTime(),
                GetUserID(),
                GetLatitude(context),
                GetLongitude(context),
                GetGPStDate(context)
        )
        // The document id is the question id under a per-user, per-project, per-interview path, so
        // set() replaces any earlier answer and only the latest one per question is kept. A
        // failure is only reported to Crashlytics. The UI is not told.
        db.collection("interview_answers").document("by_user").collection(GetUserID()!!).document(ProjectID!!).collection(InterviewID!!).document(QuestionID!!).collection("answers").document(QuestionID!!)
                .set(answer)
                .addOnSuccessListener { documentReference ->
                }
                .addOnFailureListener { e ->
                    Crashlytics.logException(e)
                }
    }
    //Function to display the Last selected Answer for this Question
    fun displaySelectedAnswer(){
        db.collection("interview_answers").document("by_user").collection(GetUserID()!!).document(ProjectID!!).collection(InterviewID!!).document(QuestionID!!).collection("answers").document(QuestionID!!)
                .get()
                .addOnCompleteListener(OnCompleteListener<DocumentSnapshot?>() { task ->
                    if (task.isSuccessful)
                    {
                        var result = task.result
                        // A page whose view was destroyed meanwhile has no field to show it in.
                        if (result !== null && view != null){
                            var answer_document = result.toObject(Interview_Answers_Model::class.java)
                            //Set answer output
                            showingSavedAnswer = true
                            weditText_AnswerNumeric!!.setText(answer_document?.answer)
                            showingSavedAnswer = false
                        }
                    }
                })
    }
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The visibility hint can arrive before the fragment is attached. The activity check skips
        // loading the saved answer then, and onViewCreated loads it instead.
        if (getActivity() != null && isVisibleToUser)
        {
            //Fragment became visible: show the last saved answer
            displaySelectedAnswer()
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun SetJumpToNextQuestion(jumpquestion: Int?)
        fun SkipQuestion(skipquestion: Boolean?)
    }

    companion object {
        @JvmStatic
        fun newInstance(cQuestionNumber: Int, cInterviewID: String, cProjectID: String, cQuestionID: String) =
                fragment_question_numeric().apply {
                    // Parameters go in the arguments bundle because it is restored when the
                    // fragment is recreated, and onCreate reads them back from it.
                    arguments = Bundle().apply {
                        putInt(ARG_ParamQuestionNumber, cQuestionNumber)
                        putString(ARG_ParamInterviewID, cInterviewID)
                        putString(ARG_ParamProject, cProjectID)
                        putString(ARG_ParamQuestion, cQuestionID)
                    }
                }
    }
}
