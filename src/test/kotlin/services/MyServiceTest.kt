/*
 * Robolectric tests for MyService and the listeners that push queued work to a backend over HTTP.
 * queue() seeds one image answer with its pending file and one finished interview for a project.
 * The service, or a listener given a Firestore query by hand, then posts them either to the server
 * from Host.startBackend or to a local HttpServer. The tests check what the server received and
 * the Firestore documents left afterwards. Upload addresses are static fields
 * (ApiServerConnection.Server_Url, UploadPendingFilesCompleteListener.Upload_Url), so a test sets
 * them before starting the code that posts.
 */
package services

import activities.SurveyStore.doc
import activities.SurveyStore.list
import activities.SurveyStore.read
import android.Manifest
import android.content.Context
import android.location.*
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.*
import com.sun.net.httpserver.HttpServer
import helpers.*
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import java.util.Locale
import java.util.Timer

@RunWith(RobolectricTestRunner::class)
class MyServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = FirebaseFirestore.getInstance()

    /** Work for the service: an image answer saved before any GPS fix, its file, a finished interview. */
    private fun queue(uid: String, p: String) {
        val answer = Answers_Model("a-$p", p, "m-$p", "photo", null, STATUS_ACTIVE, "2019-05-01 10:00:00", uid)
        // The same answer goes under answers/by_user and into all_answers, the two places the
        // tests later read for the uploaded URL and the inactive status.
        doc("answers/by_user/$p/$uid/m-$p/a-$p").set(answer)
        doc("all_answers/a-$p").set(answer)
        doc("measures/by_projects/$p/m-$p").set(Measures_Model("m-$p", "Photo of the pump", "", p, "Image", MEASURE_TYPE_IMAGE))
        // A real file whose content is the text jpg, so the upload can later be matched byte for
        // byte.
        val file = Uri.fromFile(File(app.filesDir, "pump-$p.jpg").apply { writeText("jpg") }).toString()
        // The pending upload shares the answer's id, a-p, which is how the tests find it again.
        doc("files_pending_upload/by_user/$uid/a-$p").set(File_Pending_Upload_Model("a-$p", PROJECT_TYPE_MONITORING, file, "m-$p", p, STATUS_ACTIVE, "", uid))
        doc("questions/by_projects/$p/q-$p").set(Questions_Model("q-$p", 3, "t", "Question", "", 1, p))
        doc("interview_answers/by_user/$uid/$p/iv-$p/q-$p/answers/q-$p").set(Interview_Answers_Model("q-$p", p, "iv-$p", "Cheaper data", "q-$p"))
        // The interview is marked pending upload in both its project list and its user list, and
        // interview_answers_upload holds its completed record c-p. The service must delete that
        // record after posting and keep it when the server refuses.
        val interview = Survey_Interview_Model("iv-$p", 1, p, uploaded = INTERVIEW_PENDING_UPLOAD)
        doc("survey_interviews/by_projects/$p/iv-$p").set(interview)
        doc("survey_interviews/by_user/$uid/$p/all/iv-$p").set(interview)
        doc("interview_answers_upload/c-$p").set(Question_Completed_Interview_Model("c-$p", p, "iv-$p", 1, STATUS_ACTIVE, "", uid))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun answer(path: String) = read(path, Answers_Model::class.java)!!
    private fun uploaded(path: String) = read(path, Survey_Interview_Model::class.java)!!.uploaded

    @Test
    fun serviceRecordsItselfTracksLocationAndUploads() {
        // The returned server keeps each process_* request in posted, which posted() below
        // searches.
        val server = Host.startBackend()
        val uid = Host.signIn("+15550014001")
        queue(uid, "p40")
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        // The service must go to the foreground with a notification whose title is checked next.
        val service = Robolectric.buildService(MyService::class.java).create().startCommand(0, 0)
        assertEquals("Running in the background", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title"))
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -1.28; longitude = 36.82 })
        // Gives the fields of the first recorded request to function f whose field key equals
        // value, or null when there is none.
        fun posted(f: String, key: String, value: String) =
                server.posted.find { it["function"] == f && (it["fields"] as Map<*, *>)[key] == value }?.get("fields") as Map<*, *>?
        Host.waitFor("uploads") { posted("process_gps_data", "firebaseuid", uid) != null &&
                posted("process_measure_answers", "id", "a-p40") != null && posted("process_survey_answers", "interview", "iv-p40") != null }

        // Preference keys 1 and 2 must hold the fix's latitude and longitude, and key 3 (the
        // address, as addressKeepsItsOnlyLine shows) stays null here. Key 4 must start with
        // today's date.
        assertEquals(listOf("-1.28", "36.82", null), listOf("1", "2", "3").map { mySharedPrefs.getValues(app, it) })
        assertTrue(mySharedPrefs.getValues(app, "4")!!.startsWith(GetCurrentDate()))
        // Exactly one location document must exist for today, and its id must be the one posted
        // with the GPS data.
        val location = list(db.collection("user_locations").document(uid).collection(GetCurrentDate()), User_Location_Model::class.java).single()
        assertEquals(location.id, posted("process_gps_data", "firebaseuid", uid)!!["id"])
        assertEquals("Cheaper data", posted("process_survey_answers", "interview", "iv-p40")!!["answer"])

        // After posting, the answer turns inactive, and the interview is marked uploaded in both
        // lists. A timeline entry of the image type is added, and both the completed record and
        // the pending file are deleted. The answer's URL must point at a file holding the original
        // bytes.
        Host.waitFor("answer marked") { answer("all_answers/a-p40").status_is_active == STATUS_INACTIVE }
        Host.waitFor("interview marked") { uploaded("survey_interviews/by_user/$uid/p40/all/iv-p40") == INTERVIEW_UPLOADED }
        Host.waitFor("timeline") { list(db.collection("timeline").document("by_user").collection(uid), Timeline_Model::class.java)
                .any { it.content_id == "a-p40" && it.type == MEASURE_TYPE_IMAGE } }
        assertEquals(INTERVIEW_UPLOADED, uploaded("survey_interviews/by_projects/p40/iv-p40"))
        assertNull(read("interview_answers_upload/c-p40", Question_Completed_Interview_Model::class.java))
        val url = answer("answers/by_user/p40/$uid/m-p40/a-p40").answer!!
        assertEquals("jpg", File(Uri.parse(url).path!!).readText())
        assertNull(read("files_pending_upload/by_user/$uid/a-p40", File_Pending_Upload_Model::class.java))

        // Destroying writes a second status record, so the user's service_status collection must
        // hold exactly these two distinct pairs.
        service.destroy()
        val statuses = list(db.collection("service_status").document("by_user").collection(uid), Service_Status_Model::class.java)
        assertEquals(setOf("Service started" to STATUS_ACTIVE, "Service destroyed" to STATUS_INACTIVE),
                statuses.map { it.description to it.status_is_active }.toSet())

        // Once destroyed, no timer, location callback or pending-files listener of the service runs on.
        val timer = MyService::class.java.getDeclaredField("timer").apply { isAccessible = true }.get(service.get()) as Timer
        assertThrows(IllegalStateException::class.java) { timer.schedule(object : java.util.TimerTask() { override fun run() {} }, 1000) }
        // A later fix must not reach the preferences, which still hold the first latitude.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 5.0; longitude = 6.0; elapsedRealtimeNanos = 60_000_000_000 })
        // A pending file added after destroy must get no upload status.
        doc("files_pending_upload/by_user/$uid/late").set(File_Pending_Upload_Model("late", PROJECT_TYPE_MONITORING, Uri.fromFile(File(app.filesDir, "pump-p40.jpg")).toString(), "m-p40", "p40", STATUS_ACTIVE, "", uid))
        Host.idle()
        assertEquals("-1.28", mySharedPrefs.getValues(app, "1"))
        assertNull(read("files_upload_status/by_user/$uid/late", File_Upload_Model::class.java))
        server.stop()
    }

    /** Geocoder with one address of a single line. */
    @Implements(Geocoder::class)
    class OneLineGeocoder {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, max: Int) = listOf(Address(Locale.ENGLISH).apply {
            setAddressLine(0, "Moi Avenue"); locality = "Nairobi"; countryName = "Kenya" })
    }

    @Test
    @Config(shadows = [OneLineGeocoder::class])
    fun addressKeepsItsOnlyLine() {
        val service = Robolectric.buildService(MyService::class.java).create().get()
        // The expected text joins five parts with commas, and the two missing ones appear as the
        // text null rather than being skipped. The same string must also be stored under
        // preference key 3.
        assertEquals("Moi Avenue,null,null,Nairobi,Kenya", service.getAddressFromLocation(app, -1.28, 36.82))
        assertEquals("Moi Avenue,null,null,Nairobi,Kenya", mySharedPrefs.getValues(app, "3"))
    }

    /** Pending files: a's measure is gone, b has no answer to update, c has no project type. */
    private fun pendingFilesStayUntilTheAnswerHasTheUrl(p: String, listen: (String, MyService) -> Unit) {
        // The phone number ends in the project's digits, so p42 and p43 sign in different users.
        val uid = Host.signIn("+155500140" + p.drop(1))
        queue(uid, p)
        // Without the measure, a's upload can still finish, but no timeline entry can be written
        // for it.
        doc("measures/by_projects/$p/m-$p").delete()
        val pending = "files_pending_upload/by_user/$uid"
        val a = read("$pending/a-$p", File_Pending_Upload_Model::class.java)!!
        doc("$pending/b-$p").set(a.copy(id = "b-$p"))
        // The copies keep a's file URI, so all three pending records point at the same file.
        doc("$pending/c-$p").set(a.copy(id = "c-$p", project_type = null))
        val service = Robolectric.buildService(MyService::class.java).create()
        // listen starts the upload path under test: onStartCommand for the service, or a listener
        // attached by hand.
        listen(uid, service.get())
        // The disappearance of a's pending record marks the end of the pass; idle then lets any
        // remaining callbacks run before the checks.
        Host.waitFor("a uploaded") { read("$pending/a-$p", File_Pending_Upload_Model::class.java) == null }
        Host.idle()
        // a's answer must hold a file: URL in both places, while b and c stay queued and the
        // timeline stays empty.
        assertTrue(answer("answers/by_user/$p/$uid/m-$p/a-$p").answer!!.startsWith("file:"))
        assertTrue(answer("all_answers/a-$p").answer!!.startsWith("file:"))
        assertEquals(listOf("b-$p", "c-$p"), list(db.collection("files_pending_upload").document("by_user").collection(uid), File_Pending_Upload_Model::class.java).map { it.id })
        assertEquals(listOf<Timeline_Model>(), list(db.collection("timeline").document("by_user").collection(uid), Timeline_Model::class.java))
        service.destroy()
    }

    @Test
    fun serviceKeepsPendingFilesWhoseAnswerDidNotGetTheUrl() {
        val server = Host.startBackend()
        // Here the path under test is the service's own start, called directly with an empty
        // Intent.
        pendingFilesStayUntilTheAnswerHasTheUrl("p42") { _, service -> service.onStartCommand(android.content.Intent(), 0, 0) }
        server.stop()
    }

    @Test
    fun pendingUploadListenerKeepsPendingFilesWhoseAnswerDidNotGetTheUrl() {
        // Here the service is only created, and the pending-upload listener is attached to the
        // user's collection by hand.
        pendingFilesStayUntilTheAnswerHasTheUrl("p43") { uid, service ->
            db.collection("files_pending_upload").document("by_user").collection(uid).addSnapshotListener(PendingUploadListener(service))
            // A failed measure read writes no timeline entry either.
            UploadTimelineListener(service, File_Pending_Upload_Model("x")).onComplete(Tasks.forException(Exception("offline")))
        }
    }

    @Test
    fun pendingFileIsPostedFromItsUri() {
        // Synchronized because the server's handler runs on its own thread while the test thread
        // reads the list.
        val bodies = Collections.synchronizedList(ArrayList<String>())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            bodies.add(String(ex.requestBody.readBytes()))
            // The length 2 is the byte count of the {} reply.
            ex.sendResponseHeaders(200, 2)
            ex.responseBody.use { it.write("{}".toByteArray()) }
        }
        server.start()
        // Points the listener's static upload address at this server's free port.
        UploadPendingFilesCompleteListener.Upload_Url = "http://127.0.0.1:" + server.address.port + "/"
        val uid = Host.signIn("+15550014004")
        queue(uid, "p44")
        // The query result goes straight to the listener, so no service takes part.
        db.collection("files_pending_upload").document("by_user").collection(uid).get().addOnCompleteListener(UploadPendingFilesCompleteListener)
        // A multipart part's body follows a blank line after its headers and ends with CRLF, so
        // this finds the file's content sent as a part.
        Host.waitFor("file posted") { bodies.any { "\r\n\r\njpg\r\n" in it } }
        server.stop(0)
    }

    @Test
    fun answersStayQueuedWhenTheServerAnswersAnotherCode() {
        val requests = Collections.synchronizedList(ArrayList<String>())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            requests.add(String(ex.requestBody.readBytes()))
            // Every request gets code 2, which the service must not take as done.
            val out = "{\"code\":2}".toByteArray()
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.start()
        ApiServerConnection.Server_Url = "http://127.0.0.1:" + server.address.port
        val uid = Host.signIn("+15550014002")
        queue(uid, "p41")
        // Without the pending file, only the answer and interview posts remain.
        doc("files_pending_upload/by_user/$uid/a-p41").delete()

        val service = Robolectric.buildService(MyService::class.java).create().startCommand(0, 0)
        Host.waitFor("posts") { requests.any { "id=a-p41" in it } && requests.any { "interview=iv-p41" in it } }
        // The sleep and idle give any handling of the replies time to write before the checks. The
        // answer must stay active, the interview pending, and its completed record in place.
        Thread.sleep(300)
        Host.idle()
        assertEquals(STATUS_ACTIVE, answer("all_answers/a-p41").status_is_active)
        assertEquals(INTERVIEW_PENDING_UPLOAD, uploaded("survey_interviews/by_user/$uid/p41/all/iv-p41"))
        assertEquals("iv-p41", read("interview_answers_upload/c-p41", Question_Completed_Interview_Model::class.java)!!.interview)
        service.destroy()
        server.stop(0)
    }
}
