// Stand-in for com.firebase.ui.auth.IdpResponse (FirebaseUI Auth): the outcome of the sign-in screen,
// carried in its result intent.
package com.firebase.ui.auth

import android.content.Intent

class IdpResponse(val phoneNumber: String?, private val err: FirebaseUiException?) {
    /** Phone sign-in has no identity-provider token. */
    val idpToken: String? get() = null

    fun getError() = err

    fun toIntent(): Intent = Intent().putExtra(EXTRA_PHONE, phoneNumber).putExtra(EXTRA_ERROR, err?.getErrorCode() ?: -1)

    companion object {
        private const val EXTRA_PHONE = "com.firebase.ui.auth.phone"
        private const val EXTRA_ERROR = "com.firebase.ui.auth.error"

        @JvmStatic fun fromResultIntent(data: Intent?): IdpResponse? {
            if (data == null || !data.hasExtra(EXTRA_ERROR)) return null
            val code = data.getIntExtra(EXTRA_ERROR, -1)
            return IdpResponse(data.getStringExtra(EXTRA_PHONE), if (code >= 0) FirebaseUiException(code) else null)
        }
    }
}
