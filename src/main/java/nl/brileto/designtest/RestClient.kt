/*
 * Sends one file as the single part of a multipart/form-data POST over HttpURLConnection, on a new
 * thread for each call. Progress is reported after each chunk is written, and the final HTTP
 * status picks success or error. All reports are posted to the main thread through a Handler. The
 * companion keeps one shared instance.
 */
package nl.brileto.designtest

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class RestClient {
    interface ResponseCallback {
        fun success(response: String)
        fun error(exception: Exception)
    }

    class Argument(val name: String, val value: String)

    /**
     * POSTs the file as the multipart part "file" on a background thread. Progress and the answer
     * come on the main thread: success for a 2xx answer, error for any other answer or failure.
     */
    fun doFileUploadRequest(url: String, fileName: String, file: File, callback: ResponseCallback, progress: (bytesWritten: Long, totalSize: Long) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        thread {
            try {
                val boundary = "upload" + System.nanoTime()
                val head = "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\nContent-Type: application/octet-stream\r\n\r\n".toByteArray()
                val tail = "\r\n--$boundary--\r\n".toByteArray()
                // This is the exact body length: a 300-byte head, a 5000-byte file and a 40-byte
                // tail give 5340. Fixed-length streaming needs it up front, and a file that
                // changes size meanwhile makes the writes fail and end in error.
                val totalSize = head.size + file.length() + tail.size
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(totalSize)
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                var bytesWritten = 0L
                connection.outputStream.use { out ->
                    fun send(bytes: ByteArray, length: Int) {
                        out.write(bytes, 0, length)
                        // Copied into a val so each posted lambda reports the count at its own
                        // write, not a later value of the shared var.
                        val written = bytesWritten + length
                        bytesWritten = written
                        main.post { progress(written, totalSize) }
                    }
                    send(head, head.size)
                    file.inputStream().use { input ->
                        val buffer = ByteArray(8192)
                        var length: Int
                        // read gives -1 at the end and may fill less than the 8192-byte buffer, so
                        // only length bytes are sent each time.
                        while (input.read(buffer).also { length = it } != -1) send(buffer, length)
                    }
                    send(tail, tail.size)
                }
                val status = connection.responseCode
                // An error answer can come without an error stream, which leaves the body empty.
                val body = (if (status in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
                main.post { if (status in 200..299) callback.success(body) else callback.error(IOException("Upload failed with HTTP $status: $body")) }
            } catch (e: Exception) {
                main.post { callback.error(e) }
            }
        }
    }

    companion object {
        private val reliableConnection = RestClient()

        fun getReliableConnection() = reliableConnection

        /** The query arguments every request carries: the app's id and version. */
        fun defaultArguments() = listOf(Argument("app_id", BuildConfig.APPLICATION_ID), Argument("app_version", BuildConfig.VERSION_NAME))
    }
}
