/*
 * Tests activity_login under Robolectric, mostly against the backend from Host.startBackend, plus
 * a local HttpServer for an unexpected response code. Each login signs in with a phone number
 * first, then opens the screen with a token extra. A test fills the e-mail and password fields and
 * taps Login. It then checks the started activity, a titled MaterialDialog, the field errors, a
 * toast, the saved prefs and the FirebaseAuth user. Servers started during a test are stopped
 * through stops afterwards.
 */
package activities

import agency.redefine.mtracker.R
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.support.design.widget.TextInputLayout
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpServer
import helpers.ApiServerConnection
import helpers.Host
import helpers.mySharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Stop actions gathered during a test; stopServers runs them all after it, even when an
     * assertion failed.
     */
    private val stops = ArrayList<() -> Unit>()

    @After
    fun stopServers() = stops.forEach { it() }

    /** The login screen as the splash opens it, for a user signed in with this phone number. */
    private fun login(phone: String): activity_login {
        Host.signIn(phone)
        return Robolectric.buildActivity(activity_login::class.java,
                Intent(app, activity_login::class.java).putExtra("my_token", "nothing")).setup().get()
    }

    private fun activity_login.tapLogin(email: String, password: String) {
        findViewById<EditText>(R.id.editText_UserEmailAddress)!!.setText(email)
        findViewById<EditText>(R.id.editText_UserPassword)!!.setText(password)
        findViewById<android.view.View>(R.id.button_Login)!!.performClick()
    }

    private fun activity_login.error(layout: Int) = findViewById<TextInputLayout>(layout)!!.error?.toString()

    /**
     * Polls until the latest dialog is a MaterialDialog whose title equals the string resource; a
     * dialog of any other type counts as not shown yet.
     */
    private fun waitForDialog(title: Int) = Host.waitFor("dialog") {
        (ShadowDialog.getLatestDialog() as? MaterialDialog)?.titleView?.text == app.getString(title)
    }

    @Test
    fun rightPasswordLogsInAndOpensMain() {
        stops.add(Host.startBackend()::stop)
        val a = login("+15550000001")
        // The surrounding spaces are dropped: the signed-in FirebaseAuth user afterwards has the
        // trimmed address.
        a.tapLogin(" field.user@example.com ", "secret123")
        Host.waitFor("main screen") { a.isFinishing }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(activity_main::class.java.name, next.component!!.className)
        // After success, key 5 holds backend user id 1, key 6 the username, and key 8 is true.
        assertEquals("1", mySharedPrefs.getValues(app, "5"))
        assertEquals("fielduser", mySharedPrefs.getValues(app, "6"))
        assertTrue(mySharedPrefs.getBooleanValues(app, "8"))
        assertEquals("field.user@example.com", FirebaseAuth.getInstance().currentUser!!.email)
    }

    @Test
    fun inputChecksAndOffline() {
        val invalid = app.getString(R.string.InvalidOrMissing_Values)
        val a = login("+15550001201")
        // A password of spaces is missing; the e-mail is not checked until the password is given.
        a.tapLogin("not-an-email", "   ")
        assertEquals(invalid, a.error(R.id.input_layout_Password))
        assertNull(a.error(R.id.input_layout_EmailAddress))
        // With a password given, each of the bad addresses (no at-sign, empty, containing a space)
        // sets the e-mail error, and the earlier password error clears.
        for (bad in listOf("not-an-email", "", "a b@c.com")) {
            a.tapLogin(bad, "pw")
            assertEquals(bad, invalid, a.error(R.id.input_layout_EmailAddress))
        }
        assertNull(a.error(R.id.input_layout_Password))
        // With no active network, the input passes validation but the tap only toasts, and no
        // dialog is ever created.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        a.tapLogin("someone@example.com", "pw")
        assertNull(a.error(R.id.input_layout_EmailAddress))
        assertEquals(app.getString(R.string.isNetworkConnected_No), ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun serverCodesGiveDialogsOrSignOut() {
        stops.add(Host.startBackend()::stop)
        // Key 8 starts true so the test can see the wrong-password answer clear it.
        mySharedPrefs.setBooleanValues(app, "8", true)
        // 0: the sample user with a wrong password.
        val wrong = login("+15550000001")
        wrong.tapLogin("field.user@example.com", "wrong")
        waitForDialog(R.string.AlertDialog_Login_Error_Title)
        assertFalse(mySharedPrefs.getBooleanValues(app, "8"))
        assertFalse(wrong.isFinishing)

        // 2: neither the phone number nor the e-mail belongs to a user.
        val unknown = login("+15550001202")
        unknown.tapLogin("nobody@example.com", "secret123")
        waitForDialog(R.string.AlertDialog_Login_Account_Not_Exist_Error_Title)

        // Any other code: signed out and back to the splash.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.createContext("/") { ex -> ex.sendResponseHeaders(200, 10); ex.responseBody.use { it.write("{\"code\":5}".toByteArray()) } }
        server.start()
        stops.add { server.stop(0) }
        // Server_Url is repointed for the rest of the test, so later logins reach this server, and
        // after its stop they reach nothing.
        ApiServerConnection.Server_Url = "http://127.0.0.1:" + server.address.port
        mySharedPrefs.setBooleanValues(app, "8", true)
        val other = login("+15550001203")
        other.tapLogin("field.user@example.com", "secret123")
        Host.waitFor("splash") { other.isFinishing }
        assertEquals(activity_splash::class.java.name, shadowOf(other).nextStartedActivity.component!!.className)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(mySharedPrefs.getBooleanValues(app, "8"))

        // A network error (the server is gone) closes the progress dialog, so Login can be tapped again.
        server.stop(0)
        val failed = login("+15550001204")
        failed.tapLogin("field.user@example.com", "secret123")
        // The progress dialog is captured right after the tap, so the wait follows that dialog
        // closing rather than any later one.
        val progress = ShadowDialog.getLatestDialog()
        Host.waitFor("dialog closed") { !progress.isShowing }
    }
}
