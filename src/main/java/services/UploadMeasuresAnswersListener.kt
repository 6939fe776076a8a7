/*
 * Reads the JSON reply to a network request that posted answers, and on a success code marks two
 * Firestore documents inactive. With code 1, it updates refAnswers first and updates refAllAnswers
 * only after that write succeeds, so the second document is never marked without the first.
 */
package services

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import helpers.STATUS_INACTIVE
import org.json.JSONObject

/**
 * Listener to validate result from sending the answers to
 * an external server;
 * if succeeded then mark them inactive on firebase
 */
class UploadMeasuresAnswersListener(
    private val refAnswers: DocumentReference,
    private val refAllAnswers: DocumentReference
) : JSONObjectRequestListener {
    override fun onResponse(response: JSONObject) {

        // getInt throws JSONException if "code" is missing or cannot be read as an int; codes
        // other than 1 change nothing.
        val result = response.getInt("code")
        when (result) {
            0 -> {
            }
            1 -> {
                refAnswers.update("status_is_active", STATUS_INACTIVE).addOnSuccessListener {

                    // Either step's failure only prints a stack trace, so if this second write
                    // fails, refAnswers stays inactive while refAllAnswers stays active.
                    refAllAnswers.update("status_is_active", STATUS_INACTIVE).addOnSuccessListener(
                        OnSuccessListener<Void> { }).addOnFailureListener {
                            it.printStackTrace()
                        }
                }.addOnFailureListener {
                    it.printStackTrace()
                }
            }
        }


    }

    override fun onError(error: ANError) {
        error.printStackTrace()

        // A network error is logged, and both documents keep their current status.
        Crashlytics.logException(error)
    }
}
