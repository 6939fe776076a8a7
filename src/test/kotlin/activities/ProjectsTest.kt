/*
 * Defines Seen, the read-back helpers the activity tests share, and tests fragment_Projects inside
 * activity_main. A pull calls the SwipeRefreshLayout refresh listener directly, which starts the
 * download. The tests then read stored documents back through Seen.docs and the cards through
 * Seen.rows, filter with the search view, and click card buttons. One test runs its own
 * BackendServer and checks that a project is rewritten only when its stored version differs.
 * Another test checks that a user the backend answers with code 0 gets the generic error dialog.
 */
package activities

import agency.redefine.mtracker.R
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import helpers.ApiServerConnection
import helpers.Host
import helpers.Project_Model
import helpers.mySharedPrefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the tests read back: Firestore replacement documents, list rows, the search view and the latest dialog. */
internal object Seen {
    /** The documents of the collection at a slash-separated path, read through the Firestore replacement. */
    fun docs(path: String): QuerySnapshot {
        // Segments alternate collection and document, so the path needs an odd count. For example,
        // "measures/by_projects/1" reads collection 1 under document by_projects of measures.
        val p = path.split('/')
        var c = FirebaseFirestore.getInstance().collection(p[0])
        for (i in 1 until p.size step 2) c = c.document(p[i]).collection(p[i + 1])
        // Host.idle runs before result is read, and the !! throws if the task left no result.
        return c.get().also { Host.idle() }.result!!
    }

    /** The rows a RecyclerView shows once laid out, by the text of their title view. */
    fun rows(list: RecyclerView, title: Int): Map<String, View> {
        // An exact 1080 by 6000 pixel measure and layout creates child views for the rows that
        // fit, without attaching a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        // associateBy keeps the last row for a repeated title.
        return (0 until list.childCount).map { list.getChildAt(it) }.associateBy { it.findViewById<TextView>(title)!!.text.toString() }
    }

    /** The search view of the activity's action bar. */
    fun searchView(view: View): SearchView? =
            view as? SearchView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).mapNotNull { searchView(g.getChildAt(it)) }.firstOrNull() }

    /**
     * Fails if there is no latest dialog or if it is not a MaterialDialog.
     */
    fun latestDialog() = ShadowDialog.getLatestDialog() as MaterialDialog
}

