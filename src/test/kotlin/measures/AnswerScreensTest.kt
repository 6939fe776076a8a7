/*
 * Robolectric tests of the answer screens, each run by a freshly signed-in user, reading back what
 * the screen wrote through Seen.docs. answer expects exactly one answer for measure m<n> and an
 * equal copy in all_answers, and timeline expects exactly one timeline entry. For photos and
 * videos, capture grants permissions, installs an activity for the capture action and taps the
 * button. record writes known bytes into the file behind the MediaStore row, and the test hands
 * the camera result back so assertQueued can check the saved file and its pending-upload entry.
 */
package measures

import activities.Seen
import agency.redefine.mtracker.R
import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import android.support.design.widget.TextInputLayout
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.VideoView
import com.afollestad.materialdialogs.DialogAction
import helpers.Answers_Model
import helpers.File_Pending_Upload_Model
import helpers.Host
import helpers.Timeline_Model
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

/** The text, number, photo and video answer screens of a measure. */
@RunWith(RobolectricTestRunner::class)
class AnswerScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Known bytes, so the saved file can be compared with what the camera wrote.
     */
    private val shot = "captured by the camera".toByteArray()

    /** The screen started as MeasuresBinder starts it, for measure m<n> of project p<n>. */
    private fun <T : Activity> start(screen: Class<T>, n: Int) = Robolectric.buildActivity(screen,
            Intent(app, screen).putExtra("ProjectID", "p$n").putExtra("MeasureID", "m$n").putExtra("MeasureTitle", "Measure $n")).setup()

    private fun <T : Activity> open(screen: Class<T>, n: Int): T = start(screen, n).get()

    private fun <T : View> Activity.v(id: Int) = findViewById<T>(id)!!

    /** The one answer saved for measure m<n>, the same as its all_answers copy. */
    private fun answer(n: Int, uid: String): Answers_Model {
        // single() fails if the screen saved no answer or more than one.
        val saved = Seen.docs("answers/by_user/p$n/$uid/m$n").single().toObject(Answers_Model::class.java)
        assertEquals(saved, Seen.docs("all_answers").first { it.id == saved.id }.toObject(Answers_Model::class.java))
        return saved
    }

    private fun timeline(uid: String) = Seen.docs("timeline/by_user/$uid").single().toObject(Timeline_Model::class.java)

    /** Grants the permissions, installs a camera app for the action and taps the capture button. */
    private fun capture(a: Activity, button: Int, action: String): Intent {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        // An implicit activity intent resolves only to activities whose filter has
        // CATEGORY_DEFAULT, so the category is added along with the action.
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        a.v<View>(button).performClick()
        Host.idle()
        // The request the screen started must carry the capture action.
        return shadowOf(a).nextStartedActivityForResult.intent.also { assertEquals(action, it.action) }
    }

    /** The camera writes its shot into the file MediaStore keeps for the uri. */
    private fun record(uri: Uri) = app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use {
        it.moveToFirst()
        File(it.getString(0)).apply { parentFile!!.mkdirs() }.writeBytes(shot)
    }

    /** Asserts the answer names the captured file and the file is queued for upload. */
    private fun assertQueued(uid: String, saved: Answers_Model) {
        // local_file_url is a file URI whose path must hold exactly the captured bytes.
        assertEquals(String(shot), File(Uri.parse(saved.local_file_url).path!!).readText())
        // The pending-upload entry shares the answer's id and names the same file.
        val pending = Seen.docs("files_pending_upload/by_user/$uid").first { it.id == saved.id }.toObject(File_Pending_Upload_Model::class.java)
        assertEquals(saved.local_file_url, pending.file)
    }

    @Test
    fun textAnswerValidatesAsksBeforeLeavingAndSaves() {
        val uid = Host.signIn("+15550000601")
        val a = open(activity_measure_answer_text::class.java, 6)
        val save = a.v<View>(R.id.fab_AnswerText)
        // Blank text counts as missing: the field shows the error and the save button hides.
        a.v<EditText>(R.id.editText_AnswerText).setText("   ")
        assertEquals(a.getString(R.string.InvalidOrMissing_Values), a.v<TextInputLayout>(R.id.input_layout_AnswerText).error)
        assertEquals(View.GONE, save.visibility)
        a.v<EditText>(R.id.editText_AnswerText).setText("  Pump leaks ")
        // Leading and trailing spaces are accepted here, and the saved answer below is trimmed to
        // "Pump leaks".
        assertEquals(null to View.VISIBLE, a.v<TextInputLayout>(R.id.input_layout_AnswerText).error to save.visibility)

        // Leaving with unsaved text asks first; the negative button keeps the screen open.
        a.onBackPressed()
        assertEquals(a.getString(R.string.AlertDialog_Exit_Title), Seen.latestDialog().titleView.text.toString())
        Seen.latestDialog().getActionButton(DialogAction.NEGATIVE).performClick()
        assertFalse(a.isFinishing)

        save.performClick()
        // The button stays hidden from the tap through the save, and after saving.
        assertEquals(View.GONE, save.visibility)
        Host.idle()
        assertEquals(a.getString(R.string.Content_Saved), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, save.visibility)
        val saved = answer(6, uid)
        assertEquals("Pump leaks", saved.answer)
        // The timeline entry points at the saved answer's id.
        assertEquals(saved.id to 7, timeline(uid).let { it.content_id to it.type })
        // Once the text is saved, back leaves without asking.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun numberAnswerShowsErrorOnLeavingBlankFieldAndSaves() {
        val uid = Host.signIn("+15550000701")
        val a = open(activity_measure_answer_number::class.java, 7)
        val input = a.v<EditText>(R.id.editText_AnswerNumber)
        // Focusing and then leaving an empty field is enough to show the error.
        input.requestFocus()
        input.clearFocus()
        assertEquals(a.getString(R.string.InvalidOrMissing_Values), a.v<TextInputLayout>(R.id.input_layout_AnswerNumber).error)

        input.setText("42")
        a.v<View>(R.id.fab_AnswerNumber).performClick()
        // Gone at once, so a second tap cannot save the answer twice.
        assertEquals(View.GONE, a.v<View>(R.id.fab_AnswerNumber).visibility)
        Host.idle()
        assertEquals("42" to 8, answer(7, uid).answer to timeline(uid).type)

        // Changing the value after saving counts as unsaved again, so back asks; the positive
        // button leaves.
        input.setText("43")
        a.onBackPressed()
        Seen.latestDialog().getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun photoAnswerCapturesIntoMediaStoreAndQueuesTheFile() {
        val uid = Host.signIn("+15550000801")
        val a = open(activity_measure_answer_image::class.java, 8)
        val camera = capture(a, R.id.fab_CaptureImage, MediaStore.ACTION_IMAGE_CAPTURE)
        // EXTRA_OUTPUT is the MediaStore row the screen made for the shot; the fake camera writes
        // into its file.
        record(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, Intent())
        Host.idle()
        // The preview is filled once the result arrives.
        assertNotNull(a.v<ImageView>(R.id.imageView_measure_answer_image).drawable)
        assertQueued(uid, answer(8, uid))
    }

    @Test
    fun photoIsSavedWhenTheScreenWasRecreatedDuringTheCapture() {
        val uid = Host.signIn("+15550000802")
        val screen = start(activity_measure_answer_image::class.java, 8)
        val camera = capture(screen.get(), R.id.fab_CaptureImage, MediaStore.ACTION_IMAGE_CAPTURE)
        record(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)
        // 111: the screen's capture request code
        shadowOf(screen.recreate().get()).callOnActivityResult(111, Activity.RESULT_OK, Intent())
        Host.idle()
        assertQueued(uid, answer(8, uid))
    }

    @Test
    fun cancelledCaptureRemovesItsRowAndAMissingPhotoSavesNothing() {
        val uid = Host.signIn("+15550000803")
        val a = open(activity_measure_answer_image::class.java, 8)
        // Counts the image rows, to show that a failed or cancelled capture leaves no row behind.
        val rows = { app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count } }
        val before = rows()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        a.v<View>(R.id.fab_CaptureImage).performClick() // no camera app
        Host.idle()
        // When no camera can take the request, no row is left behind.
        assertEquals(before, rows())
        // A cancelled capture removes the row it made, bringing the count back to before.
        shadowOf(a).receiveResult(capture(a, R.id.fab_CaptureImage, MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null)
        assertEquals(before, rows())

        val camera = capture(a, R.id.fab_CaptureImage, MediaStore.ACTION_IMAGE_CAPTURE)
        // Deleting the row before the result simulates a photo that never arrived: the screen
        // shows the generic error toast and saves no answer.
        app.contentResolver.delete(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, null, null)
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, Intent())
        Host.idle()
        assertEquals(a.getString(R.string.AlertDialog_Generic_Error_Content), ShadowToast.getTextOfLatestToast())
        assertTrue(Seen.docs("answers/by_user/p8/$uid/m8").isEmpty())
    }

    @Test
    fun videoAnswerPlaysTheCapturedClipAndQueuesTheFile() {
        val uid = Host.signIn("+15550000901")
        val a = open(activity_measure_answer_video::class.java, 9)
        val camera = capture(a, R.id.fab_CaptureVideo, MediaStore.ACTION_VIDEO_CAPTURE)
        // The clip is its own row, passed as the result's data URI instead of through
        // EXTRA_OUTPUT.
        val clip = app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                ContentValues().apply { put(MediaStore.Video.Media.MIME_TYPE, "video/mp4") })!!
        record(clip)
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, Intent().setData(clip))
        Host.idle()
        val saved = answer(9, uid)
        val player = shadowOf(a.v<VideoView>(R.id.videoView_AnswerVideo))
        // The player is given the saved file's URI and is started.
        assertEquals(saved.local_file_url to ShadowVideoView.START, player.videoURIString to player.currentVideoState)
        assertQueued(uid, saved)
    }
}
