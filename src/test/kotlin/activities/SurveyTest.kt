/*
 * Drives the interview list and the survey pager under Robolectric against the Firestore
 * replacement. SurveyStore reaches documents by slash path. Its read and list start a get and keep
 * idling the main thread through Host.waitFor until the task completes, then convert the result.
 * SurveyTest opens the list screen with the extras it reads and uses the screen's rows to create,
 * start and delete interviews, checking the by_projects and by_user copies. Other tests bind a row
 * or drive the pager adapter directly, without a list screen.
 */
package activities

import adapters.SmartFragmentStatePagerAdapter_Surveys
import adapters.SurveyInterviewsBinder
import agency.redefine.mtracker.R
import android.content.Intent
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.webkit.WebView
import android.widget.*
import com.afollestad.materialdialogs.*
import com.google.firebase.firestore.*
import helpers.*
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Reading and writing the Firestore replacement by path, for the survey and service tests. */
object SurveyStore {
    private val db = FirebaseFirestore.getInstance()

    /**
     * Segments alternate collection and document, so the path needs an even count of at least two,
     * or p[1] or p[i + 1] is out of range; for example "survey_interviews/by_user/u/p10/all/x" has
     * six segments and resolves to three collection/document pairs.
     */
    fun doc(path: String): DocumentReference {
        val p = path.split('/')
        var d = db.collection(p[0]).document(p[1])
        for (i in 2 until p.size step 2) d = d.collection(p[i]).document(p[i + 1])
        return d
    }

    fun <T> read(path: String, type: Class<T>): T? {
        val t = doc(path).get()
        // result is read only after completion; waitFor fails the test if the task is still open
        // after 10 s.
        Host.waitFor(path) { t.isComplete }
        // toObject yields null for a document that does not exist, which is what the deletion
        // checks rely on.
        return t.result!!.toObject(type)
    }

    fun <T> list(q: Query, type: Class<T>): List<T> {
        val t = q.get()
        Host.waitFor("query") { t.isComplete }
        return t.result!!.toObjects(type)
    }

    /** Runs the queued work and lets the survey pager finish its page animation (as drawing frames does on a phone). */
    fun settle(a: activity_fill_survey) {
        Host.idle()
        // Advancing the clock by two seconds lets any delayed work run; the computeScroll calls
        // stand in for the frames that would otherwise step the pager's scroller.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        repeat(2) { a.findViewById<ViewPager>(R.id.viewPager_Fill_Survey)!!.computeScroll() }
    }
}

@RunWith(RobolectricTestRunner::class)
class SurveyTest {
    /**
     * The controller is kept so a test can pause, stop and destroy the screen later.
     */
    private var screen: org.robolectric.android.controller.ActivityController<activity_survey_details>? = null

