/*
 * Screen-starting helpers, plus two top-level shortcuts the activities use: request runs an RxJava
 * call and shows failures as toasts, and dataManager reads from the application's Dagger
 * component.
 */
package app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.common.deeplink.DeeplinkModel
import co.classplus.app.data.model.resources.HelpVideo
import co.classplus.app.data.network.retrofit.RetrofitException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object Navigator {

    /**
     * Names the target by a class name string rather than a class reference, so it is resolved
     * only when the activity starts.
     */
    fun openLogin(context: Context, deeplink: DeeplinkModel, userType: Int) {
        context.startActivity(Intent().setClassName(context, "app.auth.login.LoginActivity")
            .putExtra("PARAM_DEEPLINK_SCREEN", deeplink.screen)
            .putExtra("PARAM_DEEPLINK_PARAM_ONE", deeplink.paramOne)
            .putExtra("PARAM_USER_TYPE", userType))
    }

    fun showHelpVideo(activity: Activity, helpVideo: HelpVideo) {
        // An ACTION_VIEW intent lets the system pick the app that opens the URL.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(helpVideo.url)))
    }
}

/** Runs an API call off the main thread; a failure shows the server's message. */
fun <T : Any> Activity.request(call: Observable<T>, onData: (T) -> Unit) {
    call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(onData) {
        Toast.makeText(this, RetrofitException.from(it).errorMessage, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Needs ClassplusApplication.onCreate to have run, since instance and appComponent are lateinit.
 */
fun dataManager() = ClassplusApplication.instance.appComponent.dataManager()
