/*
 * Runs one interview of a survey project: it loads the project's questions from Firestore, builds
 * one question fragment per question and shows them in a ViewPager that moves only through the
 * next and previous controls. Each tap first runs checkValidationRule on the current question. If
 * no validation rule fails, it calls checkNextOrPreviousQuestionEntranceRule, which steps forward
 * or backward until it finds a question whose entrance rules let it in, then GetNextFragment or
 * GetPreviousFragment moves the pager. The chosen target is held in JumpToNextQuestionNumber or
 * JumpToPreviousQuestionNumber and cleared on every page selection. Question numbers are 1-based
 * and pager positions are 0-based. On the last page, upload queues the finished interview and
 * marks both stored copies of it before the activity closes.
 */
package activities

import adapters.SmartFragmentStatePagerAdapter_Surveys

import agency.redefine.mtracker.R

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

import helpers.GetCurrentTime
import helpers.GetUserID
import helpers.INTERVIEW_PENDING_UPLOAD
import helpers.Interview_Answers_Model
import helpers.Question_Completed_Interview_Model
import helpers.Questions_Model
import helpers.Questions_Rules_Model
import helpers.QUESTION_TYPE_IMAGE
import helpers.QUESTION_TYPE_MULTI_CHOICE
import helpers.QUESTION_TYPE_NUMERIC
import helpers.QUESTION_TYPE_OPEN_ENDED
import helpers.QUESTION_TYPE_SINGLE_CHOICE
import helpers.QUESTION_TYPE_VIDEO
import helpers.RULE_CONDITION_EQUALTO
import helpers.RULE_CONDITION_ISREQUIRED
import helpers.RULE_CONDITION_NOTEQUALTO
import helpers.RULE_ENTRANCE
import helpers.RULE_VALIDATION
import helpers.STATUS_ACTIVE
import helpers.TRANSITION_NEXT
import helpers.TRANSITION_PREVIOUS
import helpers.showtoast

import questions.fragment_question_image
import questions.fragment_question_instruction
import questions.fragment_question_multi_choice
import questions.fragment_question_numeric
import questions.fragment_question_open_ended
import questions.fragment_question_single_choice
import questions.fragment_question_video

/**
 * The question fragments call back into this activity through these listener interfaces, mainly to
 * preset a jump target with SetJumpToNextQuestion or to set SkipNextQuestion.
 */
class activity_fill_survey : AppCompatActivity(), fragment_question_instruction.OnFragmentInteractionListener, fragment_question_single_choice.OnFragmentInteractionListener, fragment_question_multi_choice.OnFragmentInteractionListener, fragment_question_open_ended.OnFragmentInteractionListener, fragment_question_image.OnFragmentInteractionListener, fragment_question_video.OnFragmentInteractionListener, fragment_question_numeric.OnFragmentInteractionListener
{
    // Taken from the "numberOfQuestions" intent extra. Bundle.getInt returns 0 when the key is
    // missing, so a missing extra gives an empty pager rather than a null.
    private var numberOfQuestions: Int? = null

    // One Firestore instance shared by the questions load, the rule and answer queries and the
    // upload writes.
    var db = FirebaseFirestore.getInstance()

    // Built at the end of onCreate and reused. checkValidationRule shows it when an ISREQUIRED
    // rule finds no stored answer, and it can only be dismissed with its OK button.
    var pDialog_Notification: MaterialDialog? = null
    // 1-based question number that the next move should land on. It is set by a fragment through
    // SetJumpToNextQuestion or by the entrance check, read by the next click handler and
    // GetNextFragment, and reset to null in onPageSelected.
    var JumpToNextQuestionNumber: Int? = null
    // 1-based target for a backward move. Only the entrance check sets it, GetPreviousFragment
    // reads it, and onPageSelected clears it.
    var JumpToPreviousQuestionNumber: Int? = null
    // Written by SkipQuestion when a fragment reports it.
    var SkipNextQuestion: Boolean = false
    // Total question count, copied from numberOfQuestions. It sizes the fragment list, fills the
    // "x of n" counter and marks the last page. While it is null, no page counts as the last one.
    var iNUM_ITEMS: Int? = null

    // 1-based number of the question on screen, recomputed as currentItem + 1 in onPageScrolled.
    // It stays -1 until that callback first runs.
    var CurrentQuestionNumber = -1

