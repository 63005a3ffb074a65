/*
 * Wraps Android's Log: debug messages, and info messages with an optional throwable.
 */
package app.utils

import android.util.Log

object AppLogger {
    fun debug(tag: String, message: String) = Log.d(tag, message)

    fun log(tag: String, message: String, throwable: Throwable? = null) = Log.i(tag, message, throwable)
}
