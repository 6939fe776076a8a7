/*
 * Prints the stack trace when the task it is attached to fails.
 */
package services

import com.google.android.gms.tasks.OnFailureListener

object UploadQuestionInterviewAnswerFailure3 : OnFailureListener {
    override fun onFailure(e: Exception) {


        e.printStackTrace()

    }
}