    // Assigned only after the questions query succeeds. Until then the pager has no adapter.
    var adapterPager: SmartFragmentStatePagerAdapter_Surveys? = null

    // Used as a collection name in the questions, rules, answers and interview paths, so every
    // Firestore path below needs it to be non-null.
    var ProjectID: String? = null
    private var ProjectName: String? = null
    var InterviewID: String? = null
    var ProjectVersion: Int? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fill_survey)

        // The `!!` makes the activity throw at start-up if it was launched without extras.
        ProjectID = intent.extras!!.getString("ProjectID")
        ProjectName = intent.extras!!.getString("ProjectName")
        InterviewID = intent.extras!!.getString("InterviewID")
        numberOfQuestions = intent.extras!!.getInt("numberOfQuestions")
        // Like numberOfQuestions, this falls back to 0 when the extra is missing. It is stored
        // with the queued upload record.
        ProjectVersion = intent.extras!!.getInt("ProjectVersion")

        title = ProjectName

        // The page count comes from the intent, not from how many questions the query returns.
        // getFragments therefore needs the fetched list to hold at least this many entries.
        iNUM_ITEMS = GetQuestionsCount()


        // The upload icon stays hidden until onPageScrolled reaches the last question.
        val imageViewCloseSurvey: ImageView = findViewById(R.id.imageView_Upload_Survey_Results)
        imageViewCloseSurvey.visibility = View.GONE

        // The navigation controls stay hidden until the pager has fragments, so no next or
        // previous tap can run against an empty pager.
        val layout_SurveyControls: ConstraintLayout = findViewById(R.id.layout_SurveyControls)
        layout_SurveyControls.visibility = View.GONE


        // Reads questions/by_projects/{ProjectID}. Sorting by "number" ascending lines up list
        // index i-1 with the fragment that getFragments numbers i.
        val refQuestions = db.collection("questions").document("by_projects")
        refQuestions
                .collection(ProjectID!!)
                .orderBy("number", Query.Direction.ASCENDING)
                .get()
                .addOnCompleteListener { task ->

                    // A failed query leaves the controls hidden and says so.
                    if (!task.isSuccessful) {
                        Crashlytics.logException(task.exception)
                        getString(R.string.AlertDialog_Generic_Error_Content).showtoast(this)
                        return@addOnCompleteListener
                    }

                    val listOfQuestions: List<Questions_Model>
                    // On success the result is expected to be present. The `!!` throws if it is
                    // null.
                    listOfQuestions = task.result?.toObjects(Questions_Model::class.java)!!

                    // Fragments are built once, here, and the adapter keeps those same instances
                    // for the life of the activity.
                    adapterPager = Survey_Fill_Fragment_Adapter(supportFragmentManager, getFragments(iNUM_ITEMS!!, listOfQuestions))
                    val vpPager: ViewPager = findViewById(R.id.viewPager_Fill_Survey)
                    vpPager.adapter = adapterPager

                    // The controls are shown only at this point, after the adapter is attached.
                    val layout_SurveyControls: ConstraintLayout = findViewById(R.id.layout_SurveyControls)
                    layout_SurveyControls.visibility = View.VISIBLE
                }


        //-------------------------------------------------------------------------------------------
        // Actions taken on page change
        //-------------------------------------------------------------------------------------------
        val vpPager: ViewPager = findViewById(R.id.viewPager_Fill_Survey)
        // Keeps the counter text and the visibility of the previous, next and upload controls in
        // step with the page on screen.
        vpPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener
        {
            override fun onPageSelected(position: Int)
            {
                // Clearing both targets on each selection makes a jump apply to one move only. A
                // later tap falls back to current + 1 unless a fragment sets a new target.
                JumpToNextQuestionNumber = null
                JumpToPreviousQuestionNumber = null
            }

            override fun onPageScrollStateChanged(state: Int)
            {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
            {
                val vpPager: ViewPager = findViewById(R.id.viewPager_Fill_Survey)
                // This callback fires many times during and after a page change, so the value is
                // always recomputed from currentItem. For example, currentItem 4 gives question 5,
                // shown as "5 of 12".
                CurrentQuestionNumber = vpPager.currentItem + 1

                val textView_QuestionsCounter: TextView = findViewById(R.id.textView_QuestionsCounter)
                textView_QuestionsCounter.text = CurrentQuestionNumber.toString() + " of " + iNUM_ITEMS

                val vpPager2: ViewPager = findViewById(R.id.viewPager_Fill_Survey)
                // On the first page (position 0) there is nothing before it, so the previous
                // control is hidden.
                if(vpPager2.currentItem == 0)
                {
                    val imageViewPrevious: ImageView = findViewById(R.id.imageView_Survey_Control_Previous)
                    imageViewPrevious.visibility = View.GONE
                } else
                {
                    val imageViewPrevious: ImageView = findViewById(R.id.imageView_Survey_Control_Previous)
                    imageViewPrevious.visibility = View.VISIBLE
                }

                // On the last question, for example 12 of 12, next and the counter are hidden and
                // upload is shown. Any other page reverses all three.
                if(CurrentQuestionNumber == iNUM_ITEMS)
                {
                    val imageViewNext: ImageView = findViewById(R.id.imageView_Survey_Control_Next)
                    imageViewNext.visibility = View.GONE

                    val imageViewUpload: ImageView = findViewById(R.id.imageView_Upload_Survey_Results)
                    imageViewUpload.visibility = View.VISIBLE

                    val textView_QuestionsCounter: TextView = findViewById(R.id.textView_QuestionsCounter)
                    textView_QuestionsCounter.visibility = View.GONE
                } else
                {
                    val imageViewNext: ImageView = findViewById(R.id.imageView_Survey_Control_Next)
                    imageViewNext.visibility = View.VISIBLE

                    val imageViewUpload: ImageView = findViewById(R.id.imageView_Upload_Survey_Results)
                    imageViewUpload.visibility = View.GONE

                    val textView_QuestionsCounter: TextView = findViewById(R.id.textView_QuestionsCounter)
                    textView_QuestionsCounter.visibility = View.VISIBLE
                }
            }


        })



        // Block swiping; navigation only through the controls
        val mViewPager = findViewById(R.id.viewPager_Fill_Survey) as ViewPager
        // Returning true consumes the pager's own touch events, so a drag never turns pages. Pages
        // change only through setCurrentItem in GetNextFragment, GetPreviousFragment and
        // GoToFragment.
        mViewPager.setOnTouchListener { v, event -> true }



        //-------------------------------------------------------------------------------------------
        // Go to next question
        //-------------------------------------------------------------------------------------------
        val imageViewNext: ImageView = findViewById(R.id.imageView_Survey_Control_Next)
        // For example, on question 3 with no preset jump, 4 is passed on. If a fragment preset 7,
        // then 7 is passed on, but the entrance check still runs on 7 before any move.
        imageViewNext.setOnClickListener {

            // A jump that a question fragment asked for (SetJumpToNextQuestion) goes first.
            val nextQuestionNumber = JumpToNextQuestionNumber ?: CurrentQuestionNumber + 1
            checkValidationRule(CurrentQuestionNumber, nextQuestionNumber, TRANSITION_NEXT)
        }


        //-------------------------------------------------------------------------------------------
        // Go to previous question
        //-------------------------------------------------------------------------------------------
        val imageViewPrevious: ImageView = findViewById(R.id.imageView_Survey_Control_Previous)
        imageViewPrevious.setOnClickListener {

            // A backward tap never uses a preset target. On question 5 it asks the entrance check
            // about 4, which may walk further back if 4 is refused.
            val previousQuestionNumber = CurrentQuestionNumber - 1
            checkValidationRule(CurrentQuestionNumber, previousQuestionNumber, TRANSITION_PREVIOUS)
        }


        //-------------------------------------------------------------------------------------------
        // Upload survey results
        //-------------------------------------------------------------------------------------------
        val imageViewUpload: ImageView = findViewById(R.id.imageView_Upload_Survey_Results)
        // The upload runs in a fixed order: show the progress dialog, write the queue record, then
        // update both interview copies, and only then close. Each failure path dismisses the
        // dialog and leaves the activity open.
        imageViewUpload.setOnClickListener {


            // The dialog is dismissed on every outcome below: queue write failure, update success
            // and update failure.
            var pDialog = MaterialDialog.Builder(this)
                    .title(R.string.ProgressDialog_Title)
                    .titleColor(ContextCompat.getColor(this, R.color.colorWhite))
                    .content(R.string.Please_Wait)
                    .contentColor(ContextCompat.getColor(this, R.color.colorWhite))
                    .backgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                    .progress(false, 100, true)
                    .show()


            //-------------------------------------------------------------------------------------------
            // Insert newly completed interview into the upload queue
            //-------------------------------------------------------------------------------------------
            val refQuestionCompletedInterviews = db.collection("interview_answers_upload").document()
            // The generated ID is stored inside the record as well, so the record carries its own
            // document ID.
            val autoID = refQuestionCompletedInterviews.id

            // The record ties the interview to its project, project version and user, with status
            // STATUS_ACTIVE and the time it was completed.
            val completedInterview = Question_Completed_Interview_Model(
                    autoID,
                    ProjectID,
                    InterviewID,
                    ProjectVersion,
                    STATUS_ACTIVE,
                    GetCurrentTime(),
                    GetUserID())

            // The interview copies are marked only after the queue record is saved, so an
            // interview is never flagged pending without a queue entry. Each tap on upload creates
            // a new auto-ID record.
            refQuestionCompletedInterviews.set(completedInterview).addOnSuccessListener {


                // The same interview is stored under two trees: by project at
                // survey_interviews/by_projects/{ProjectID}/{InterviewID}, and by user at
                // survey_interviews/by_user/{uid}/{ProjectID}/all/{InterviewID}. Both get the same
                // "uploaded" value.
                val refInterviews_By_Projects = db.collection("survey_interviews").document("by_projects")
                val docColRef = refInterviews_By_Projects.collection(ProjectID!!)
                val interviewDocument = docColRef.document(InterviewID!!)


                val refInterviews_By_User = db.collection("survey_interviews").document("by_user")
                // GetUserID() must return a non-null ID here. The `!!` throws otherwise.
                val userRef = refInterviews_By_User.collection(GetUserID()!!).document(ProjectID!!)
                val docRef = userRef.collection("all").document(InterviewID!!)


                // This listener only prints the error. Tasks.whenAll below fails if either update
                // fails, so the user still sees the error toast.
                val byProjectsUpdate = interviewDocument.update("uploaded", INTERVIEW_PENDING_UPLOAD).addOnFailureListener {
                    it.printStackTrace()
                }
                // Only when both copies are updated does the activity close. If either update
                // fails, the dialog closes and says so.
                Tasks.whenAll(byProjectsUpdate, docRef.update("uploaded", INTERVIEW_PENDING_UPLOAD)).addOnSuccessListener {

                    // Close this activity
                    finish()


                    // finish() only asks for the activity to close, so this dismiss still runs
                    // inside the same callback.
                    pDialog.dismiss()
                }.addOnFailureListener {
                    it.printStackTrace()
                    pDialog.dismiss()
                    getString(R.string.AlertDialog_Generic_Error_Content).showtoast(this)
                }


            }.addOnFailureListener {

                // If the queue write fails, neither interview copy is touched and the activity
                // stays on the last page, so upload can be tapped again.
                Crashlytics.logException(it)
                pDialog.dismiss()
            }

        }


        // ---------------------------------------------------- //
        // ---- Init: Alert Dialog for Notification box ----- //
        // ---------------------------------------------------- //
        // Create Question Validation Rule Failure Notification dialog
        pDialog_Notification = MaterialDialog.Builder(this@activity_fill_survey)
                .title(R.string.AlertDialog_Question_Validation_Rule_Fail_Title)
                .titleColor(ContextCompat.getColor(this@activity_fill_survey, R.color.colorWhite))
                .content(R.string.AlertDialog_Question_Validation_Rule_Fail_Content)
                .contentColor(ContextCompat.getColor(this@activity_fill_survey, R.color.colorWhite))
                .backgroundColor(ContextCompat.getColor(this@activity_fill_survey, R.color.colorPrimaryDark))
                .cancelable(false)
                .positiveText(R.string.Ok)
                .onPositive { dialog, which -> }
                .build()

    }


    // Returns the count read from the intent in onCreate. It is null only if called before
    // onCreate has read the extras.
    fun GetQuestionsCount(): Int?
    {
        return numberOfQuestions
    }

    //-------------------------------------------------------------------------------------------
    // Send the questions to the pager
    //-------------------------------------------------------------------------------------------
    private fun getFragments(questionCount: Int, mySurveyQuestionsList: List<Questions_Model>):List<Fragment>
    {

        // Fragments are added in question order, so pager position p holds question p + 1.
        val questionFragmentsList = ArrayList<Fragment>()
        var questionID: String? = ""
        var questionType: Int? = null
        var questionTypeName: String? = null


        // A count of 0, for example from a missing extra, gives an empty pager with adapter count
        // 0.
        if (questionCount <= 0)
        {
            return questionFragmentsList
        }


        // The loop variable runs from 1 to the count. Each fragment
        // receives its 1-based question number.
        for (i in 1..questionCount)
        {
            //---------------------------------------
            // Get the question information
            //---------------------------------------
            questionID = mySurveyQuestionsList[i-1].id

            // The list must hold at least questionCount entries. Indexing past its end throws.
            questionType = mySurveyQuestionsList[i-1].type
            questionTypeName = mySurveyQuestionsList[i-1].type_name


            // Send the fragment to the list
            when (questionType) {
                // Each fragment gets its 1-based question number, the interview and project IDs,
                // and the question document ID, which it needs to store its own answers under this
                // interview.
                QUESTION_TYPE_SINGLE_CHOICE -> questionFragmentsList.add(fragment_question_single_choice.newInstance(i, InterviewID!!, ProjectID!!, questionID!!))
                QUESTION_TYPE_MULTI_CHOICE -> questionFragmentsList.add(fragment_question_multi_choice.newInstance(i, InterviewID!!, ProjectID!!, questionID!!))
                QUESTION_TYPE_OPEN_ENDED -> questionFragmentsList.add(fragment_question_open_ended.newInstance(i, InterviewID!!, ProjectID!!, questionID!!))
                QUESTION_TYPE_IMAGE -> questionFragmentsList.add(fragment_question_image.newInstance(i, InterviewID!!, ProjectID!!, questionID!!))
                QUESTION_TYPE_VIDEO -> questionFragmentsList.add(fragment_question_video.newInstance(i, InterviewID!!, ProjectID!!, questionID!!))
                QUESTION_TYPE_NUMERIC -> questionFragmentsList.add(fragment_question_numeric.newInstance(i, InterviewID!!, ProjectID!!, questionID!!))
                else -> {
                    // A type that matches none of the known constants, including null, is shown as
                    // a single-choice question. For example, a question whose type is null gets a
                    // single-choice fragment.
                    questionFragmentsList.add(fragment_question_single_choice.newInstance(i, InterviewID!!, ProjectID!!, questionID!!))
                }
            }

        }


        // The returned list is handed straight to Survey_Fill_Fragment_Adapter, whose getCount is
        // this list's size.
        return questionFragmentsList

    }

    // Turns the 1-based target into a 0-based pager position. A target of 7 selects position 6.
    // Without a target it moves one page on. ViewPager clamps positions past either end to the
    // first or last page. This move scrolls smoothly.
    fun GetNextFragment()
    {

        if (JumpToNextQuestionNumber != null)
        {
            val mViewPager = findViewById(R.id.viewPager_Fill_Survey) as ViewPager
            mViewPager.setCurrentItem(JumpToNextQuestionNumber!!-1, true)
        } else
        {
            val mViewPager = findViewById(R.id.viewPager_Fill_Survey) as ViewPager
            mViewPager.setCurrentItem(mViewPager.currentItem + 1, true)
        }



    }

    // Mirrors GetNextFragment for backward moves. Target 3 selects position 2. This move jumps
    // without a scroll animation.
    fun GetPreviousFragment()
    {

        if (JumpToPreviousQuestionNumber != null)
        {
            val mViewPager = findViewById(R.id.viewPager_Fill_Survey) as ViewPager
            mViewPager.setCurrentItem(JumpToPreviousQuestionNumber!!-1, false)
        } else
        {
            val mViewPager = findViewById(R.id.viewPager_Fill_Survey) as ViewPager
            mViewPager.setCurrentItem(mViewPager.currentItem - 1, false)
        }

    }


    // Takes a 0-based pager position directly, with no number conversion. The `!!` throws on null.
    private fun GoToFragment(pageIndex: Int?)
    {
        val mViewPager = findViewById(R.id.viewPager_Fill_Survey) as ViewPager
        mViewPager.setCurrentItem(pageIndex!!, false)
    }



    // Asks before leaving the survey. The dialog cannot be cancelled, so the user must choose. Yes
    // runs the normal back behaviour and closes the activity, and No leaves everything as it was.
    override fun onBackPressed() // When back button is pressed
    {

        MaterialDialog.Builder(this@activity_fill_survey)
                .title(R.string.AlertDialog_Exit_Title)
                .titleColor(ContextCompat.getColor(this@activity_fill_survey, R.color.colorWhite))
                .content(R.string.AlertDialog_Exit_Survey)
                .contentColor(ContextCompat.getColor(this@activity_fill_survey, R.color.colorWhite))
                .backgroundColor(ContextCompat.getColor(this@activity_fill_survey, R.color.colorPrimaryDark))
                .cancelable(false)
                .positiveText(R.string.Yes)
                .onPositive { materialDialog, dialogAction -> super@activity_fill_survey.onBackPressed() }
                .negativeText(R.string.No)
                .onNegative { materialDialog, dialogAction -> }
                .show()
    }


    // A fragment presets where the next tap goes. The target lasts until the next page selection
    // clears it. The `!!` throws if a fragment passes null.
    override fun SetJumpToNextQuestion(integer: Int?) { JumpToNextQuestionNumber = integer!! }

    // A null argument throws because of the `!!`.
    override fun SkipQuestion(b: Boolean?) { SkipNextQuestion = b!! }

    // Serves the prebuilt fragment list by position. getItem returns the same fragment instance
    // each time instead of creating a new one.
    private inner class Survey_Fill_Fragment_Adapter(fragmentManager: FragmentManager, private val QuestionsFragments: List<Fragment>) : SmartFragmentStatePagerAdapter_Surveys(fragmentManager)
    {

        override fun getCount(): Int { return QuestionsFragments.size }

        override fun getItem(position: Int): Fragment { return QuestionsFragments[position] }

        /**
         * No page titles are shown, so every title is null.
         */
        override fun getPageTitle(position: Int): CharSequence? { return null }

    }



    //-------------------------------------------------------------------------------------------
    // Check the "Entrance" rule for the next question
    //-------------------------------------------------------------------------------------------
    fun checkNextOrPreviousQuestionEntranceRule(nextOrPreviousQuestionNumber: Int, transitionDirection: Int)
    {

        // Entrance rules live at question_rules/by_projects/{ProjectID}/{RULE_ENTRANCE}/{question
        // number}. The candidate question's 1-based number is the collection name, so the
        // candidate is checked, not the question on screen.
        val refProjectQuestionRules = db.collection("question_rules").document("by_projects").collection(ProjectID!!).document(RULE_ENTRANCE.toString()).collection(nextOrPreviousQuestionNumber.toString())


        refProjectQuestionRules.get().addOnCompleteListener { task ->


            if (task.isSuccessful)
            {
                // A question with no entrance rules is always entered. For example, moving forward
                // from 3 with no rules on 4 sets JumpToNextQuestionNumber to 4, and
                // GetNextFragment selects position 3.
                if(task.result!!.isEmpty)
                {

                    if (transitionDirection == TRANSITION_NEXT)
                    {
                        JumpToNextQuestionNumber = nextOrPreviousQuestionNumber
                        GetNextFragment()
                    } else
                    {
                        JumpToPreviousQuestionNumber = nextOrPreviousQuestionNumber
                        GetPreviousFragment()
                    }

                } else if (task.result != null)
                {

                    // Every rule in this collection is checked. The question is entered as soon as
                    // one rule passes, not only when all of them do.
                    val theProjectRules = task.result?.toObjects(Questions_Rules_Model::class.java)!!


                    // Each rule runs its own answer query. The question is entered when any of its
                    // rules lets it in, decided once the last rule's answers are read.
                    var rulesLeft = theProjectRules.size
                    var shouldJumpToQuestion = false
                    for (Question_Rule in theProjectRules)
                    {
                        val ruleID = Question_Rule.id
                        val ruleTypeID = Question_Rule.ruleTypeID
                        val current_questionID = Question_Rule.current_questionID
                        // The rule checks the stored answers of this earlier question, not the
                        // candidate question itself.
                        val previous_questionID = Question_Rule.previous_questionID
                        val ruleConditionID = Question_Rule.ruleConditionID
                        val answerID = Question_Rule.answerID
                        val datecreated = Question_Rule.datecreated
                        val createdby = Question_Rule.createdby


                        //-------------------------------------------------------------------------------------------
                        // Check question entrance rules to see if this question should be jumped to or not
                        //-------------------------------------------------------------------------------------------

                        val refQuestion = db.collection("interview_answers").document("by_user").collection(GetUserID()!!).document(ProjectID!!).collection(InterviewID!!)
                        // Reads
                        // interview_answers/by_user/{uid}/{ProjectID}/{InterviewID}/{previous_questionID}/answers.
                        // Firestore delivers these callbacks on the main thread, so rulesLeft and
                        // shouldJumpToQuestion are changed one callback at a time.
                        refQuestion.document(previous_questionID.toString()).collection("answers").get().addOnCompleteListener { task ->


                            if (task.isSuccessful)
                            {

                                if (task.result != null)
                                {

                                    val myQuestionAnswers = task.result!!.toObjects(Interview_Answers_Model::class.java)


                                    for (myAnswer in myQuestionAnswers)
                                    {
                                        val theAnswer = myAnswer.answer


                                        // Answers are stored as strings and compared as integers
                                        // with answerID. A stored answer that is not a decimal
                                        // integer makes parseInt throw.
                                        val theAnswerInt = Integer.parseInt(theAnswer!!)



                                        // With several stored answers (multi-choice), the flag
                                        // turns on if any answer matches. For example, answers {2,
                                        // 3} with answerID 2 pass EQUALTO, and also pass
                                        // NOTEQUALTO because 3 differs. With no stored answers,
                                        // this rule does not turn the flag on.
                                        if (ruleConditionID != null && ruleConditionID == RULE_CONDITION_EQUALTO)
                                        {

                                            if (answerID != null && answerID == theAnswerInt)
                                            {
                                                shouldJumpToQuestion = true
                                            }

                                        } else if (ruleConditionID != null && ruleConditionID == RULE_CONDITION_NOTEQUALTO)
                                        {

                                            // A rule with a null answerID passes NOTEQUALTO for
                                            // any stored answer.
                                            if (answerID == null || answerID != theAnswerInt)
                                            {
                                                shouldJumpToQuestion = true
                                            }

                                        }

                                    }


                                    // With three rules, the first two callbacks return early, and
                                    // the third one decides for all of them using the shared flag.
                                    rulesLeft--
                                    if (rulesLeft > 0) return@addOnCompleteListener

                                    // The candidate is entered, so it becomes the jump target and
                                    // the pager moves to it.
                                    if (shouldJumpToQuestion) // Question jump required, so jump to question
                                    {
                                        if (transitionDirection == TRANSITION_NEXT)
                                        {
                                            JumpToNextQuestionNumber = nextOrPreviousQuestionNumber
                                            GetNextFragment()
                                        } else
                                        {
                                            JumpToPreviousQuestionNumber = nextOrPreviousQuestionNumber
                                            GetPreviousFragment()
                                        }
                                    } else
                                    // No question jump required for this question, so try to get next or previous question
                                    {
                                        if (transitionDirection == TRANSITION_NEXT)
                                        {
                                            // The candidate is refused, so the search moves one
                                            // question further in the same direction. For example,
                                            // refusing 4 checks 5, and each step runs new rule and
                                            // answer queries.
                                            var question_nextorPrevious = nextOrPreviousQuestionNumber
                                            question_nextorPrevious++

                                            checkNextOrPreviousQuestionEntranceRule(question_nextorPrevious, TRANSITION_NEXT)
                                        } else // Go backwards
                                        {

                                            // Going backward, refusing 4 checks 3 next, and so on
                                            // until a question is let in.
                                            var question_nextorPrevious = nextOrPreviousQuestionNumber
                                            question_nextorPrevious--

                                            checkNextOrPreviousQuestionEntranceRule(question_nextorPrevious, TRANSITION_PREVIOUS)
                                        }
                                    }


                                }

                            } else getString(R.string.AlertDialog_Generic_Error_Content).showtoast(this)

                        }


                    }

                }

            } else getString(R.string.AlertDialog_Generic_Error_Content).showtoast(this)


        }


    }

    //-------------------------------------------------------------------------------------------
    // Check the "Validation" rule for the current question - Must always be checked before transitioning to any other question
    //-------------------------------------------------------------------------------------------
    fun checkValidationRule(currentQuestionNumber: Int, nextOrPreviousQuestionNumber: Int, transitionDirection: Int)
    {

        // Validation rules live under RULE_VALIDATION and are keyed by the question being left,
        // not the destination, so they decide whether the user may leave the current question.
        val refProjectQuestionRules = db.collection("question_rules").document("by_projects").collection(ProjectID!!).document(RULE_VALIDATION.toString()).collection(currentQuestionNumber.toString())


        refProjectQuestionRules.get().addOnCompleteListener { task ->


            if (task.isSuccessful)
            {
                // With no validation rules the user may always leave, so the entrance check runs
                // right away.
                if(task.result!!.isEmpty)
                {

                    // A diagnostic log only. It does not affect the flow.
                    Log.i("#2312", "refProjectQuestionRules: empty}")

                    checkNextOrPreviousQuestionEntranceRule(nextOrPreviousQuestionNumber, transitionDirection)

                } else if (task.result != null)
                {


                    // Each rule names in current_questionID the question whose stored answers it
                    // inspects.
                    val theProjectRules = task.result?.toObjects(Questions_Rules_Model::class.java)!!


                    // The entrance check runs once, after every validation rule has been checked and
                    // none has failed.
                    var rulesLeft = theProjectRules.size
                    // Shared by all the rule callbacks below. Once any rule sets it, the last
                    // callback will not start the entrance check.
                    var ruleFailed = false
                    for (Question_Rule in theProjectRules)
                    {
                        val ruleID = Question_Rule.id
                        val ruleTypeID = Question_Rule.ruleTypeID
                        val current_questionID = Question_Rule.current_questionID
                        val previous_questionID = Question_Rule.previous_questionID
                        val ruleConditionID = Question_Rule.ruleConditionID
                        val answerID = Question_Rule.answerID
                        val datecreated = Question_Rule.datecreated
                        val createdby = Question_Rule.createdby


                        Log.i("#2312", "theProjectRules: "+Question_Rule.toString())


                        val refQuestion = db.collection("interview_answers").document("by_user").collection(GetUserID()!!).document(ProjectID!!).collection(InterviewID!!)
                        // Reads the stored answers under
                        // interview_answers/by_user/{uid}/{ProjectID}/{InterviewID}/{current_questionID}/answers.
                        refQuestion.document(current_questionID.toString()).collection("answers").get().addOnCompleteListener { task ->


                            if (task.isSuccessful)
                            {

                                // Only whether any answer exists matters here. The answer values
                                // themselves are not compared.
                                val myQuestionAnswers = task.result!!

                                // If nothing is answered and the rule is ISREQUIRED, the pager
                                // stays put and the notification dialog is shown. Any other
                                // condition, or any stored answer, lets the transition go ahead.
                                if(myQuestionAnswers.isEmpty)
                                {
                                    Log.i("#2312", "interview_answers: empty")

                                    // The dialog is shown and nothing moves the pager, so the user
                                    // stays on the current question until it is answered.
                                    if (ruleConditionID != null && ruleConditionID == RULE_CONDITION_ISREQUIRED)
                                    {
                                        pDialog_Notification!!.show()
                                        ruleFailed = true
                                    }
                                }

                                // For example, with two rules where the first is ISREQUIRED and
                                // has no answers, ruleFailed becomes true. The second callback
                                // brings rulesLeft to 0 but does not start the entrance check.
                                rulesLeft--
                                if (rulesLeft == 0 && !ruleFailed)
                                {
                                    checkNextOrPreviousQuestionEntranceRule(nextOrPreviousQuestionNumber, transitionDirection)
                                }

                            } else getString(R.string.AlertDialog_Generic_Error_Content).showtoast(this)

                        }

                    }

                }

            } else getString(R.string.AlertDialog_Generic_Error_Content).showtoast(this)


        }


    }
}
