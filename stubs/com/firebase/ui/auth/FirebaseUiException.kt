// Stand-in for com.firebase.ui.auth.FirebaseUiException (FirebaseUI Auth): a sign-in error with its code.
package com.firebase.ui.auth

class FirebaseUiException(private val code: Int) : Exception("sign-in failed, code $code") {
    fun getErrorCode() = code
}
