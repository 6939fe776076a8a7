// Stand-in for com.firebase.ui.auth.AuthUI (FirebaseUI Auth): builds the intent of the phone sign-in
// screen (PhoneSignInActivity, found by its action) and signs out of the FirebaseAuth stand-in.
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth

class AuthUI private constructor() {

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    fun signOut(context: Context): Task<Void> {
        FirebaseAuth.getInstance().signOut()
        return Tasks.forResult(null)
    }

    class SignInIntentBuilder internal constructor() {
        private var providers: List<IdpConfig> = emptyList()

        fun setAvailableProviders(idpConfigs: List<IdpConfig>) = apply { providers = idpConfigs }
        // Smart Lock keeps credentials in Google Play services; the stand-in has none.
        fun setIsSmartLockEnabled(enableCredentials: Boolean, enableHints: Boolean) = this
        fun build(): Intent = Intent(PhoneSignInActivity.ACTION)
    }

    class IdpConfig private constructor(val providerId: String) {
        class PhoneBuilder {
            fun build() = IdpConfig("phone")
        }
    }

    companion object {
        private val instance = AuthUI()

        @JvmStatic fun getInstance() = instance
    }
}
