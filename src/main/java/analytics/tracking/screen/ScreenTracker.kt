/*
 * Logs a Firebase Analytics screen-view event with the given string as its screen name, using the
 * context held by ClassplusApplication.
 */
package analytics.tracking.screen

import android.os.Bundle
import co.classplus.app.ClassplusApplication
import com.google.firebase.analytics.FirebaseAnalytics

object ScreenTracker {
    fun track(screen: String) = FirebaseAnalytics.getInstance(ClassplusApplication.context)
        .logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Bundle().apply { putString(FirebaseAnalytics.Param.SCREEN_NAME, screen) })
}
