// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth): the signed-in user held in memory.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser(val uid: String, val phoneNumber: String?) {
    var email: String? = null
        private set

    fun updateEmail(email: String): Task<Void> {
        this.email = email
        return Tasks.forResult(null)
    }
}
