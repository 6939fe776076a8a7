/*
 * Drives activity_fill_survey under Robolectric against survey questions, options and rules that
 * each test writes into Firestore under its own project id. A test signs in, seeds a survey, and
 * opens the screen for a new interview with the intent extras the screen reads. It then steps
 * through the pages with Next and Previous clicks and answer-list taps, calling settle after each
 * action and before asserting. The last page is recognised by its state rather than by the counter
 * text. The tests cover upload, the exit dialog, the required and entrance rules, question jumps,
 * and a failing upload.
 */
package activities

import activities.SurveyStore.doc
import activities.SurveyStore.settle
import agency.redefine.mtracker.R
import android.content.Intent
import android.view.View
import android.widget.*
import com.afollestad.materialdialogs.*
import com.google.firebase.firestore.*
import helpers.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FillSurveyTest {
    /**
     * A survey written as the project download writes it: 1 single choice (options 1 Yes, 2 No), required;
     * 2 open-ended, entered only when answer 1 meets [condition] against option 1; 3 numeric.
     */
    private fun survey(p: String, q: Int, condition: Int) {
        // Questions get consecutive ids q, q+1 and q+2 and order numbers 1 to 3; with q = 201 they
        // are 201 single choice, 202 open-ended and 203 numeric.
        for ((n, type) in listOf(QUESTION_TYPE_SINGLE_CHOICE, QUESTION_TYPE_OPEN_ENDED, QUESTION_TYPE_NUMERIC).withIndex())
            doc("questions/by_projects/$p/${q + n}").set(Questions_Model("${q + n}", type, "t", "Question ${n + 1}", "", n + 1, p), SetOptions.merge())
        for ((id, name) in listOf("1" to "Yes", "2" to "No"))
            // Both options belong to question q. The tests tap list position 0 to meet an EQUALTO
            // rule on option 1 and position 1 to fail it.
            doc("question_options/by_question/$q/$id").set(Question_Option_Model(id, name, "$q", 1), SetOptions.merge())
        // The rule path is rule type, then the question's order number, then the rule id. The
        // required rule sits under order 1, and the entrance rule for question q+1 sits under
        // order 2.
        doc("question_rules/by_projects/$p/$RULE_VALIDATION/1/1")
                .set(Questions_Rules_Model("1", RULE_VALIDATION, q, 1, 0, 0, RULE_CONDITION_ISREQUIRED, 0), SetOptions.merge())
        doc("question_rules/by_projects/$p/$RULE_ENTRANCE/2/2")
                .set(Questions_Rules_Model("2", RULE_ENTRANCE, q + 1, 2, q, 1, condition, 1), SetOptions.merge())
    }

    /** Starts the survey screen for a new interview as SurveyInterviewsBinder's start button does. */
    private fun open(p: String, uid: String, interview: String): activity_fill_survey {
        // The interview is written both by project and by user. The upload test expects both
        // copies to become pending, and the last test deletes one copy to make the upload fail.
        val model = Survey_Interview_Model(interview, 1, p, "2019-05-01 10:00:00", "2019-05-01 10:00:00", INTERVIEW_NOT_UPLOADED)
        doc("survey_interviews/by_projects/$p/$interview").set(model)
        doc("survey_interviews/by_user/$uid/$p/all/$interview").set(model)
        val intent = Intent(RuntimeEnvironment.getApplication(), activity_fill_survey::class.java).putExtra("ProjectID", p)
                .putExtra("ProjectName", "Survey $p").putExtra("InterviewID", interview).putExtra("numberOfQuestions", 3)
                .putExtra("ProjectVersion", "<small> Version:<b> 1 </b>")
        // setup() runs the activity through create, start, postCreate, resume and visible before
        // settle is applied.
        return Robolectric.buildActivity(activity_fill_survey::class.java, intent).setup().get().also { settle(it) }
    }

    private val next = R.id.imageView_Survey_Control_Next
    private val previous = R.id.imageView_Survey_Control_Previous
    /**
     * press and answer both call settle after acting, so the next assertion comes after the step.
     */
    private fun press(a: activity_fill_survey, id: Int) = a.findViewById<View>(id)!!.performClick().also { settle(a) }

    private fun answer(a: activity_fill_survey, option: Int) {
        // Taps a row of the answer list on registered page 0, the single-choice question; only
        // question 1 is answered this way.
        a.adapterPager!!.getRegisteredFragment(0).view!!.findViewById<ListView>(R.id.listView_Answers)!!.performItemClick(null, option, 0)
        settle(a)
    }

    private fun counter(a: activity_fill_survey) = a.findViewById<TextView>(R.id.textView_QuestionsCounter)!!.text.toString()
    private fun shown(a: activity_fill_survey, id: Int) = a.findViewById<View>(id)!!.visibility == View.VISIBLE
    /**
     * The last page is question 3, with the upload button visible and both Next and the counter
     * hidden.
     */
    private fun onLastPage(a: activity_fill_survey) = a.CurrentQuestionNumber == 3 && shown(a, R.id.imageView_Upload_Survey_Results) &&
            !shown(a, next) && !shown(a, R.id.textView_QuestionsCounter)

    @Test
    fun surveyIsFilledPageByPageAndQueuedForUpload() {
        val uid = Host.signIn("+15550011001")
        survey("p20", 201, RULE_CONDITION_EQUALTO)
        val a = open("p20", uid, "iv20")
        assertEquals("1 of 3", counter(a))
        assertFalse(shown(a, previous))
        // Position 0 meets the EQUALTO entrance rule, so Next enters question 2 instead of
        // skipping it.
        answer(a, 0)
        press(a, next)
        assertEquals("2 of 3", counter(a))
        assertTrue(shown(a, previous))
        // Question 2 has no validation rule seeded, so Next leaves it unanswered and reaches the
        // numeric last page.
        press(a, next)
        assertTrue(onLastPage(a))

        // Upload must queue exactly one interview_answers_upload document for iv20, mark both
        // interview copies pending, and finish the screen.
        press(a, R.id.imageView_Upload_Survey_Results)
        val queued = SurveyStore.list(FirebaseFirestore.getInstance().collection("interview_answers_upload")
                .whereEqualTo("interview", "iv20"), Question_Completed_Interview_Model::class.java).single()
        assertEquals("p20" to uid, queued.project to queued.createdby)
        for (path in listOf("survey_interviews/by_projects/p20/iv20", "survey_interviews/by_user/$uid/p20/all/iv20"))
            assertEquals(INTERVIEW_PENDING_UPLOAD, SurveyStore.read(path, Survey_Interview_Model::class.java)!!.uploaded)
        assertTrue(a.isFinishing)

        // A second interview checks that Back only opens the Exit dialog, and that its positive
        // button is what finishes the screen.
        val b = open("p20", uid, "iv20b")
        b.onBackPressed()
        val exit = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Exit", exit.titleView.text.toString())
        assertFalse(b.isFinishing)
        exit.getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(b.isFinishing)
    }

    @Test
    fun requiredAnswerAndEntranceRulesDecideThePage() {
        val uid = Host.signIn("+15550011002")
        survey("p21", 211, RULE_CONDITION_EQUALTO)
        val a = open("p21", uid, "iv21")
        // With question 1 unanswered, the required rule blocks Next: the "Answer required" dialog
        // shows and the counter stays at 1 of 3.
        press(a, next)
        val required = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(required.isShowing)
        assertEquals("Answer required", required.titleView.text.toString())
        assertEquals("1 of 3", counter(a))
        required.dismiss()
        // Position 1 fails EQUALTO, so question 2 is skipped and Next lands on question 3.
        // Previous from there returns to question 1, not to the skipped page.
        answer(a, 1)
        press(a, next)
        assertTrue(onLastPage(a))
        press(a, previous)
        assertEquals("1 of 3", counter(a))

        // With NOTEQUALTO the outcome flips: position 0 skips question 2, and position 1 enters
        // it.
        survey("p22", 221, RULE_CONDITION_NOTEQUALTO)
        val b = open("p22", uid, "iv22")
        answer(b, 0)
        press(b, next)
        assertTrue(onLastPage(b))
        press(b, previous)
        answer(b, 1)
        press(b, next)
        assertEquals("2 of 3", counter(b))

        // A jump that a question page asked for is where Next goes.
        val c = open("p22", uid, "iv22c")
        answer(c, 1)
        // Under NOTEQUALTO this answer would normally enter question 2; the jump to 3 wins.
        c.SetJumpToNextQuestion(3)
        press(c, next)
        assertTrue(onLastPage(c))
    }

    @Test
    fun allRulesOfAQuestionDecideTogether() {
        val uid = Host.signIn("+15550011003")
        // A required rule keeps the page although another validation rule of the question passes.
        survey("p23", 231, RULE_CONDITION_EQUALTO)
        doc("question_rules/by_projects/p23/$RULE_VALIDATION/1/3")
                .set(Questions_Rules_Model("3", RULE_VALIDATION, 231, 1, 0, 0, RULE_CONDITION_EQUALTO, 0), SetOptions.merge())
        val a = open("p23", uid, "iv23")
        press(a, next)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("1 of 3", counter(a))

        // Question 2 is entered when one of its two entrance rules lets it in.
        survey("p24", 241, RULE_CONDITION_EQUALTO)
        doc("question_rules/by_projects/p24/$RULE_ENTRANCE/2/3")
                .set(Questions_Rules_Model("3", RULE_ENTRANCE, 242, 2, 241, 1, RULE_CONDITION_EQUALTO, 2), SetOptions.merge())
        val b = open("p24", uid, "iv24")
        answer(b, 0)
        press(b, next)
        assertEquals("2 of 3", counter(b))
    }

    @Test
    fun uploadStaysOpenWhenAnInterviewCopyCannotBeMarked() {
        val uid = Host.signIn("+15550011004")
        survey("p25", 251, RULE_CONDITION_EQUALTO)
        // Each pass deletes a different interview copy, first the project one and then the user
        // one, so marking that copy during upload cannot succeed.
        for (copy in listOf("by_projects/p25/iv25a", "by_user/$uid/p25/all/iv25b")) {
            // The interview id is the last path segment, iv25a or iv25b.
            val a = open("p25", uid, copy.substringAfterLast('/'))
            doc("survey_interviews/$copy").delete()
            // Position 1 skips question 2, so a single Next reaches the upload page.
            answer(a, 1)
            press(a, next)
            press(a, R.id.imageView_Upload_Survey_Results)
            // The screen must neither finish nor show a dialog; the copy path is the assertion
            // message.
            assertFalse(copy, a.isFinishing || ShadowDialog.getLatestDialog().isShowing)
            assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast())
        }
    }
}
