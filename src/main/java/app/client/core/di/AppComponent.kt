/*
 * Singleton Dagger component assembled from AppModule and ViewModelModule, with the Application
 * bound when it is created. It hands out the ViewModel factory and the DataManager, and injects
 * ResourcesFragment.
 */
package app.client.core.di

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import app.client.core.data.DataManager
import app.ui.batch.resources.ResourcesFragment
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [AppModule::class, ViewModelModule::class])
interface AppComponent {

    fun viewModelFactory(): ViewModelProvider.Factory

    fun dataManager(): DataManager

    fun inject(fragment: ResourcesFragment)

    @Component.Factory
    interface Factory {
        // The Application passed here is the instance that AppModule turns into the Context.
        fun create(@BindsInstance application: Application): AppComponent
    }
}
