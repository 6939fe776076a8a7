/*
 * Splash screen that waits SPLASH_DELAY and then routes the user. onCreate posts mRunnable on a
 * Handler, and onDestroy removes it. With no Firebase user, mRunnable starts FirebaseUI phone
 * sign-in. onActivityResult handles that sign-in: it logs a login_to_firebase analytics event with
 * code 1 or 0 and, on success, moves to activity_login with the IdP token. A user who is already
 * signed in goes to activity_main or activity_login, depending on a saved boolean preference.
 */
package activities

import agency.redefine.mtracker.R
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import helpers.mySharedPrefs
import helpers.showtoast
import java.util.Arrays

class activity_splash : AppCompatActivity() {

    private var mDelayHandler: Handler? = null
    private val SPLASH_DELAY: Long = 3000 //3 seconds
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Request code that links the sign-in result back to onActivityResult.
     */
    private val RC_SIGN_IN = 123
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    internal val mRunnable: Runnable = Runnable {
        // Skips routing if the activity is already closing when the delay ends.
        if (!isFinishing) {
            // This value is only used when a Firebase user exists; a null stored value would throw
            // at the !! below.
            val UserIsLogged = mySharedPrefs.getBooleanValues(this, "8")
            if (auth.currentUser == null) {
                // Phone number is the only provider; Smart Lock is enabled for both credentials
                // and hints.
                startActivityForResult(AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(Arrays.asList(AuthUI.IdpConfig.PhoneBuilder().build()))
                        .setIsSmartLockEnabled(true, true).build(), RC_SIGN_IN)

            } else if (UserIsLogged!!)
            {
                startActivity(Intent(applicationContext, activity_main::class.java))
                finish()
            } else {
                // The literal "nothing" is sent as my_token because no fresh IdP token exists on
                // this path.
                startActivity(Intent(this, activity_login::class.java).putExtra("my_token", "nothing"))
                finish()
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        mDelayHandler = Handler()

        mDelayHandler!!.postDelayed(mRunnable, SPLASH_DELAY)
    }

    public override fun onDestroy() {
        if (mDelayHandler != null) {
            // Removing the pending runnable keeps it from starting other activities after this one
            // is destroyed.
            mDelayHandler!!.removeCallbacks(mRunnable)
        }

        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            // FirebaseUI returns null here when the user backs out of sign-in, which the else
            // branch treats as a cancel.
            val response = IdpResponse.fromResultIntent(data)

            if (resultCode == Activity.RESULT_OK) {
                val response = IdpResponse.fromResultIntent(data)
                var bundle = Bundle()
                bundle.putInt("code", 1)
                bundle.putString("message", "Successful")
                mFirebaseAnalytics!!.logEvent("login_to_firebase", bundle)

                // idpToken may be null; it is passed through unchanged.
                startActivity(Intent(this, activity_login::class.java).putExtra("my_token", response?.idpToken))
                finish()

                return
            } else {
                if (response == null) {
                    getString(R.string.sign_in_cancelled).showtoast(this)
                    var bundle = Bundle()
                    bundle.putInt("code", 0)
                    bundle.putString("message", getString(R.string.sign_in_cancelled))
                    mFirebaseAnalytics!!.logEvent("login_to_firebase", bundle)
                    return
                }

                // The !! assumes that any non-null response with a failed result carries an error.
                if (response!!.getError()!!.getErrorCode() == ErrorCodes.NO_NETWORK) {
                    getString(R.string.no_internet_connection).showtoast(this)
                    var bundle = Bundle()
                    bundle.putInt("code", 0)
                    bundle.putString("message", getString(R.string.no_internet_connection))
                    mFirebaseAnalytics!!.logEvent("login_to_firebase", bundle)
                    return
                }

                if (response!!.getError()!!.getErrorCode() == ErrorCodes.UNKNOWN_ERROR) {
                    getString(R.string.unknown_error).showtoast(this)
                    var bundle = Bundle()
                    bundle.putInt("code", 0)
                    bundle.putString("message", getString(R.string.unknown_error))
                    mFirebaseAnalytics!!.logEvent("login_to_firebase", bundle)
                    return
                }
            }

            // Reached only for a failed result whose error code is neither NO_NETWORK nor
            // UNKNOWN_ERROR; it shows a toast but logs no analytics event.
            getString(R.string.unknown_error).showtoast(this)
        }
    }

}
