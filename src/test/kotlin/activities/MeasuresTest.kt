/*
 * Tests activity_project_measures and MeasuresBinder against Firestore documents written by the
 * tests. The first test loads two measures of project p51, filters them through the action-bar
 * search, and watches one row's answer counter follow a new answer. It then opens that measure's
 * answer screen and checks that a destroyed screen no longer reacts to deletions. The second test
 * binds one detached row to two measures in turn, under a project with no document.
 */
package activities

import adapters.MeasuresBinder
import agency.redefine.mtracker.R
import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import helpers.Answers_Model
import helpers.Host
import helpers.Measures_Model
import helpers.Project_Model
import measures.activity_measure_answer_number
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The measures of a project, their answer counters, search and answer screens. */
@RunWith(RobolectricTestRunner::class)
class MeasuresTest {
    private val db = FirebaseFirestore.getInstance()

    private fun list(a: activity_project_measures) = Seen.rows(a.findViewById(R.id.recyclerView_project_measures)!!, R.id.textView_MeasureName)

    @Test
    fun listsAndFiltersMeasuresWithLiveCounterAndOpensTheAnswerScreen() {
        val uid = Host.signIn("+15550000501")
        db.collection("projects").document("p51").set(Project_Model("p51", "Market survey", "", "2019-01-01", "2019-12-31", 1))
        val byProject = db.collection("measures").document("by_projects").collection("p51")
        byProject.document("p511").set(Measures_Model("p511", "Stall count", "Counts", "p51", "Number", 8))
        byProject.document("p512").set(Measures_Model("p512", "Stall photo", "Photos", "p51", "Image", 5))
        val screen = Robolectric.buildActivity(activity_project_measures::class.java, Intent(RuntimeEnvironment.getApplication(),
                activity_project_measures::class.java).putExtra("ProjectID", "p51").putExtra("ProjectName", "Market survey")).setup()
        val a = screen.get()
        Host.idle()
        val search = Seen.searchView(a.window.decorView)!!
        // The search ignores case: "PHOTO" keeps only "Stall photo".
        search.setQuery("PHOTO", false)
        assertEquals(setOf("Stall photo"), list(a).keys)
        search.setQuery("", false)
        val count = list(a)["Stall count"]!!.also { Host.idle() }
        val counter = count.findViewById<TextView>(R.id.textView_Answers_Counter)!!
        // The measure content is loaded into the WebView with loadDataWithBaseURL and includes the
        // project name.
        assertTrue(shadowOf(count.findViewById<WebView>(R.id.webView_MeasureContent)!!).lastLoadDataWithBaseURL.data.contains("Market survey"))
        assertEquals("0", counter.text.toString())
        // An answer under answers/by_user/p51/<uid>/p511 raises the counter from 0 to 1 without
        // rebinding the row.
        db.collection("answers").document("by_user").collection("p51").document(uid).collection("p511").document("a1")
                .set(Answers_Model("a1", "p51", "p511", "12"))
        Host.idle()
        assertEquals("1", counter.text.toString())

        // Tapping the photo of a measure with type id 8 opens activity_measure_answer_number,
        // passing the measure id and title as extras.
        count.findViewById<View>(R.id.imageView_MeasureProfilePhoto)!!.performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(activity_measure_answer_number::class.java.name, started.component!!.className)
        assertEquals("p511" to "Stall count", started.getStringExtra("MeasureID") to started.getStringExtra("MeasureTitle"))

        // A closed screen no longer follows the measures (an empty list would toast).
        screen.pause().stop().destroy()
        val toasts = ShadowToast.shownToastCount()
        byProject.document("p511").delete()
        byProject.document("p512").delete()
        Host.idle()
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    @Test
    fun aRecycledRowCountsOnlyItsNewMeasureAndAMissingProjectIsNoCrash() {
        val uid = Host.signIn("+15550000502")
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val binder = MeasuresBinder()
        // The row is created outside any RecyclerView, using a plain Activity for the inflater.
        val row = binder.create(LayoutInflater.from(a), FrameLayout(a))
        // Project p52 has no document.
        binder.bind(row, Measures_Model("p521", "Old", "", "p52", "Number", 8))
        // The row is rebound to p522 before idling. An answer then added to p521 must leave the
        // counter at 0.
        binder.bind(row, Measures_Model("p522", "New", "", "p52", "Number", 8))
        Host.idle()
        db.collection("answers").document("by_user").collection("p52").document(uid).collection("p521").document("a1")
                .set(Answers_Model("a1", "p52", "p521", "12"))
        Host.idle()
        assertEquals("0", row.itemView.findViewById<TextView>(R.id.textView_Answers_Counter)!!.text.toString())
    }
}
