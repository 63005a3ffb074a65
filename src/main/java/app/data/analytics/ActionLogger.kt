package app.data.analytics

import android.content.Context
import app.data.analytics.events.EventLogger

/** Logs a user action as the "action" analytics event. */
object ActionLogger {
    fun log(params: Map<String, Any>, context: Context) = EventLogger.logEvent("action", params, context)
}
