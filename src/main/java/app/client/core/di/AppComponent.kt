package app.client.core.di

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import app.client.core.data.DataManager
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [AppModule::class, ViewModelModule::class])
interface AppComponent {

    fun viewModelFactory(): ViewModelProvider.Factory

    fun dataManager(): DataManager

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance application: Application): AppComponent
    }
}
