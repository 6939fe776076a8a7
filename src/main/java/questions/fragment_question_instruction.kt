/*
 * Shows one interview question's instruction text and, as soon as the fragment is created, reads
 * that question's entrance rules from Firestore. newInstance packs the question number and IDs
 * into the arguments bundle, onCreate unpacks them and starts the rules query, and onViewCreated
 * writes them into the text view. The hosting activity must implement
 * OnFragmentInteractionListener or onAttach throws; the listener is held only between attach and
 * detach.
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
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import helpers.Questions_Rules_Model
import kotlin.jvm.JvmStatic

class fragment_question_instruction : Fragment() {
    private val db = FirebaseFirestore.getInstance()
    /**
     * These stay null until onCreate copies them out of the arguments bundle.
     */
    private var QuestionNumber:Int? = null
    private var InterviewID:String? = null
    private var ProjectID:String? = null
    private var QuestionID:String? = null

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached to a host.
     */
    private var listener: fragment_question_instruction.OnFragmentInteractionListener? = null

    interface OnFragmentInteractionListener {
        fun SetJumpToNextQuestion(n: Int?)
        fun SkipQuestion(n: Boolean?)
    }
    companion object {
        @JvmStatic
        fun newInstance(cQuestionNumber:Int,cInterviewID:String,cProjectID:String,cQuestionID:String) =
            fragment_question_instruction().apply {
                // The keys must match the ones read in onCreate; the bundle is kept across
                // fragment recreation, so the values come back after a restore.
                arguments = Bundle().apply {
                    putInt("QuestionNumber", cQuestionNumber)
                    putString("InterviewID",cInterviewID)
                    putString("ProjectID",cProjectID)
                    putString("QuestionID",cQuestionID)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getInt returns 0 when the key is absent, so QuestionNumber is never null once
            // arguments exist.
            QuestionNumber = it.getInt("QuestionNumber")
            QuestionID = it.getString("QuestionID")
            InterviewID = it.getString("InterviewID")
            ProjectID = it.getString("ProjectID")
        }
        // Runs before any view exists; ProjectID!! throws if the arguments carried no ProjectID.
        checkEntranceRule()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fragment_question_instruction, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textView: TextView = this.view!!.findViewById(R.id.textView_fragment_question_instruction_content)
        textView.text = "This is question number ${QuestionNumber} of interview ${InterviewID} for survey ${ProjectID}"
    }

    /**
     * On my fragment (once attached to an activity) check to see if it inherits
     * from the OnFragmentInteractionListener interface. If so, assign it to the
     * interface reference, otherwise throw an error!
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }



    /**
     * On detatch from activity, set the interface variable to null
     * This is the opposite of onAttach()
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Visibility hints can arrive while the fragment has no host activity, so those calls are
        // ignored.
        if (activity != null && isVisibleToUser) {
            Log.i("#2312", "Question number ${QuestionNumber} is visible")

        }
    }

    fun checkEntranceRule(): Unit {
        // Reads question_rules/by_projects/{ProjectID}/{QuestionID}/rules; a null QuestionID
        // becomes the document name "null" through the string template.
        db.collection("question_rules")
            .document("by_projects")
            .collection(ProjectID!!)
            .document("${QuestionID}")
            .collection("rules")
            .get()
            .addOnCompleteListener { task: Task<QuerySnapshot> ->
                if (task.isSuccessful) {
                    if (task.result != null) {
                        val snapshot: QuerySnapshot = task.result!!
                        // Each rule document is mapped to Questions_Rules_Model; an empty
                        // collection yields an empty list, so nothing is logged, while "no rules"
                        // appears only for a null result.
                        val rules = snapshot.toObjects(Questions_Rules_Model::class.java)
                        for (rule in rules) {
                            Log.i("#2312", rule.toString())
                        }
                    } else {
                        Log.i("#2312", "no rules")
                    }
                }
            }
    }
}
