package app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.auth.login.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric (not part of the test run; README: mvn -q test -Dtest=AppLauncher):
 * starts the server stand-in, launches the launcher activity and prints the texts its screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        TestSupport.startBackend()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== " + activity.javaClass.simpleName)
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
