/*
 * Writes each analytics event twice: an info line to logcat with the name and params, then a
 * Firebase Analytics event with the same name.
 */
package app.data.analytics.events

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics

/** Analytics events: to Firebase and to the log (tag "EventLogger"). */
object EventLogger {
    fun logEvent(name: String, params: Map<String, Any>, context: Context) {
        Log.i("EventLogger", "$name $params")
        FirebaseAnalytics.getInstance(context).logEvent(name, Bundle().apply {
            // Every value goes in through toString, so numbers and booleans arrive as text; for
            // example, 3 becomes "3".
            params.forEach { (key, value) -> putString(key, value.toString()) }
        })
    }
}