    /** Opens the interview list as ProjectsBinder does; returns its laid-out rows after each action. */
    private fun open(project: String): Pair<activity_survey_details, () -> List<View>> {
        // The cast to Int? makes Kotlin choose the Serializable overload of putExtra, so the
        // version is stored as a boxed Integer; the details text later shows it as "Version:<b>
        // 3".
        val intent = Intent(RuntimeEnvironment.getApplication(), activity_survey_details::class.java).putExtra("ProjectID", project)
                .putExtra("ProjectName", "Survey $project").putExtra("ProjectVersion", 3 as Int?).putExtra("numberOfQuestions", 2)
        screen = Robolectric.buildActivity(activity_survey_details::class.java, intent).setup()
        val a = screen!!.get()
        val list = a.findViewById<RecyclerView>(R.id.recyclerView_Survey_Interviews)!!
        // The returned lambda idles and then measures and lays the list out at 480 by 2000;
        // without layout the RecyclerView attaches no children and every count would be 0.
        return a to {
            Host.idle()
            list.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(2000, EXACTLY))
            list.layout(0, 0, 480, 2000)
            (0 until list.childCount).map { list.getChildAt(it) }
        }
    }

    private fun interview(path: String) = SurveyStore.read(path, Survey_Interview_Model::class.java)

    @Test
    fun interviewsAreCreatedListedStartedAndDeleted() {
        val uid = Host.signIn("+15550010001")
        val (a, rows) = open("p10")
        // An empty interview list shows this toast as soon as it loads.
        assertEquals("No data to display", ShadowToast.getTextOfLatestToast())

        a.findViewById<View>(R.id.fab_New_Survey_Interview)!!.performClick()
        // single() fails if the tap created no row or more than one.
        val row = rows().single()
        val id = row.findViewById<TextView>(R.id.textView_InterviewID)!!.text.toString()
        val byProject = interview("survey_interviews/by_projects/p10/$id")!!
        assertEquals(INTERVIEW_NOT_UPLOADED, byProject.uploaded)
        // Creating an interview writes equal copies under the project and under the user.
        assertEquals(byProject, interview("survey_interviews/by_user/$uid/p10/all/$id"))
        val details = shadowOf(row.findViewById<WebView>(R.id.webView_SurveyInterviewContent)!!).lastLoadDataWithBaseURL.data
        assertTrue(details, details.contains("Version:<b> 3") && details.contains("Started:") && details.contains("Ended:"))

        row.findViewById<View>(R.id.button_start_interview)!!.performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(activity_fill_survey::class.java.name, started.component!!.className)
        assertEquals(id, started.getStringExtra("InterviewID"))

        // Deleting asks through a MaterialDialog; only the positive button removes the row and
        // both copies.
        row.findViewById<View>(R.id.imageView_SurveyInterview_Delete)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Delete interview", dialog.titleView.text.toString())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(0, rows().size)
        assertNull(interview("survey_interviews/by_projects/p10/$id"))
        assertNull(interview("survey_interviews/by_user/$uid/p10/all/$id"))

        // A closed list no longer follows the interviews (an empty list would toast).
        screen!!.pause().stop().destroy()
        val toasts = ShadowToast.shownToastCount()
        SurveyStore.doc("survey_interviews/by_user/$uid/p10/all/x").set(Survey_Interview_Model("x")).also { Host.idle() }
        SurveyStore.doc("survey_interviews/by_user/$uid/p10/all/x").delete().also { Host.idle() }
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun uploadedAndPendingInterviewsCanNeitherBeStartedNorDeleted() {
        val uid = Host.signIn("+15550010002")
        // Only the by_user copies are written, and both rows appear, so the list is built from the
        // user's path.
        for ((id, status) in listOf("i-up" to INTERVIEW_UPLOADED, "i-pending" to INTERVIEW_PENDING_UPLOAD))
            SurveyStore.doc("survey_interviews/by_user/$uid/p11/all/$id").set(Survey_Interview_Model(id, 1, "p11",
                    "2019-05-01 10:00:00", "2019-05-01 11:00:00", status))
        val shown = open("p11").second()
        assertEquals(2, shown.size)
        for (row in shown) {
            assertEquals(View.GONE, row.findViewById<View>(R.id.button_start_interview)!!.visibility)
            val delete = row.findViewById<View>(R.id.imageView_SurveyInterview_Delete)!!
            assertEquals(View.GONE, delete.visibility)
            delete.performClick()
            // No dialog at all has been shown in this test, so a null latest dialog means the
            // hidden delete button opened nothing.
            assertNull(ShadowDialog.getLatestDialog())
        }
    }

    @Test
    fun aRowRecycledFromAnUploadedInterviewCanDeleteANotUploadedOne() {
        val a = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val binder = SurveyInterviewsBinder("Survey p12", 2)
        val row = binder.create(LayoutInflater.from(a), FrameLayout(a))
        // The same row is bound first as uploaded, then as not uploaded; the delete icon must be
        // visible again, so each bind has to set the visibility for its own status instead of only
        // hiding it.
        for (status in listOf(INTERVIEW_UPLOADED, INTERVIEW_NOT_UPLOADED))
            binder.bind(row, Survey_Interview_Model("i$status", 1, "p12", "2019-05-01 10:00:00", "2019-05-01 11:00:00", status))
        assertEquals(View.VISIBLE, row.itemView.findViewById<View>(R.id.imageView_SurveyInterview_Delete)!!.visibility)
    }

    @Test
    fun surveyPagerForgetsThePagesItDestroys() {
        val a = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The container gets a generated id and a place in the activity because the fragment
        // manager adds page fragments into a container by id.
        val pages = FrameLayout(a).apply { id = View.generateViewId(); a.setContentView(this) }
        val pager = object : SmartFragmentStatePagerAdapter_Surveys(a.supportFragmentManager) {
            override fun getCount() = 1
            override fun getItem(position: Int) = Fragment()
        }
        // startUpdate, instantiateItem and finishUpdate commit the page fragment, after which the
        // adapter must return that same fragment for position 0.
        pager.startUpdate(pages)
        val page = pager.instantiateItem(pages, 0)
        pager.finishUpdate(pages)
        assertSame(page, pager.getRegisteredFragment(0))
        pager.destroyItem(pages, 0, page)
        pager.finishUpdate(pages)
        // After the page is destroyed and committed, the lookup must fail rather than return the
        // old fragment.
        assertTrue(runCatching { pager.getRegisteredFragment(0) }.isFailure)
    }
}
