package app

import android.content.Context
import android.os.Looper
import app.client.core.data.AppDataManager
import app.utils.AppConstants
import backend.Backend
import co.classplus.app.ClassplusApplication
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared by the Robolectric tests: the server stand-in, a stored login, and waiting for the main looper. */
object TestSupport {

    /** Starts the server stand-in on a free loopback port and points the app's base_url setting at it. */
    fun startBackend(): Backend {
        val backend = Backend().start()
        prefs().edit().putString("base_url", backend.baseUrl).commit()
        return backend
    }

    /** Stores a login of the server's user with this id, as a login through the app would. */
    fun signIn(backend: Backend, userId: Int): String {
        val user = backend.login.users.first { it.id == userId }
        val token = backend.login.loginData(user)["token"] as String
        val dataManager = app().appComponent.dataManager()
        dataManager.setAccessToken(token)
        dataManager.setUser(user.id, user.type, user.name, user.email, user.mobile, false)
        dataManager.setLoggedInMode(if (user.type == AppConstants.UserType.GUEST.value)
            AppConstants.LoginMode.MODE_GUEST.type else AppConstants.LoginMode.MODE_LOGGED_IN.type)
        return token
    }

    fun app() = RuntimeEnvironment.getApplication() as ClassplusApplication

    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences(AppDataManager.PREFS, Context.MODE_PRIVATE)

    /** Runs the main looper until cond() holds (work hops through background threads). */
    fun waitFor(cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("timed out", cond())
    }
}
