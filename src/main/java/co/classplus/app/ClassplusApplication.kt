/*
 * Publishes itself and its context through companion fields, initialises Firebase, then builds the
 * Dagger component that dataManager reads.
 */
package co.classplus.app

import android.app.Application
import android.content.Context
import app.client.core.di.AppComponent
import app.client.core.di.DaggerAppComponent
import com.google.firebase.FirebaseApp

class ClassplusApplication : Application() {

    lateinit var appComponent: AppComponent

    override fun onCreate() {
        super.onCreate()
        // Reading these lateinit fields before this point throws.
        instance = this
        context = applicationContext
        FirebaseApp.initializeApp(this)
        appComponent = DaggerAppComponent.factory().create(this)
    }

    companion object {
        lateinit var instance: ClassplusApplication
        lateinit var context: Context

        fun getAppContext(): Context = context
    }
}
