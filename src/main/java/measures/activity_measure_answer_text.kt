/*
 * Collects one free-text answer to a measure and saves it to Firestore. The project ID, measure ID
 * and title come from the launching intent. Validate_Answer runs on every edit and whenever focus
 * is lost, and shows the save button and instruction only while the trimmed text is non-empty.
 * Tapping save calls LogAnswer, which writes one answer model to a per-user path and to the
 * all_answers collection, then adds a timeline entry once the all_answers write succeeds. Back
 * asks for confirmation while the save button is visible.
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
import helpers.Timeline_Model
import helpers.STATUS_ACTIVE
import helpers.TIMELINE_CONTENT_TYPE_ANSWER_TEXT
import helpers.showtoast

import kotlinx.android.synthetic.main.activity_measure_answer_text.*

class activity_measure_answer_text : AppCompatActivity() {
    private val db = FirebaseFirestore.getInstance()
    private var TAG = "activity_measure_answer_text"
    private var ProjectID: String? = null
    private var MeasureID: String? = null
    private var MeasureTitle: String? = null
    private var IsSaved: Boolean = false

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measure_answer_text)

        // The launching intent must supply these extras, because LogAnswer asserts ProjectID and
        // MeasureID non-null when it saves.
        ProjectID = intent.extras.getString("ProjectID")
        MeasureID = intent.extras.getString("MeasureID")
        MeasureTitle = intent.extras.getString("MeasureTitle")
        title = MeasureTitle

        // Both start hidden, so nothing can be saved until the text has passed validation at least
        // once.
        fab_AnswerText.visibility = View.GONE
        textView_answer_text_instruction.visibility = View.GONE

        //region Text watchers

        editText_AnswerText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Revalidating after each edit shows the button with the first non-blank character and
            // hides it again if the text becomes blank. For example, two spaces trim to an empty
            // string, so the button stays hidden.
            override fun afterTextChanged(s: Editable) {Validate_Answer() }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        editText_AnswerText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) { Validate_Answer() }
        }
        //endregion

        fab_AnswerText.setOnClickListener {
            // The saved text is trimmed the same way Validate_Answer trims it, so what was checked
            // is what gets stored.
            val answerText : String = editText_AnswerText.text.toString().trim()
            LogAnswer(answerText)
        }


   }

    // Returns true and shows the button and instruction when the trimmed text is non-empty.
    // Otherwise it puts the error text on the input layout, hides both views and returns false.
    @SuppressLint("RestrictedApi")
    fun Validate_Answer() : Boolean {
        //region input_AnswerText
        if (editText_AnswerText.text.toString().trim().isNotEmpty()) {
            // Disabling the error clears any message that the else branch set earlier.
            input_layout_AnswerText.isErrorEnabled = false
            fab_AnswerText.visibility = View.VISIBLE
            textView_answer_text_instruction.visibility = View.VISIBLE
            return true
        }else{
            input_layout_AnswerText.error = getString(R.string.InvalidOrMissing_Values)
            fab_AnswerText.visibility = View.GONE
            textView_answer_text_instruction.visibility = View.GONE
            return false
        }
        //endregion

    }

    override fun onBackPressed() {
        // Button visibility stands in for unsaved input. It is visible only after a successful
        // validation and before a save starts or succeeds.
        if(fab_AnswerText.visibility == View.VISIBLE)
        {
            // The dialog cannot be dismissed by tapping outside it. Yes runs the normal back
            // action, and No just closes the dialog.
            MaterialDialog.Builder(this)
                    .title(R.string.AlertDialog_Exit_Title)
                    .titleColor(ContextCompat.getColor(this, R.color.colorWhite))
                    .content(R.string.AlertDialog_Exit_Without_Save_Content)
                    .contentColor(ContextCompat.getColor(this, R.color.colorWhite))
                    .backgroundColor(ContextCompat.getColor(this, com.firebase.ui.auth.R.color.colorPrimaryDark))
                    .cancelable(false)
                    .positiveText(R.string.Yes)
                    .onPositive { dialog, which -> super.onBackPressed() }
                    .negativeText(R.string.No)
                    .onNegative { dialog, which ->  }
                    .show()
        }else{
            super.onBackPressed()
        }

    }

    @SuppressLint("RestrictedApi")
    fun LogAnswer(answerText : String)
    {
        if(Validate_Answer())
        {
            // Hidden while the answer is written, so a second tap cannot save it twice.
            fab_AnswerText.visibility = View.GONE
            // The path is answers/by_user/{ProjectID}/{user ID}/{MeasureID}/{new ID}. The
            // generated ID is reused as the all_answers document ID, so both copies share one key.
            val answersbyUser = db.collection("answers").document("by_user").collection(ProjectID!!).document(GetUserID()!!).collection(MeasureID!!).document()
            val answerID = answersbyUser.id

            val newAnswer = Answers_Model(answerID, ProjectID!!, MeasureID!!, answerText, null, STATUS_ACTIVE, GetCurrentTime()
                    , GetUserID(),GetLatitude(this),GetLongitude(this),GetGPStDate(this))

            // The timeline entry is written only after this write succeeds. Failures here and in
            // the timeline write are only logged to Crashlytics and are never shown to the user.
            db.collection("all_answers").document(answerID).set(newAnswer).addOnSuccessListener {

                //region Timeline
                val newTimelineEntry = db.collection("timeline").document("by_user").collection(GetUserID()!!).document()
                val newTimelineEntryID = newTimelineEntry.id
                newTimelineEntry.set(
                        Timeline_Model( newTimelineEntryID,TIMELINE_CONTENT_TYPE_ANSWER_TEXT,answerID,STATUS_ACTIVE,GetCurrentTime(),GetUserID())
                ).addOnFailureListener{
                    Crashlytics.logException(it)
                }
                //endregion

            }.addOnFailureListener {
                Crashlytics.logException(it)
            }

            // This write starts alongside the all_answers write and does not wait for it. The
            // toasts and the button follow only this write's result; a failure shows the button
            // again, so the answer can be saved again.
            answersbyUser.set(newAnswer).addOnSuccessListener {
                resources.getString(R.string.Content_Saved).showtoast(this)
                fab_AnswerText.visibility = View.GONE
                textView_answer_text_instruction.visibility = View.GONE
            }.addOnFailureListener {
                Crashlytics.logException(it)
                resources.getString(R.string.AlertDialog_Generic_Error_Content).showtoast(this)
                // Revalidating shows the button again if the text is still non-blank, so the save
                // can be retried.
                Validate_Answer()
            }
        }
    }

}
