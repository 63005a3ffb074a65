/*
 * Holds what view models share: reads of the stored user type, org and login mode from
 * DataManager, writes of login results back into it, and one LiveData of UiEvents for the screen.
 * Every show, send and handle call posts a single event with postValue, so it may run on any
 * thread. If several events are posted before the main thread delivers them, the observer sees
 * only the last. An ApiError's retry reaches the contract passed to attach, so attach must come
 * first or the retry does nothing.
 */
package app.client.core.ui.base

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.client.core.data.DataManager
import app.utils.AppConstants
import co.classplus.app.data.model.login_signup_otp.GuestLoginDetails
import co.classplus.app.data.model.login_signup_otp.ParentLoginDetails
import co.classplus.app.data.model.login_signup_otp.StudentLoginDetails
import co.classplus.app.data.model.login_signup_otp.TutorLoginDetails
import co.classplus.app.data.model.login_signup_otp.UserLoginDetails
import co.classplus.app.data.network.retrofit.RetrofitException
import co.thor.app.R
import com.google.firebase.analytics.FirebaseAnalytics
import javax.inject.Inject

/**
 * The view models' shared helper: the stored user and org, saving login details, and the errors,
 * alerts and actions that the screen observes through getUiEvents.
 */
class BaseView @Inject constructor(private val context: Context, private val dataManager: DataManager) {

    /**
     * Sealed, so a when over UiEvent on the screen side can cover every case; Alert is sealed in
     * turn, with Message as its only subclass.
     */
    sealed class UiEvent {
        class Error(val message: String?) : UiEvent()
        /** An API call failed; retry runs it again through the attached view model. */
        class ApiError(val message: String?, val retry: () -> Unit) : UiEvent()
        class Retry(val params: Bundle?, val callingApi: String?) : UiEvent()
        class ShowAlert(val title: Bundle?, val extras: String?) : UiEvent()
        sealed class Alert : UiEvent() {
            class Message(val message: String) : Alert()
        }
    }

    /**
     * Only this class posts to it; the screen gets the read-only LiveData from getUiEvents.
     */
    private val uiEvents = MutableLiveData<UiEvent>()
    private var contract: LoginContract? = null

    fun getUiEvents(): LiveData<UiEvent> = uiEvents

    /**
     * Replaces any earlier contract. handleApiError captures whichever contract is attached when
     * the error arrives.
     */
    fun attach(contract: LoginContract) {
        this.contract = contract
    }

    fun getOrgId() = dataManager.getOrgId()
    fun getOrgCode() = dataManager.getOrgCode()

    /**
     * Each check compares the stored user type with one AppConstants value. A stored type that
     * matches none of them makes all four checks false.
     */
    fun isTutorUser() = dataManager.getUserType() == AppConstants.UserType.TUTOR.value
    fun isStudentUser() = dataManager.getUserType() == AppConstants.UserType.STUDENT.value
    fun isParentUser() = dataManager.getUserType() == AppConstants.UserType.PARENT.value
    fun isGuestUser() = dataManager.getUserType() == AppConstants.UserType.GUEST.value
    fun isDemoUser() = dataManager.isDemoUser()
    fun isGuestLoginEnabled() = dataManager.getLoggedInMode() == AppConstants.LoginMode.MODE_GUEST.type

    /**
     * activeNetworkInfo is deprecated. No active network gives null, and the == true comparison
     * turns that into false.
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    /** Stores the token and whether the app is now logged in or a guest's. */
    fun saveLoginDetails(details: UserLoginDetails?) {
        // A null result stores nothing, so the previous token and mode stay in place.
        details ?: return
        dataManager.setAccessToken(details.token)
        // Only the GUEST user type selects guest mode. Every other type is stored as logged in,
        // and isGuestLoginEnabled reads that mode back.
        dataManager.setLoggedInMode(if (details.user.type == AppConstants.UserType.GUEST.value)
            AppConstants.LoginMode.MODE_GUEST.type else AppConstants.LoginMode.MODE_LOGGED_IN.type)
    }

    fun saveUserDetails(details: UserLoginDetails?) {
        val user = details?.user ?: return
        // isDemo is stored as a boolean that is true only when it equals the YES value.
        dataManager.setUser(user.id, user.type, user.name, user.email, user.mobile, user.isDemo == AppConstants.YesNo.YES.value)
    }

    /**
     * Each role saver writes its own id into the same typeUserId slot, so only the last call is
     * kept. GuestLoginViewModel calls just the one that matches the details' subclass.
     */
    fun saveTutorDetails(details: TutorLoginDetails?) {
        details?.let { dataManager.setTypeUserId(it.tutorId) }
    }

    fun saveStudentDetails(details: StudentLoginDetails?) {
        details?.let { dataManager.setTypeUserId(it.studentId) }
    }

    fun saveParentDetails(details: ParentLoginDetails?) {
        details?.let { dataManager.setTypeUserId(it.parentId) }
    }

    fun saveGuestDetails(details: GuestLoginDetails?) {
        details?.let { dataManager.setGuestToken(it.guestToken) }
    }

    fun showError(message: String?) = uiEvents.postValue(UiEvent.Error(message))

    /**
     * Posts any UiEvent that has no dedicated helper, such as an Alert.Message.
     */
    fun sendAction(event: UiEvent) = uiEvents.postValue(event)

    fun showAlert(title: Bundle?, extras: String?) = uiEvents.postValue(UiEvent.ShowAlert(title, extras))

    /**
     * Posts a plain Error with no retry action, unlike handleApiError.
     */
    fun handleError(error: RetrofitException?, params: Bundle?, callingApi: String?) = showError(messageOf(error))

    fun handleApiError(error: RetrofitException?, params: Bundle?, callingApi: String?) {
        // Copied into a local so the retry lambda keeps the contract attached now, even if attach
        // is called again before the user taps retry. With no contract attached, retry does
        // nothing.
        val contract = contract
        uiEvents.postValue(UiEvent.ApiError(messageOf(error)) { contract?.retryApiCall(params, callingApi) })
    }

    /** Asks the screen to make the named call again with its parameters. */
    fun retryApiCall(params: Bundle?, callingApi: String?) = uiEvents.postValue(UiEvent.Retry(params, callingApi))

    fun trackEvent(id: Int?, name: String?, category: String?, action: String?, label: String?) {
        // A null name logs nothing. Spaces become underscores, so "Add Resource" is logged as
        // "Add_Resource". A null id is left out of the bundle, while a null category, action or
        // label is put as a null string.
        FirebaseAnalytics.getInstance(context).logEvent((name ?: return).replace(' ', '_'), Bundle().apply {
            id?.let { putInt("id", it) }
            putString("category", category)
            putString("action", action)
            putString("label", label)
        })
    }

    /**
     * A null error, or one without an errorMessage, falls back to the generic error_occured
     * string.
     */
    private fun messageOf(error: RetrofitException?) =
        error?.errorMessage ?: context.getString(R.string.error_occured)
}
