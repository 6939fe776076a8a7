// Stand-in for com.google.firebase.storage (FirebaseStorage, StorageReference, StorageMetadata, Cloud
// Storage for Firebase): objects are copies of the uploaded files under <files dir>/storage/<bucket>/<path>.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

class FirebaseStorage private constructor(private val bucket: String) {
    val reference: StorageReference get() = StorageReference(this, "")

    internal fun fileOf(path: String): File {
        val ctx = checkNotNull(context) { "FirebaseStorage.context is not set" }
        return File(ctx.filesDir, "storage/$bucket/$path")
    }

    companion object {
        /** The app context whose files dir holds the stored objects and whose resolver reads content uris. */
        @JvmStatic var context: Context? = null
            set(value) { field = value?.applicationContext ?: value }

        /** url is the bucket address, e.g. gs://bucket-name. */
        @JvmStatic fun getInstance(url: String) = FirebaseStorage(url.removePrefix("gs://").trim('/'))
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {
    fun child(pathString: String) =
        StorageReference(storage, (path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /** Uri of the stored copy; fails when nothing was stored under this path. */
    val downloadUrl: Task<Uri> get() {
        val source = TaskCompletionSource<Uri>()
        val file = try { storage.fileOf(path) } catch (e: IllegalStateException) { null }
        Handler(Looper.getMainLooper()).post {
            if (file != null && file.isFile) source.setResult(Uri.fromFile(file))
            else source.setException(FileNotFoundException("Object does not exist at location: $path"))
        }
        return source.task
    }

    /** Copies the file or content uri here; progress and the result are reported on the main thread. */
    fun putFile(uri: Uri): UploadTask {
        val task = UploadTask()
        val outcome: Any = try {
            val target = storage.fileOf(path)
            target.parentFile?.mkdirs()
            val input = if (uri.scheme == null || uri.scheme == "file") FileInputStream(uri.path!!)
            else FirebaseStorage.context!!.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
            val bytes = input.use { i -> target.outputStream().use { i.copyTo(it) } }
            UploadTask.TaskSnapshot(bytes, bytes, Uri.fromFile(target), StorageMetadata(this))
        } catch (e: Exception) {
            e
        }
        Handler(Looper.getMainLooper()).post {
            if (outcome is UploadTask.TaskSnapshot) task.succeed(outcome) else task.fail(outcome as Exception)
        }
        return task
    }
}

class StorageMetadata internal constructor(val reference: StorageReference?)
