/*
 * Shows one measure's answer field, offers the save button and instruction only while the field
 * holds non-blank text, and writes the answer to Firestore. The project, measure and title come
 * from intent extras, and the save path reads them from fields. Validate_Answer is the one place
 * that sets the error and the button's visibility; it runs on each edit, on focus loss, before
 * saving and after a failed per-user write. LogAnswer writes one Answers_Model to two paths that
 * share a generated ID. Only after the all_answers write succeeds is a timeline entry added that
 * points at that ID.
 */
package measures

import agency.redefine.mtracker.R
import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.crashlytics.android.Crashlytics
import com.google.firebase.firestore.FirebaseFirestore
import helpers.Answers_Model
import helpers.GetCurrentTime
import helpers.GetGPStDate
import helpers.GetLatitude
import helpers.GetLongitude
import helpers.GetUserID
import helpers.STATUS_ACTIVE
import helpers.TIMELINE_CONTENT_TYPE_ANSWER_NUMBER
import helpers.Timeline_Model
import helpers.showtoast
import kotlinx.android.synthetic.main.activity_measure_answer_number.*

class activity_measure_answer_number : AppCompatActivity() {
    // ProjectID and MeasureID become collection names in LogAnswer, where !! throws if either is
    // null, so both extras must be supplied.
    private var ProjectID: String? = null
    private var MeasureID: String? = null
    private var MeasureTitle: String? = null