/** The projects list of the main screen, pull-to-refresh download, search and card buttons. */
@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    /**
     * Assigned by projects() and used by the tests to read started activities and the search view.
     */
    private lateinit var main: activity_main

    /** Signs in, stores the backend user id as the login does and opens the main screen. */
    private fun projects(phone: String, userId: String): fragment_Projects {
        Host.signIn(phone)
        // Key 5 is set to the backend user id before the main screen opens.
        mySharedPrefs.setValues(RuntimeEnvironment.getApplication(), "5", userId)
        main = Robolectric.buildActivity(activity_main::class.java).setup().get()
        Host.idle()
        return main.supportFragmentManager.findFragmentById(R.id.container_Projects) as fragment_Projects
    }

    /** Pulls the list down: SwipeRefreshLayout hands the gesture to its refresh listener. */
    private fun pull(f: fragment_Projects) {
        // SwipeRefreshLayout offers no public call that fires its listener, so the private
        // mListener field is read by reflection and invoked.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(f.view!!.findViewById(R.id.swipeContainer)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun cards(f: fragment_Projects) = Seen.rows(f.view!!.findViewById(R.id.recyclerView_Projects)!!, R.id.textView_ProjectName)

    private fun click(f: fragment_Projects, project: String, button: Int) {
        cards(f)[project]!!.findViewById<View>(button)!!.performClick()
        Host.idle()
    }

    @Test
    fun pullDownloadsProjectsSearchFiltersAndCardsOpenTheirScreens() {
        val server = Host.startBackend()
        val f = projects("+15550000401", "1")
        pull(f)
        // Waits until project 1 has 4 measures, project 2 has 6 questions, question 12 has 3
        // options, and rule type 1 for question order 2 of project 2 holds one rule.
        Host.waitFor("the downloaded projects") {
            Seen.docs("measures/by_projects/1").size() == 4 && Seen.docs("questions/by_projects/2").size() == 6 &&
                    Seen.docs("question_options/by_question/12").size() == 3 && Seen.docs("question_rules/by_projects/2/1/2").size() == 1
        }
        Host.waitFor("the list") { cards(f).keys.containsAll(listOf("Water points monitoring", "Household phone survey")) }
        val search = Seen.searchView(main.window.decorView)!!
        search.setQuery("HOUSE", false)
        assertEquals(setOf("Household phone survey"), cards(f).keys)
        search.setQuery("", false)

        click(f, "Household phone survey", R.id.imageView_Survey)
        val survey = shadowOf(main).nextStartedActivity
        assertEquals(activity_survey_details::class.java.name, survey.component!!.className)
        assertEquals("2", survey.getStringExtra("ProjectID"))
        // The Survey button passes project 2 and its question count of 6.
        assertEquals(6, survey.getIntExtra("numberOfQuestions", 0))
        click(f, "Household phone survey", R.id.imageView_Measures)
        // The household survey's Measures button shows the no-measures dialog instead of starting
        // a screen.
        assertEquals(main.getString(R.string.AlertDialog_Projects_NoMeasures_Content), Seen.latestDialog().contentView!!.text.toString())

        // For project 1 the buttons behave the other way round: Measures starts
        // activity_project_measures, and Survey shows the no-survey dialog.
        click(f, "Water points monitoring", R.id.imageView_Measures)
        val measures = shadowOf(main).nextStartedActivity
        assertEquals(activity_project_measures::class.java.name, measures.component!!.className)
        assertEquals("1", measures.getStringExtra("ProjectID"))
        click(f, "Water points monitoring", R.id.imageView_Survey)
        assertEquals(main.getString(R.string.AlertDialog_Projects_NoSurvey_Content), Seen.latestDialog().contentView!!.text.toString())
        server.stop()
    }

    @Test
    fun versionCheckRewritesOnlyChangedProjects() {
        // The backend knows one user, 43, whose project 43 is at version 5 and has one measure.
        val server = BackendServer("""{"users": [{"userid": 43, "projects": ["43"]}],
            "projects": [{"id": "43", "name": "Borehole audit", "startdate": "2019-01-01", "enddate": "2019-12-31", "version_id": 5}],
            "measures": [{"measure_id": "431", "project_id": "43", "measure_title": "Depth", "measure_type_id": 8}]}""")
        ApiServerConnection.Server_Url = "http://127.0.0.1:" + server.start()
        val project = FirebaseFirestore.getInstance().collection("projects").document("43")
        // The stored copy is already at version 5, so the first pull keeps the stored name and
        // writes no measures.
        project.set(Project_Model("43", "Stored name", "", "2019-01-01", "2019-12-31", 5))
        val f = projects("+15550000403", "43")
        pull(f)
        // The closing of the progress dialog marks the end of the version check.
        Host.waitFor("the version check") { !f.pDialog!!.isShowing }
        assertEquals("Stored name", Seen.docs("projects").first { it.id == "43" }.toObject(Project_Model::class.java).name)
        assertEquals(0, Seen.docs("measures/by_projects/43").size())

        // Lowering the stored version to 4 makes the next pull rewrite the project as "Borehole
        // audit" at version 5 and store its one measure.
        project.set(Project_Model("43", "Stored name", "", "2019-01-01", "2019-12-31", 4))
        pull(f)
        Host.waitFor("the changed project and its measures") { Seen.docs("measures/by_projects/43").size() == 1 }
        val merged = Seen.docs("projects").first { it.id == "43" }.toObject(Project_Model::class.java)
        assertEquals("Borehole audit" to 5, merged.name to merged.version)
        server.stop()
    }

    @Test
    fun serverCodeZeroShowsTheErrorDialog() {
        val server = Host.startBackend()
        val f = projects("+15550000404", "404")
        pull(f)
        // Waits until the latest dialog is no longer the progress dialog, then expects the generic
        // error title.
        Host.waitFor("the error dialog") { ShadowDialog.getLatestDialog() != f.pDialog }
        assertEquals(main.getString(R.string.AlertDialog_Generic_Error_Title), Seen.latestDialog().titleView.text.toString())
        server.stop()
    }
}
