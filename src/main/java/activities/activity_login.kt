/*
 * Signs the user in to the API server after Firebase authentication. The Login button validates
 * the password and email, checks for a network connection, then posts the credentials together
 * with the Firebase phone number and uid. On code 1 it stores the server user id and username in
 * shared preferences, sets analytics properties, starts a Firebase email update and opens
 * activity_main. Codes 0 and 2 show error dialogs, and any other code signs out and returns to
 * activity_splash. Each attempt creates its own progress dialog, which the response callbacks
 * close.
 */
package activities

import agency.redefine.mtracker.R

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View

import com.afollestad.materialdialogs.MaterialDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.crashlytics.android.Crashlytics
import com.firebase.ui.auth.AuthUI
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import helpers.ApiServerConnection
import helpers.GetUserID
import helpers.GetUserPhonenumber
import helpers.isNetworkConnected
import helpers.isValidEmail
import helpers.showtoast
import helpers.mySharedPrefs

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONObject

/**
 * Uses the synthetic view bindings from activity_login for the button, the text fields and their
 * input layouts.
 */
class activity_login : AppCompatActivity() {


  /**
   * Created in onCreate and used later by the login callbacks to log login_to_server events and
   * set user properties.
   */
  internal var mFirebaseAnalytics: FirebaseAnalytics? = null
  private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
  internal val auth: FirebaseAuth = FirebaseAuth.getInstance()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_login)

    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
    // Force-unwraps GetUserID, so a signed-in Firebase user is expected before this screen opens.
    mFirebaseAnalytics!!.setUserProperty("firebaseuid", GetUserID()!!)

    button_Login.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        // Because && short-circuits, the email is validated, and its error shown, only after the
        // password passes.
        if (Validate_Password() && Validate_Email()) {
          val password = editText_UserPassword.text.toString().trim()
          val email = editText_UserEmailAddress.text.toString().trim()

          // Without a connection no request is sent and a toast explains why.
          if (isNetworkConnected(this@activity_login)) {
            NewLogin(email, password)
          } else {
            resources.getString(R.string.isNetworkConnected_No).showtoast(this@activity_login)
          }

        }
      }
    })
  }

  /**
   * Any non-blank trimmed password passes. A blank one puts an error on its input layout; a valid
   * one clears it.
   */
  fun Validate_Password(): Boolean {

    var ifValidated: Boolean
    if (editText_UserPassword.text.toString().trim().length > 0) {
      ifValidated = true
      input_layout_Password.isErrorEnabled = false
    } else {
      ifValidated = false
      input_layout_Password.error = getString(R.string.InvalidOrMissing_Values)
    }
    return ifValidated
  }

  /**
   * Validity is decided by the isValidEmail string extension on the trimmed text, which also sets
   * or clears the field's error.
   */
  fun Validate_Email(): Boolean {

    var ifValidated: Boolean
    if (editText_UserEmailAddress.text.toString().trim().isValidEmail()) {
      ifValidated = true
      input_layout_EmailAddress.isErrorEnabled = false
    } else {
      ifValidated = false
      input_layout_EmailAddress.error = getString(R.string.InvalidOrMissing_Values)
    }

    return ifValidated
  }


  /**
   * The progress dialog is local to this call and captured by the response callbacks, which close
   * it.
   */
  fun NewLogin(identity: String, password: String) {

    // showing refresh animation before making http call
    val pDialog = MaterialDialog.Builder(this)
      .title(R.string.ProgressDialog_Title)
      .titleColor(ContextCompat.getColor(this,R.color.colorWhite))
      .content(R.string.Please_Wait)
      .contentColor(ContextCompat.getColor(this,R.color.colorWhite))
      .progress(true, 0)
      .cancelable(false)
      .backgroundColor(ContextCompat.getColor(this, com.firebase.ui.auth.R.color.colorPrimaryDark))
      .progressIndeterminateStyle(true).show()



    // Sends identity, password, the Firebase phone number and the Firebase uid. GetUserPhonenumber
    // is force-unwrapped.
    AndroidNetworking.post(ApiServerConnection.Api_login_Url("phone_login"))
      .addBodyParameter("identity", identity)
      .addBodyParameter("password", password)
      .addBodyParameter("phonenumber", GetUserPhonenumber()!!)
      .addBodyParameter("firebaseuid", GetUserID()!!)
      .addHeaders("Accept", "application/json")
      .addHeaders("Content-Type", "application/json")
      .setTag("login")
      .setPriority(Priority.MEDIUM)
      .build()
      .getAsJSONObject(object : JSONObjectRequestListener {
        override fun onResponse(response: JSONObject) {

          try {
            val obj = JSONObject(response.toString())

            Log.i("#3213123",response.toString())


            // The server's "code" chooses the outcome: 0 means failure, 1 means success, 2 means
            // no account, and anything else triggers sign-out.
            when  (obj.getInt("code")) {
              0 -> {
                // Failure clears the login flag in preferences key "8". The analytics event is
                // logged only when the user taps OK.
                pDialog!!.dismiss()
                // Failed to login
                mySharedPrefs.setBooleanValues(this@activity_login, "8", false)

                MaterialDialog.Builder(this@activity_login)
                  .title(R.string.AlertDialog_Login_Error_Title)
                  .titleColor(ContextCompat.getColor(this@activity_login,R.color.colorWhite))
                  .cancelable(false)
                  .content(R.string.AlertDialog_Login_Error_Content)
                  .contentColor(ContextCompat.getColor(this@activity_login,R.color.colorWhite))
                  .backgroundColor(ContextCompat.getColor(this@activity_login, com.firebase.ui.auth.R.color.colorPrimaryDark))
                  .positiveText(R.string.Ok)
                  .onPositive { dialog, which ->

                    val params = Bundle()
                    params.putInt("code", 0)
                    params.putString("message", "Failed")


                    mFirebaseAnalytics!!.logEvent("login_to_server", params)

                  }.show()

              }
              // userid is read with getInt, so a non-numeric value throws and lands in the catch
              // below. The id saved under key "5" is the one fragment_Projects later sends as
              // user_id.
              1 -> {
                // Successfully logged in
                // Store Username & userId in shared preferences and
                // Firebase Analytics
                val user_id = obj.getInt("userid")
                val username = obj.getString("username")

                // Save userID
                mySharedPrefs.setValues(this@activity_login, "5", user_id.toString())

                // Save Username
                mySharedPrefs.setValues(this@activity_login, "6", username.toString())

                // Set login bool to true
                mySharedPrefs.setBooleanValues(this@activity_login, "8", true)

                // successfully received value
                val params = Bundle()
                params.putInt("code", 1)
                params.putString("message", "Successful")

                mFirebaseAnalytics!!.logEvent("login_to_server", params)
                mFirebaseAnalytics!!.setUserProperty("uid", user_id.toString())
                mFirebaseAnalytics!!.setUserProperty("username", username)

                  // Update the email on the FirebaseUser account
                auth.currentUser?.let { currentUser ->

                    var updateEmailTask = currentUser.updateEmail(identity)

                    // The email update runs in the background. The activity opens the main screen
                    // and finishes without waiting for it, so its toasts may appear after
                    // navigation.
                    updateEmailTask?.addOnCompleteListener{ task ->
                      if(task.isSuccessful){

                          "User email address updated.".showtoast(this@activity_login)
                      }else{
                        pDialog.dismiss()
                        "Failed to update try again.".showtoast(this@activity_login)
                      }
                    }

                  }



                pDialog!!.dismiss()
                // Passes the username and user id to activity_main as extras, then finishes so
                // Back does not return to login.
                startActivity(Intent(this@activity_login, activity_main::class.java)
                  .putExtra("username",username)
                  .putExtra("userid",user_id.toString()))

                finish()
              }

              // For a missing account the login flag is cleared only when OK is tapped. The
              // progress dialog is closed by the dismiss after the when block.
              2 -> {
                // Failed, will need to signout register.
                MaterialDialog.Builder(this@activity_login)
                  .title(R.string.AlertDialog_Login_Account_Not_Exist_Error_Title)
                  .titleColor(ContextCompat.getColor(this@activity_login,R.color.colorWhite))
                  .cancelable(false)
                  .content(R.string.AlertDialog_Login_Account_Not_Exist_Error_Content)
                  .contentColor(ContextCompat.getColor(this@activity_login,R.color.colorWhite))
                  .backgroundColor(ContextCompat.getColor(this@activity_login, com.firebase.ui.auth.R.color.colorPrimaryDark))
                  .positiveText(R.string.Ok)
                  .onPositive { dialog, which ->

                    val params = Bundle()
                    params.putInt("code", 2)
                    params.putString("message", "Failed")


                    mFirebaseAnalytics!!.logEvent("login_to_server", params)

                    // Set login bool to false
                    mySharedPrefs.setBooleanValues(this@activity_login, "8", false)


                  }.show()

              }
              else -> {

                // Any other code clears the login flag, signs out through AuthUI, and opens the
                // splash screen only after sign-out completes.
                pDialog.dismiss()
                // Something totally went wrong
                // Not critical, sign out of Firebase Auth
                // and return to splash.
                mySharedPrefs.setBooleanValues(this@activity_login, "8", false)

                Crashlytics.log("fun Login(identity:String,password:String) :: Something went totally wrong")
                AuthUI.getInstance()
                  .signOut(this@activity_login)
                  .addOnCompleteListener {

                    startActivity(Intent(this@activity_login, activity_splash::class.java))

                    finish()

                  }

              }
            }

            // Runs after every branch, closing the dialog for branches that did not already, such
            // as code 2.
            pDialog!!.dismiss()

          } catch (e: Exception) {
            // Any exception while handling the response, such as a missing field, closes the
            // dialog and is reported to Crashlytics.
            pDialog.dismiss()
            Crashlytics.logException(e)
          }

        }

        // Network and HTTP failures close the dialog, so Login can be tapped again, and are logged
        // to Crashlytics and logcat.
        override fun onError(error: ANError) {
          pDialog.dismiss()
          error.printStackTrace()
          Crashlytics.logException(error)

          Log.i("#3213123",error.toString())

        }
      })

  }
}
