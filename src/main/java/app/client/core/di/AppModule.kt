/*
 * Dagger bindings. Context is the Application, each injection gets a new CompositeDisposable,
 * DataManager is the singleton AppDataManager, and ApiService is one Retrofit instance. Because
 * ApiService is a singleton, its base URL is read from preferences only once, when it is first
 * provided, so changing "base_url" later does not reach the existing instance.
 */
package app.client.core.di

import android.app.Application
import android.content.Context
import app.client.core.data.AppDataManager
import app.client.core.data.DataManager
import app.client.core.data.network.ApiService
import co.classplus.app.data.network.retrofit.RxErrorHandlingCallAdapterFactory
import co.thor.app.R
import dagger.Module
import dagger.Provides
import io.reactivex.disposables.CompositeDisposable
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import javax.inject.Singleton

@Module
class AppModule {

    /**
     * Every injected Context is the Application itself, never an activity.
     */
    @Provides
    fun context(application: Application): Context = application

    /**
     * Unscoped, so each injection point gets its own CompositeDisposable.
     */
    @Provides
    fun compositeDisposable() = CompositeDisposable()

    /**
     * Binds the interface to the singleton AppDataManager, so every user of DataManager shares one
     * preferences-backed instance.
     */
    @Provides
    @Singleton
    fun dataManager(dataManager: AppDataManager): DataManager = dataManager

    /** The server's base URL is the "base_url" setting, R.string.base_url unless set. */
    @Provides
    @Singleton
    fun apiService(context: Context): ApiService = Retrofit.Builder()
        .baseUrl(context.getSharedPreferences(AppDataManager.PREFS, Context.MODE_PRIVATE)
            .getString("base_url", null) ?: context.getString(R.string.base_url))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory())
        .build()
        .create(ApiService::class.java)
}
