package co.classplus.app

import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp

class ClassplusApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        context = applicationContext
        FirebaseApp.initializeApp(this)
    }

    companion object {
        lateinit var instance: ClassplusApplication
        lateinit var context: Context

        fun getAppContext(): Context = context
    }
}
