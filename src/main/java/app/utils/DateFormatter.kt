/*
 * Formats epoch milliseconds with a given pattern in the device's default locale.
 */
package app.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {
    const val TIME_FORMAT = "hh:mm a"

    fun formatTime(millis: Long, format: String): String = SimpleDateFormat(format, Locale.getDefault()).format(Date(millis))
}
