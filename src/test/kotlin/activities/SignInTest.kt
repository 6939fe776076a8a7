/*
 * Robolectric tests of the launcher splash's sign-in path. The splash waits three seconds and then
 * asks for the phone sign-in screen. Depending on the result and the stored flag, it starts the
 * login screen, starts the main screen or shows a toast. splashAfterWait drives the main looper
 * past the wait. signInThroughScreen must come after it: it takes the request the splash recorded,
 * runs the sign-in screen with a typed number and hands that screen's result code and intent back
 * to the splash.
 */
package activities

import agency.redefine.mtracker.R
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.FirebaseUiException
import com.firebase.ui.auth.IdpResponse
import com.firebase.ui.auth.PhoneSignInActivity
import com.google.firebase.auth.FirebaseAuth
import helpers.Host
import helpers.mySharedPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * A custom getter, so each use calls RuntimeEnvironment.getApplication() again instead of
     * keeping one instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Starts the launcher screen and lets its 3 s wait pass; returns the splash. */
    private fun splashAfterWait(): activity_splash {
        val splash = Robolectric.buildActivity(activity_splash::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        // 2900 ms plus the 100 ms below makes 3000 ms; the check in between fails if the splash
        // starts anything before the full wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull("nothing before 3 s", shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return splash
    }

    /** Types a number into the sign-in screen, taps "Sign in" and hands its result back to the splash. */
    private fun signInThroughScreen(splash: activity_splash, phone: String) {
        // Reading nextStartedActivityForResult removes that start from the shadow's queue, so
        // later reads see only what the splash starts after this point.
        val request = shadowOf(splash).nextStartedActivityForResult.intent
        assertEquals(PhoneSignInActivity.ACTION, request.action)
        val screen = Robolectric.buildActivity(PhoneSignInActivity::class.java, Intent(request)).setup().get()
        // The form is found by position: child 0 of the form must be the number field and child 1
        // the button, or these casts and the click fail.
        val form = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (form.getChildAt(0) as EditText).setText(phone)
        form.getChildAt(1).performClick()
        // The original request intent is passed back so the splash's result handler sees its own
        // request; Host.idle then runs the work the splash queued in response.
        shadowOf(splash).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        Host.idle()
    }

    @Test
    fun signedOutUserSignsInAndGoesToLogin() {
        FirebaseAuth.getInstance().signOut()
        val splash = splashAfterWait()
        signInThroughScreen(splash, "+1 555 000 1101")
        // The expected uid is the typed number with the plus and spaces dropped: "+1 555 000 1101"
        // gives "uid-15550001101".
        assertEquals("uid-15550001101", FirebaseAuth.getInstance().currentUser!!.uid)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(activity_login::class.java.name, next.component!!.className)
        assertTrue(next.hasExtra("my_token"))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun failedSignInShowsToasts() {
        FirebaseAuth.getInstance().signOut()
        // Offline: the sign-in screen answers NO_NETWORK.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        val splash = splashAfterWait()
        signInThroughScreen(splash, "+15550001102")
        // With no active network the splash toasts no_internet_connection and no user is signed
        // in.
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)

        // Backing out of the sign-in screen gives no response.
        val request = Intent(PhoneSignInActivity.ACTION)
        // A cancelled result with no data intent maps to the sign_in_cancelled toast; a response
        // carrying UNKNOWN_ERROR maps to unknown_error.
        shadowOf(splash).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.sign_in_cancelled), ShadowToast.getTextOfLatestToast())

        shadowOf(splash).receiveResult(request, Activity.RESULT_CANCELED,
                IdpResponse(null, FirebaseUiException(ErrorCodes.UNKNOWN_ERROR)).toIntent())
        assertEquals(app.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun signedInUserGoesToMainOnlyWhenLoggedIn() {
        Host.signIn("+15550001103")
        mySharedPrefs.setBooleanValues(app, "8", false)
        // Each splashAfterWait builds a new splash, so the second run reads the flag written just
        // before it.
        val toLogin = shadowOf(splashAfterWait()).nextStartedActivity
        assertEquals(activity_login::class.java.name, toLogin.component!!.className)
        // With the flag false, the login screen gets "nothing" as its my_token extra instead of a
        // token.
        assertEquals("nothing", toLogin.getStringExtra("my_token"))

        mySharedPrefs.setBooleanValues(app, "8", true)
        val toMain = shadowOf(splashAfterWait()).nextStartedActivity
        assertEquals(activity_main::class.java.name, toMain.component!!.className)
    }
}
