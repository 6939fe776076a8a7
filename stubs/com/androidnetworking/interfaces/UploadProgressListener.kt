// Stand-in for com.androidnetworking.interfaces.UploadProgressListener (Fast Android Networking).
package com.androidnetworking.interfaces

fun interface UploadProgressListener {
    fun onProgress(bytesUploaded: Long, totalBytes: Long)
}
