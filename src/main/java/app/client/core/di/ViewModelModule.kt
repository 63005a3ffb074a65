/*
 * Wires view model creation into Dagger. Each @Binds @IntoMap method adds a view model's provider
 * under its class key; Dagger collects them into the map that ViewModelFactory takes; and the
 * factory is bound as the ViewModelProvider.Factory that AppComponent exposes.
 */
package app.client.core.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.auth.login.LoginOtpViewModel
import app.auth.login.LoginViewModel
import app.meltedor.session.viewmodel.LiveSessionViewModel
import app.ui.batch.resources.ResourcesViewModel
import dagger.Binds
import dagger.MapKey
import dagger.Module
import dagger.multibindings.IntoMap
import javax.inject.Inject
import javax.inject.Provider
import kotlin.reflect.KClass

/**
 * Map key annotation: the KClass given here becomes the Class key in the creators map.
 */
@MapKey
annotation class ViewModelKey(val value: KClass<out ViewModel>)

/** The app's one ViewModel factory: every view model comes from its Dagger provider. */
class ViewModelFactory @Inject constructor(
    private val creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {
    /**
     * getValue throws NoSuchElementException for a class with no binding. Each get() asks the
     * provider afresh, and ViewModelProvider caches the result per owner.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = creators.getValue(modelClass).get() as T
}

@Module
abstract class ViewModelModule {

    /**
     * Exposes ViewModelFactory as the plain ViewModelProvider.Factory type that activities ask
     * for.
     */
    @Binds
    abstract fun viewModelFactory(factory: ViewModelFactory): ViewModelProvider.Factory

    /**
     * A new view model needs one method like this one; without it, create fails for that class.
     */
    @Binds
    @IntoMap
    @ViewModelKey(LoginViewModel::class)
    abstract fun loginViewModel(viewModel: LoginViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(LoginOtpViewModel::class)
    abstract fun loginOtpViewModel(viewModel: LoginOtpViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(LiveSessionViewModel::class)
    abstract fun liveSessionViewModel(viewModel: LiveSessionViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ResourcesViewModel::class)
    abstract fun resourcesViewModel(viewModel: ResourcesViewModel): ViewModel
}
