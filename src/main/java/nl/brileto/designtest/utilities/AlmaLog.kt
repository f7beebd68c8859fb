/*
 * Writes debug messages, and exceptions with their stack traces, to the Android log under one tag.
 */
package nl.brileto.designtest.utilities

import android.util.Log

object AlmaLog {
    private const val TAG = "AlmaLog"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun e(exception: Exception) {
        Log.e(TAG, exception.message, exception)
    }
}
