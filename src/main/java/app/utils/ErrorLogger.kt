/*
 * Sends each throwable both to Logcat as text and to Crashlytics as an exception.
 */
package app.utils

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

object ErrorLogger {
    fun logError(e: Throwable) {
        Log.e("ErrorLogger", e.toString())
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
