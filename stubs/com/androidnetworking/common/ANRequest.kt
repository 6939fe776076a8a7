// Stand-in for com.androidnetworking.common.ANRequest (Fast Android Networking): sends the request with
// HttpURLConnection on a background thread and answers on the main thread as a JSONObject or an ANError.
package com.androidnetworking.common

import android.os.Handler
import android.os.Looper
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.UploadProgressListener
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Each getAsJSONObject call runs on its own new thread, with no queue, cache or cancelling, and
 * posts a JSONObject or an ANError to the main thread. Every request is a POST. Form fields are
 * URL-encoded. Multipart bodies are streamed at a fixed length summed from part headers, file
 * sizes, CRLFs and the closing boundary, with each file part typed application/octet-stream.
 * Progress is posted after every write, files in 64 KB chunks. A status of 400 or more becomes an
 * ANError with the code and error body.
 */
class ANRequest private constructor(private val b: Builder) {

    class Builder(internal val url: String, internal val multipart: Boolean) {
        internal val headers = LinkedHashMap<String, String>()
        internal val params = LinkedHashMap<String, String>()
        internal val files = LinkedHashMap<String, File>()

        fun addBodyParameter(key: String, value: String?) = apply { if (value != null) params[key] = value }
        fun addMultipartParameter(key: String, value: String?) = apply { if (value != null) params[key] = value }
        fun addMultipartFile(key: String?, file: File) = apply { files[key ?: file.name] = file }
        fun addHeaders(key: String, value: String) = apply { headers[key] = value }
        // Tag and priority only order and cancel requests in the library; each request here runs at once.
        fun setTag(tag: Any?) = this
        fun setPriority(priority: Priority) = this
        fun build() = ANRequest(this)
    }

    private var progressListener: UploadProgressListener? = null
    private val main = Handler(Looper.getMainLooper())

    fun setUploadProgressListener(listener: UploadProgressListener) = apply { progressListener = listener }

    fun getAsJSONObject(listener: JSONObjectRequestListener) {
        Thread {
            val result: Any = try {
                val body = execute()
                try {
                    JSONObject(body)
                } catch (e: JSONException) {
                    ANError(e.message, 0, body, "parseError", e)
                }
            } catch (e: ANError) {
                e
            } catch (e: Exception) {
                ANError(e.toString(), 0, null, "connectionError", e)
            }
            main.post { if (result is JSONObject) listener.onResponse(result) else listener.onError(result as ANError) }
        }.start()
    }

    private fun execute(): String {
        val conn = URL(b.url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            for ((k, v) in b.headers) conn.setRequestProperty(k, v)
            // As with OkHttp, the body's own type replaces a Content-Type header given by the caller.
            if (b.multipart) writeMultipart(conn) else writeForm(conn)
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            if (code >= 400) throw ANError("HTTP $code", code, text, "responseFromServerError")
            return text
        } finally {
            conn.disconnect()
        }
    }

    private fun writeForm(conn: HttpURLConnection) {
        val body = b.params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }.toByteArray()
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.setFixedLengthStreamingMode(body.size)
        conn.outputStream.use { it.write(body) }
    }

    private fun writeMultipart(conn: HttpURLConnection) {
        val boundary = "----ANBoundary" + System.currentTimeMillis()
        val heads = b.params.map { (k, v) ->
            "--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n".toByteArray()
        }
        val fileHeads = b.files.map { (k, f) ->
            ("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"; filename=\"${f.name}\"\r\n" +
                    "Content-Type: application/octet-stream\r\n\r\n").toByteArray()
        }
        val end = "--$boundary--\r\n".toByteArray()
        val total = heads.sumOf { it.size.toLong() } + fileHeads.sumOf { it.size.toLong() + 2 } +
                b.files.values.sumOf { it.length() } + end.size
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        conn.setFixedLengthStreamingMode(total)
        var sent = 0L
        conn.outputStream.use { out ->
            fun put(bytes: ByteArray, n: Int = bytes.size) {
                out.write(bytes, 0, n)
                sent += n
                val now = sent
                progressListener?.let { l -> main.post { l.onProgress(now, total) } }
            }
            heads.forEach { put(it) }
            b.files.values.forEachIndexed { i, f ->
                put(fileHeads[i])
                FileInputStream(f).use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        put(buf, n)
                    }
                }
                put("\r\n".toByteArray())
            }
            put(end)
        }
    }
}