    //FIREBASE
    private val db = FirebaseFirestore.getInstance()
    private var TAG = "activity_measure_answer_number"

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measure_answer_number)

        ProjectID = intent.extras.getString("ProjectID")
        MeasureID = intent.extras.getString("MeasureID")
        MeasureTitle = intent.extras.getString("MeasureTitle")
        title = MeasureTitle

        // Both start hidden, so nothing can be saved until Validate_Answer first sees non-blank
        // text.
        fab_AnswerNumber.visibility = View.GONE
        textView_answer_Number_instruction.visibility = View.GONE

        editText_AnswerNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                // Runs after every edit, so clearing the field hides the button and shows the
                // error again at once.
                Validate_Answer()
            }
        })

        // Checking on focus loss shows the error even when the user leaves the field without
        // typing, since no text change fires then.
        editText_AnswerNumber.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                Validate_Answer()
            }
        }

        fab_AnswerNumber.setOnClickListener {

            // The stored answer is trimmed, matching the trimmed check in Validate_Answer.
            val AnswerText = editText_AnswerNumber.text.toString().trim()

            LogAnswer(AnswerText)

        }
    }

    @SuppressLint("RestrictedApi")
    fun Validate_Answer(): Boolean {
        // Whitespace counts as empty: for "  ", trim gives "", so the error shows and false is
        // returned, while "12 " passes.
        val AnswerText = editText_AnswerNumber.text.toString()

        return if (AnswerText.trim().isNotEmpty()) {

            // Clears an error left by an earlier failed check before showing the button.
            input_layout_AnswerNumber.isErrorEnabled = false
            fab_AnswerNumber.visibility = View.VISIBLE
            textView_answer_Number_instruction.visibility = View.VISIBLE

            true

        } else {
            input_layout_AnswerNumber.error = getString(R.string.InvalidOrMissing_Values)
            fab_AnswerNumber.visibility = View.GONE
            textView_answer_Number_instruction.visibility = View.GONE

            false
        }
    }

    override fun onBackPressed() {

        // The button's visibility serves as the unsaved-text flag: it is visible only after valid
        // text, and it is hidden once a save starts or succeeds.
        if (fab_AnswerNumber.visibility == View.VISIBLE) {

            MaterialDialog.Builder(this)
                    .title(R.string.AlertDialog_Exit_Title)
                    .titleColor(ContextCompat.getColor(this, R.color.colorWhite))
                    .content(R.string.AlertDialog_Exit_Without_Save_Content)
                    .contentColor(ContextCompat.getColor(this, R.color.colorWhite))
                    .backgroundColor(ContextCompat.getColor(this, com.firebase.ui.auth.R.color.colorPrimaryDark))
                    .cancelable(false)
                    .positiveText(R.string.Yes)
                    .onPositive { _, _ -> super@activity_measure_answer_number.onBackPressed() }
                    .negativeText(R.string.No)
                    .onNegative { _, _ -> }
                    .show()

        } else {
            super.onBackPressed()
        }

    }

    //Log Answer into Firebase as Doc
    @SuppressLint("RestrictedApi")
    fun LogAnswer(AnswerText: String) {

        // The check reads the field again rather than the AnswerText argument, so if the field is
        // blank nothing is written.
        if (Validate_Answer()) {

            // Hidden while the answer is written, so a second tap cannot save it twice.
            fab_AnswerNumber.visibility = View.GONE

            //ANSWER FOR USER-specific and MEASURE-specific
            val Answer_Doc_Model = db.collection("answers")
                    .document("by_user")
                    .collection(ProjectID!!)
                    .document(GetUserID()!!)
                    .collection(MeasureID!!)
                    .document()

            // Creating the reference generates this ID without writing anything; the same ID names
            // the all_answers document and is stored in the timeline entry.
            val Answer_Doc_ModelID = Answer_Doc_Model.id

            //ANSWER FOR ALL USERS
            val Answer_Doc_Model_AllAnswers = db.collection("all_answers")
                    .document(Answer_Doc_ModelID)

            // One model object goes to both paths, so both copies hold the same time, user and
            // GetLatitude/GetLongitude/GetGPStDate values.
            val Answer_Doc_values = Answers_Model(Answer_Doc_ModelID,
                    ProjectID!!,
                    MeasureID!!,
                    AnswerText,
                    null,
                    STATUS_ACTIVE,
                    GetCurrentTime(),
                    GetUserID(),
                    GetLatitude(this),
                    GetLongitude(this),
                    GetGPStDate(this))

            // The timeline write is nested in this success listener, so a failed all_answers write
            // is only logged and adds no timeline entry. A timeline failure is also only logged
            // and not shown to the user.
            Answer_Doc_Model_AllAnswers
                    .set(Answer_Doc_values)
                    .addOnSuccessListener {

                        //SEND TO TIMELINE
                        val TimelineID_Doc_Model = db.collection("timeline")
                                .document("by_user")
                                .collection(GetUserID()!!)
                                .document()

                        // The timeline entry stores the answer's ID rather than its text.
                        val TimelineID_Doc_ModelID = TimelineID_Doc_Model.id

                        val TimelineID_Doc_values = Timeline_Model(TimelineID_Doc_ModelID,
                                TIMELINE_CONTENT_TYPE_ANSWER_NUMBER,
                                Answer_Doc_ModelID,
                                STATUS_ACTIVE,
                                GetCurrentTime(),
                                GetUserID())

                        TimelineID_Doc_Model
                                .set(TimelineID_Doc_values)
                                .addOnFailureListener { e -> Crashlytics.logException(e) }
                    }
                    .addOnFailureListener { e -> Crashlytics.logException(e) }

            // This write runs independently of the all_answers write above. The toasts and the
            // button depend only on this per-user copy, so one copy can succeed while the other
            // fails. A failure says so and shows the button again, so the answer can be saved again.
            Answer_Doc_Model
                    .set(Answer_Doc_values)
                    .addOnSuccessListener {
                        //to toast
                        resources.getString(R.string.Content_Saved).showtoast(this)

                        //actions after save
                        fab_AnswerNumber.visibility = View.GONE
                        // Both stay hidden until the user edits the text again, which reruns
                        // Validate_Answer through the text watcher.
                        textView_answer_Number_instruction.visibility = View.GONE
                    }
                    .addOnFailureListener { e ->
                        Crashlytics.logException(e)
                        resources.getString(R.string.AlertDialog_Generic_Error_Content).showtoast(this)
                        // Validate_Answer reads the field's current text, so if the user cleared
                        // it in the meantime the button stays hidden.
                        Validate_Answer()
                    }

        }

    }
}
