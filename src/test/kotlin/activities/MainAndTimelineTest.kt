/*
 * Checks activity_main and its timeline under Robolectric, with Firestore documents written
 * directly by each test. The first test covers the two fragments and whether MyService is started.
 * The timeline tests write projects, measures, answers and per-user timeline entries. They open
 * the main screen on a very tall screen so every row becomes a child view, then wait for the rows
 * and read their views by id. The last test also drives Timeline_Adapter directly, rebinding one
 * row to a second entry.
 */
package activities

import adapters.Timeline_Adapter
import agency.redefine.mtracker.R
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.widget.FrameLayout
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import helpers.Answers_Model
import helpers.Host
import helpers.Measures_Model
import helpers.Project_Model
import helpers.SingletonServiceManager
import helpers.TIMELINE_CONTENT_TYPE_ANSWER_IMAGE
import helpers.TIMELINE_CONTENT_TYPE_ANSWER_NUMBER
import helpers.TIMELINE_CONTENT_TYPE_ANSWER_TEXT
import helpers.TIMELINE_CONTENT_TYPE_ANSWER_VIDEO
import helpers.Timeline_Model
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import services.MyService

@RunWith(RobolectricTestRunner::class)
class MainAndTimelineTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun startMain() = Robolectric.buildActivity(activity_main::class.java,
            Intent(app, activity_main::class.java)).setup().get()

    @Test
    fun mainShowsBothListsAndStartsServiceOnce() {
        Host.signIn("+15550001301")
        // The flag is set by hand so the test decides whether onCreate starts MyService.
        SingletonServiceManager.isMyServiceRunning = false
        val main = startMain()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container_Home) is fragment_home)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container_Projects) is fragment_Projects)
        // nextStartedService removes the intent it returns, so the later null check sees only the
        // second start.
        assertEquals(MyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        SingletonServiceManager.isMyServiceRunning = true
        startMain()
        assertNull(shadowOf(app).nextStartedService)
    }

    /**
     * A 4000dp-tall screen leaves room for all four rows, so childCount can reach 4.
     */
    @Test
    @Config(qualifiers = "w400dp-h4000dp")
    fun timelineShowsEachAnswerTypeNewestFirst() {
        val uid = Host.signIn("+15550001302")
        val db = FirebaseFirestore.getInstance()
        db.collection("projects").document("p1302").set(Project_Model("p1302", "Wells 1302", "Village wells", "2019-01-01", "2019-12-31", 1))
        // type, measure title, age in minutes, age text
        val rows = listOf(
                listOf(TIMELINE_CONTENT_TYPE_ANSWER_VIDEO, "Pump video", 70 * 24 * 60, "2 months ago"),
                listOf(TIMELINE_CONTENT_TYPE_ANSWER_TEXT, "Notes", 10, "10 mins ago"),
                listOf(TIMELINE_CONTENT_TYPE_ANSWER_IMAGE, "Pump photo", 3 * 24 * 60 + 60, "3 days ago"),
                listOf(TIMELINE_CONTENT_TYPE_ANSWER_NUMBER, "Litres", 3 * 60 + 10, "3 hrs ago"))
        // Ids use the type as suffix (m, a and t plus type), so the four rows never collide, and
        // each measure carries the same type id as its entry.
        for (r in rows) {
            val type = r[0] as Int
            val id = "m$type"
            // Times are in UTC, in the format yyyy-MM-dd HH:mm:ss, set minutes before now; for
            // example, 190 minutes back should read "3 hrs ago".
            val time = DateTime.now(DateTimeZone.UTC).minusMinutes(r[2] as Int).toString("yyyy-MM-dd HH:mm:ss")
            db.collection("measures").document("by_projects").collection("p1302").document(id)
                    .set(Measures_Model(id, r[1] as String, null, "p1302", null, type))
            db.collection("all_answers").document("a$type").set(Answers_Model("a$type", "p1302", id, "42",
                    "file:///sdcard/a$type", 1, time, uid))
            db.collection("timeline").document("by_user").collection(uid).document("t$type")
                    .set(Timeline_Model("t$type", type, "a$type", 1, time, uid))
        }
        Host.idle()
        val list = startMain().findViewById<RecyclerView>(R.id.recyclerView_Timeline)!!
        val titles = listOf(R.id.textView_Timeline_Text_Title, R.id.textView_Timeline_Number_Title,
                R.id.textView_Timeline_Title, R.id.textView_Timeline_Answer_Video_Title)
        // Each row has exactly one of the four title views, depending on its layout; single()
        // fails if a row has none or several.
        val shown = { (0 until list.childCount).map { i -> titles.mapNotNull { list.getChildAt(i).findViewById<TextView>(it) }.single().text.toString() } }
        Host.waitFor("timeline titles") { list.childCount == 4 && shown().all { it.contains("Wells 1302") } }
        // Sorting by age gives newest first: Notes at 10 min, Litres at 190, Pump photo at 4380,
        // then Pump video at 100800. The adapter's view types must follow the same order.
        val expected = rows.sortedBy { it[2] as Int }
        assertEquals(expected.map { it[0] }, (0 until 4).map { list.adapter!!.getItemViewType(it) })
        for ((i, title) in shown().withIndex()) {
            assertTrue(title, title.contains(expected[i][1] as String) && title.contains(expected[i][3] as String))
        }
        // Row 0 is the text answer and row 1 the number answer, and both show the value 42.
        assertEquals("42", list.getChildAt(0).findViewById<TextView>(R.id.textView_Answer_Text_Content)!!.text.toString())
        assertEquals("42", list.getChildAt(1).findViewById<TextView>(R.id.textView_Answer_Number_Content)!!.text.toString())
    }

    @Test
    @Config(qualifiers = "w400dp-h4000dp")
    fun timelineShowsNoTitleForMissingMeasuresOrProjectsOrUnknownTypes() {
        val uid = Host.signIn("+15550001303")
        val db = FirebaseFirestore.getInstance()
        db.collection("projects").document("p1303").set(Project_Model("p1303", "Wells 1303", "", "2019-01-01", "2019-12-31", 1))
        db.collection("measures").document("by_projects").collection("gone").document("m8").set(Measures_Model("m8", "Litres", null, "gone", null, 8))
        db.collection("measures").document("by_projects").collection("p1303").document("m7").set(Measures_Model("m7", "Notes", null, "p1303", null, 7))
        val time = DateTime.now(DateTimeZone.UTC).minusMinutes(5).toString("yyyy-MM-dd HH:mm:ss")
        // type, project, measure: a text answer of a missing measure, a number answer of a missing project, an unknown type
        for ((type, project, measure) in listOf(Triple(7, "p1303", "m0"), Triple(8, "gone", "m8"), Triple(3, "p1303", "m7"))) {
            db.collection("all_answers").document("b$type").set(Answers_Model("b$type", project, measure, "42", null, 1, time, uid))
            db.collection("timeline").document("by_user").collection(uid).document("u$type").set(Timeline_Model("u$type", type, "b$type", 1, time, uid))
        }
        Host.idle()
        val list = startMain().findViewById<RecyclerView>(R.id.recyclerView_Timeline)!!
        Host.waitFor("the timeline") { list.childCount == 3 }
        Host.idle()
        // Both the text title and the number title stay empty; each title id appears in exactly
        // one of the three rows.
        for (title in listOf(R.id.textView_Timeline_Text_Title, R.id.textView_Timeline_Number_Title))
            assertEquals("", (0 until 3).mapNotNull { list.getChildAt(it).findViewById<TextView>(title) }.single().text.toString())

        // A row rebound to an answer of a missing measure before the first answer's reads return shows no title of that answer.
        val adapter = Timeline_Adapter(app, mutableListOf(Timeline_Model("v1", 7, "c1", 1, time, uid), Timeline_Model("v2", 7, "b7", 1, time, uid)))
        db.collection("all_answers").document("c1").set(Answers_Model("c1", "p1303", "m7", "first", null, 1, time, uid))
        Host.idle()
        // Binding positions 0 and 1 with no idle between leaves c1's reads pending. The row must
        // end with b7's content 42 and an empty title.
        val row = adapter.createViewHolder(FrameLayout(list.context), 7)
        adapter.bindViewHolder(row, 0)
        adapter.bindViewHolder(row, 1)
        Host.idle()
        assertEquals("42" to "", row.itemView.findViewById<TextView>(R.id.textView_Answer_Text_Content)!!.text.toString() to
                row.itemView.findViewById<TextView>(R.id.textView_Timeline_Text_Title)!!.text.toString())
    }
}
