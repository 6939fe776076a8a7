// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth): keeps the signed-in user in a
// static field for the life of the process.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    val currentUser: FirebaseUser? get() = user

    fun signOut() {
        user = null
    }

    /** Signs a phone number in; the uid is derived from its digits. Used by the AuthUI stand-in. */
    fun signInWithPhoneNumber(phoneNumber: String): FirebaseUser {
        val signedIn = FirebaseUser("uid-" + phoneNumber.filter { it.isDigit() }, phoneNumber)
        user = signedIn
        return signedIn
    }

    companion object {
        private val instance = FirebaseAuth()
        @Volatile private var user: FirebaseUser? = null

        @JvmStatic fun getInstance() = instance
    }
}
