// Stand-in for com.google.firebase.storage.UploadTask and OnProgressListener: a play-services Task of the
// copy made by StorageReference.putFile, with progress listeners.
package com.google.firebase.storage

import android.app.Activity
import android.net.Uri
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.Executor

/**
 * Wraps a play-services TaskCompletionSource that StorageReference.putFile completes on the main
 * thread, plus progress listeners. Unlike Firebase's UploadTask, it has no pause, resume or
 * cancel, and progress is reported once, with the final byte count, not during the upload.
 */
fun interface OnProgressListener<ProgressT> {
    fun onProgress(snapshot: ProgressT)
}

class UploadTask internal constructor() : Task<UploadTask.TaskSnapshot>() {
    class TaskSnapshot internal constructor(
        val bytesTransferred: Long,
        val totalByteCount: Long,
        val uploadSessionUri: Uri?,
        val metadata: StorageMetadata?
    )

    private val source = TaskCompletionSource<TaskSnapshot>()
    private val progressListeners = ArrayList<OnProgressListener<in TaskSnapshot>>()

    /** Called on the main thread: progress listeners hear the final byte count, then the task succeeds. */
    internal fun succeed(snapshot: TaskSnapshot) {
        progressListeners.forEach { it.onProgress(snapshot) }
        source.setResult(snapshot)
    }

    internal fun fail(e: Exception) = source.setException(e)

    fun addOnProgressListener(listener: OnProgressListener<in TaskSnapshot>): UploadTask {
        progressListeners.add(listener)
        return this
    }

    override fun isComplete() = source.task.isComplete
    override fun isSuccessful() = source.task.isSuccessful
    override fun isCanceled() = source.task.isCanceled
    override fun getResult(): TaskSnapshot? = source.task.result
    override fun <X : Throwable?> getResult(exceptionType: Class<X>): TaskSnapshot? = source.task.getResult(exceptionType)
    override fun getException() = source.task.exception

    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): UploadTask =
        apply { source.task.addOnSuccessListener(listener) }
    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>): UploadTask =
        apply { source.task.addOnSuccessListener(executor, listener) }
    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>): UploadTask =
        apply { source.task.addOnSuccessListener(activity, listener) }
    override fun addOnFailureListener(listener: OnFailureListener): UploadTask =
        apply { source.task.addOnFailureListener(listener) }
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): UploadTask =
        apply { source.task.addOnFailureListener(executor, listener) }
    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener): UploadTask =
        apply { source.task.addOnFailureListener(activity, listener) }
}
