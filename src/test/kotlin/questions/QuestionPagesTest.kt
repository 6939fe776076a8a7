/*
 * Robolectric tests for activity_fill_survey, which shows one question per ViewPager page and
 * stores the answers in Firestore. Each test signs in through Host, seeds question, option and
 * answer documents with SurveyStore.doc, opens the activity and then drives its pages with the
 * Next control or the pager. It reads the stored answers back with SurveyStore.read. Answer paths
 * include the uid that Host.signIn returns, so signing in has to come before any answer is read.
 * Photo and video capture are faked by giving the package manager a camera activity for the
 * capture intents and feeding results back through the activity's shadow.
 */
package questions

import activities.SurveyStore.doc
import activities.SurveyStore.read
import activities.SurveyStore.settle
import activities.activity_fill_survey
import agency.redefine.mtracker.R
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.*
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.*
import com.google.firebase.firestore.*
import helpers.*
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class QuestionPagesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The extras give the project, the interview (always iv30, which every answer path below also
     * uses) and the question count. setup() takes the activity through create, start and resume,
     * and the controller is returned so that a test can recreate the activity.
     */
    private fun start(p: String = "p30", n: Int = 6) = Robolectric.buildActivity(activity_fill_survey::class.java, Intent(app, activity_fill_survey::class.java)
            .putExtra("ProjectID", p).putExtra("InterviewID", "iv30").putExtra("numberOfQuestions", n)).setup()

    /**
     * Returns the activity itself after settle, for tests that never need the controller.
     */
    private fun open(p: String = "p30", n: Int = 6) = start(p, n).get().also { settle(it) }

    /** Survey p30: single choice (options 1, 2), multi choice (3, 4, 5), open-ended, numeric, photo, video. */
    private fun survey() {
        // The question ids run from 301 to 306 and are stored with n + 1, from 1 to 6; the tests
        // treat page k as question 300 + k, so the order of this list fixes which type each page
        // gets. With merge, calling survey() again over existing documents keeps fields it does
        // not set.
        for ((n, type) in listOf(2, 1, 3, 9, 4, 7).withIndex())
            doc("questions/by_projects/p30/${301 + n}").set(Questions_Model("${301 + n}", type, "t", "Question", "", n + 1, "p30"), SetOptions.merge())
        // The test below expects row 0 of page 2 to be option 3 and row 2 to be option 5.
        for ((q, id) in listOf(301 to 1, 301 to 2, 302 to 3, 302 to 4, 302 to 5))
            doc("question_options/by_question/$q/$id").set(Question_Option_Model("$id", "Option $id", "$q", 1), SetOptions.merge())
        // With these permissions granted, a capture button goes past the permission step and
        // starts the camera intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Until this runs, no activity resolves either capture action.
     * photoNotTakenLeavesNoRowAndNoAnswer relies on that for its first click.
     */
    private fun cameraApps() {
        for (action in listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE))
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action),
                    ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
    }

    /** Goes to page n with Next and returns its view. */
    private fun page(a: activity_fill_survey, n: Int): View {
        // Clicks Next once for each page between CurrentQuestionNumber and n, so it only moves
        // forward; when n is not past the current page, repeat runs zero times. The fragment is
        // then taken from the adapter's registered list at index n - 1, which must already hold
        // page n.
        repeat(n - a.CurrentQuestionNumber) { a.findViewById<View>(R.id.imageView_Survey_Control_Next)!!.performClick().also { settle(a) } }
        return a.adapterPager!!.getRegisteredFragment(n - 1).view!!
    }

    /** FAB -> Dexter (permissions granted) -> the camera app, which returns [result]. */
    private fun capture(a: activity_fill_survey, fab: View, result: Intent) {
        fab.performClick()
        // nextStartedActivity takes the camera intent the FAB started off the shadow's queue, and
        // the given data comes back with it as RESULT_OK.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_OK, result)
        settle(a)
    }

    /**
     * One-answer questions store their answer under their own id. Multi-choice questions store one
     * document per option id. read gives null when a document is absent, as the assertNull checks
     * rely on.
     */
    private fun answer(uid: String, q: Int, id: Int = q, p: String = "p30") = read("interview_answers/by_user/$uid/$p/iv30/$q/answers/$id", Interview_Answers_Model::class.java)

    /**
     * Counts the rows of the external images table, so a test can see whether a capture attempt
     * left a MediaStore row behind.
     */
    private fun photoRows() = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count }

    @Test
    fun eachQuestionTypeSavesItsAnswerAndShowsItAgain() {
        val uid = Host.signIn("+15550012001")
        survey()
        cameraApps()
        // A real file under filesDir gives the video result a file: URI. The test expects that URI
        // back unchanged as the answer's local_file_url and in the pending upload.
        val video = Uri.fromFile(File(app.filesDir, "street.mp4").apply { writeText("mp4") }).toString()

        val a = open()
        val single = page(a, 1).findViewById<ListView>(R.id.listView_Answers)!!
        // Clicks row 1, the second option (id 2), which is the answer 301 must hold.
        single.performItemClick(single.getChildAt(1), 1, 0)
        val multi = page(a, 2).findViewById<ListView>(R.id.listView_Answers)!!
        // Row 0 is clicked twice and row 2 once, so option 3 is turned on and then off, and only
        // option 5 stays. Answer 3 of question 302 must therefore be gone, and answer 5 must hold
        // 5.
        for (i in listOf(0, 2, 0)) multi.performItemClick(multi.getChildAt(i), i, 0).also { settle(a) }
        page(a, 3).findViewById<EditText>(R.id.editText_AnswerText)!!.setText("Cheaper data")
        page(a, 4).findViewById<EditText>(R.id.editText_AnswerNumeric)!!.setText("5")
        // The photo result carries no data, so the stored URI has to come from the output the
        // activity chose; the assertions expect a file: URI ending in .jpg.
        capture(a, page(a, 5).findViewById(R.id.fab_CaptureQuestionImage)!!, Intent())
        capture(a, page(a, 6).findViewById(R.id.fab_QuestionCaptureVideo)!!, Intent().setData(Uri.parse(video)))

        assertEquals("2", answer(uid, 301)!!.answer)
        assertNull(answer(uid, 302, 3))
        assertEquals("5", answer(uid, 302, 5)!!.answer)
        assertEquals("Cheaper data", answer(uid, 303)!!.answer)
        assertEquals("5", answer(uid, 304)!!.answer)
        val photo = answer(uid, 305)!!.local_file_url!!
        assertTrue(photo, photo.startsWith("file:/") && photo.endsWith(".jpg"))
        assertEquals(video, answer(uid, 306)!!.local_file_url)
        // Each captured file must also be queued as a pending upload keyed iv30_ plus the question
        // id. The date and creator are nulled so that only the other fields are compared.
        for ((q, file) in listOf(305 to photo, 306 to video))
            assertEquals(File_Pending_Upload_Model("$q", PROJECT_TYPE_SURVEY, file, "iv30", "p30", STATUS_ACTIVE),
                    read("files_pending_upload/by_user/$uid/iv30_$q", File_Pending_Upload_Model::class.java)!!.copy(datecreated = null, createdby = null))

        // A second activity over the same interview must load each saved answer back into its
        // page's widget.
        val b = open()
        assertEquals(1, page(b, 1).findViewById<ListView>(R.id.listView_Answers)!!.checkedItemPosition)
        val checked = page(b, 2).findViewById<ListView>(R.id.listView_Answers)!!.checkedItemPositions
        // Row 0 must be off and row 2 on, matching the click sequence above.
        assertTrue(!checked[0] && checked[2])
        assertEquals("Cheaper data", page(b, 3).findViewById<EditText>(R.id.editText_AnswerText)!!.text.toString())
        assertEquals("5", page(b, 4).findViewById<EditText>(R.id.editText_AnswerNumeric)!!.text.toString())
        assertEquals(video, shadowOf(page(b, 6).findViewById<VideoView>(R.id.videoView_QuestionAnswerVideo)!!).videoURIString)
    }

    @Test
    fun firstPageShowsItsSavedAnswerAsSavedAndClearingDeletesIt() {
        val uid = Host.signIn("+15550012002")
        val video = Uri.fromFile(File(app.filesDir, "clip.mp4").apply { writeText("mp4") }).toString()
        // Three one-question projects, each with an answer of 7 (and the same file URI) already
        // stored for question 1: the numeric field, the text field and, for p33, the video view.
        for ((p, type) in listOf("p31" to 9, "p32" to 3, "p33" to 7)) {
            doc("questions/by_projects/$p/1").set(Questions_Model("1", type, "t", "Question", "", 1, p))
            doc("interview_answers/by_user/$uid/$p/iv30/1/answers/1")
                    .set(Interview_Answers_Model("1", p, "iv30", "7", "1", video, STATUS_ACTIVE, "2019-05-01 10:00:00", uid))
        }
        // For the two text fields, opening must show 7 without rewriting the answer, since its
        // creation time must stay the seeded one. Emptying the field must then delete the answer
        // document.
        for ((p, field) in listOf("p31" to R.id.editText_AnswerNumeric, "p32" to R.id.editText_AnswerText)) {
            val a = open(p, 1)
            val text = page(a, 1).findViewById<EditText>(field)!!
            assertEquals("7", text.text.toString())
            assertEquals("2019-05-01 10:00:00", answer(uid, 1, p = p)!!.datecreated)
            text.setText("")
            settle(a)
            assertNull(answer(uid, 1, p = p))
        }
        assertEquals(video, shadowOf(page(open("p33", 1), 1).findViewById<VideoView>(R.id.videoView_QuestionAnswerVideo)!!).videoURIString)
    }

    @Test
    fun pagesMadeAgainFromTheirStateKeepTheirAnswers() {
        val uid = Host.signIn("+15550012006")
        survey()
        // Questions 303 and 304 start with stored answers of 7.
        for (q in listOf(303, 304))
            doc("interview_answers/by_user/$uid/p30/iv30/$q/answers/$q").set(Interview_Answers_Model("$q", "p30", "iv30", "7", "$q", null, STATUS_ACTIVE, "2019-05-01 10:00:00", uid))
        val a = open()
        val pager = a.findViewById<ViewPager>(R.id.viewPager_Fill_Survey)!!
        // Indices 3, 5 and 2 are pages 4, 6 and 3. Pages 3 and 4 are dropped on the way to page 6
        // and made again on the way back. Their answers must keep the seeded creation time, so the
        // rebuilt pages did not write them again, and page 4 must still show 7.
        for (i in listOf(3, 5, 2)) pager.setCurrentItem(i, false).also { settle(a) }
        for (q in listOf(303, 304)) assertEquals("2019-05-01 10:00:00", answer(uid, q)!!.datecreated)
        assertEquals("7", page(a, 4).findViewById<EditText>(R.id.editText_AnswerNumeric)!!.text.toString())
    }

    @Test
    fun pagesLeftBeforeTheirQueriesAnswer() {
        Host.signIn("+15550012003")
        survey()
        val a = open()
        val pager = a.findViewById<ViewPager>(R.id.viewPager_Fill_Survey)!!
        // Each move starts the loads of the pages it shows or creates and destroys the pages two or more away.
        for (i in listOf(2, 3, 4, 5, 0, 5)) pager.setCurrentItem(i, false)
        settle(a)
        // Loads still pending for destroyed pages must not crash the activity or move the pager,
        // which stays on the last index asked for.
        assertEquals(5, pager.currentItem)
    }

    @Test
    fun photoNotTakenLeavesNoRowAndNoAnswer() {
        val uid = Host.signIn("+15550012004")
        survey()
        val a = open()
        val fab = page(a, 5).findViewById<View>(R.id.fab_CaptureQuestionImage)!!
        // This click comes before cameraApps, so no camera activity resolves, and the MediaStore
        // row count must not change.
        val rows = photoRows()
        fab.performClick()
        assertEquals(rows, photoRows())
        cameraApps()
        // Now a camera resolves. A cancelled result must leave the row count as it was before.
        fab.performClick()
        val shot = shadowOf(a).nextStartedActivity
        shadowOf(a).receiveResult(shot, Activity.RESULT_CANCELED, Intent())
        assertEquals(rows, photoRows())
        fab.performClick()
        val lost = shadowOf(a).nextStartedActivity
        // Deleting the output URI before returning OK gives a camera that wrote nothing. No answer
        // may then be saved for 305.
        app.contentResolver.delete(lost.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, null, null)
        shadowOf(a).receiveResult(lost, Activity.RESULT_OK, Intent())
        settle(a)
        assertNull(answer(uid, 305))
    }

    @Test
    fun photoTakenWhileTheScreenIsMadeAnewIsSaved() {
        val uid = Host.signIn("+15550012005")
        survey()
        cameraApps()
        val c = start()
        // The capture is started on the first instance, and peek leaves its intent in the queue so
        // its request code can be reused.
        page(c.get().also { settle(it) }, 5).findViewById<View>(R.id.fab_CaptureQuestionImage)!!.performClick()
        val shot = shadowOf(c.get()).peekNextStartedActivityForResult()
        // recreate() destroys the activity and builds it again. The result is delivered to the new
        // instance with the old request code, so whatever is needed to finish the capture must
        // outlive the first instance.
        c.recreate()
        settle(c.get())
        shadowOf(c.get()).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, Intent())
        settle(c.get())
        assertTrue(answer(uid, 305)!!.local_file_url!!.endsWith(".jpg"))
    }

    @Test
    fun instructionPageReadsItsQuestionsRules() {
        doc("question_rules/by_projects/p34/q1/rules/r1").set(Questions_Rules_Model("r1", RULE_ENTRANCE))
        // With a question count of 0, the instruction fragment is added by hand for question q1 of
        // p34.
        val a = open("p34", 0)
        a.supportFragmentManager.beginTransaction().add(fragment_question_instruction.newInstance(1, "iv30", "p34", "q1"), null).commitNow()
        Host.idle()
        // Passes when any line logged under tag #2312 begins with the data class text of rule r1.
        assertTrue(ShadowLog.getLogsForTag("#2312").any { it.msg.startsWith("Questions_Rules_Model(id=r1,") })
    }
}
