// Stand-in for FirebaseUI Auth's phone sign-in screens: a phone number field and a "Sign in" button.
// Signing in puts the number into the FirebaseAuth stand-in and returns RESULT_OK with an IdpResponse.
package com.firebase.ui.auth

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.firebase.auth.FirebaseAuth

/**
 * Unlike FirebaseUI, which verifies the number by an SMS code, this screen signs in any input
 * containing a digit at once. With no active network it cancels with NO_NETWORK.
 */
class PhoneSignInActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val phone = EditText(this).apply {
            hint = "Phone number"
            inputType = InputType.TYPE_CLASS_PHONE
        }
        val signIn = Button(this).apply { text = "Sign in" }
        signIn.setOnClickListener {
            val number = phone.text.toString().trim()
            @Suppress("DEPRECATION")
            val online = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
            when {
                number.none { it.isDigit() } -> phone.error = "Enter a phone number"
                !online -> {
                    setResult(RESULT_CANCELED, IdpResponse(null, FirebaseUiException(ErrorCodes.NO_NETWORK)).toIntent())
                    finish()
                }
                else -> {
                    FirebaseAuth.getInstance().signInWithPhoneNumber(number)
                    setResult(RESULT_OK, IdpResponse(number, null).toIntent())
                    finish()
                }
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(phone)
            addView(signIn)
        })
    }

    companion object {
        const val ACTION = "com.firebase.ui.auth.PHONE_SIGN_IN"
    }
}
