/*
 * Builds the verify-OTP request from the entered contact, OTP, session, org, fingerprint and the
 * stored guest token, then sends it through DataManager. The request runs on the io scheduler and
 * its reply arrives on the UI thread. The returned LiveData starts as loading and is set once. A
 * signed-up user is saved through BaseView and gets LoggedIn with the token. A user who is not
 * signed up, an unparseable reply, or a 404 gets RegistrationRequired built from the org settings,
 * and any other failure becomes an error Resource. The subscription joins the injected
 * CompositeDisposable, so clearing that container drops a pending result.
 */
package app.client.core.ui.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.auth.login.LoginResult
import app.client.core.data.DataManager
import app.client.core.utils.rx.SchedulerProvider
import app.utils.AppConstants
import co.classplus.app.data.model.login_signup_otp.ParentLoginDetails
import co.classplus.app.data.model.login_signup_otp.StudentLoginDetails
import co.classplus.app.data.model.login_signup_otp.TutorLoginDetails
import co.classplus.app.data.model.login_signup_otp.UserLoginDetails
import co.classplus.app.data.model.splash.OrgSettingsResponse
import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.common.loginV2.RegistrationData
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * OTP verification while the app is in guest mode: the guest's token goes with the request, so the
 * server moves the guest's data to the account. Errors come back in the result.
 */
class GuestLoginViewModel @Inject constructor(private val dataManager: DataManager,
                                              private val disposables: CompositeDisposable,
                                              private val schedulerProvider: SchedulerProvider,
                                              private val baseView: BaseView) {

    /**
     * orgSettings is a function rather than a value, so it is read once when the request is built
     * and again when registration data is made after the reply. A null result gives an empty
     * country extension and NO for each flag.
     */
    fun verifyOtp(enteredMobileNumberOrEmail: String, otp: String, loginType: Int, sessionId: Long, orgId: Int,
                  fingerPrint: String, orgSettings: () -> OrgSettingsResponse?): LiveData<Resource<LoginResult>> {
        val result = MutableLiveData<Resource<LoginResult>>(Resource.loading())
        val params = JsonObject().apply {
            addProperty("otp", otp)
            addProperty("sessionId", sessionId)
            addProperty("orgId", orgId)
            addProperty("fingerprintId", fingerPrint)
            // loginType 0 sends the contact under "mobile", with the org's countryISO as
            // countryExt. Any other value sends it under "email" with no country extension.
            addProperty(if (loginType == 0) "mobile" else "email", enteredMobileNumberOrEmail)
            if (loginType == 0) addProperty("countryExt", orgSettings()?.data?.countryISO ?: "")
            // The stored guest token goes with every request. It is cleared only after a signed-up
            // login succeeds.
            addProperty("guestToken", dataManager.getGuestToken())
        }
        // Kept as a lambda so the org settings are read only when registration is actually needed.
        // Each missing setting falls back to NO, and one flag is passed as YES whatever the
        // settings say.
        val registration = {
            val settings = orgSettings()?.data
            LoginResult.RegistrationRequired(RegistrationData(enteredMobileNumberOrEmail, otp, sessionId,
                settings?.isEmailRequired ?: AppConstants.YesNo.NO.value,
                settings?.isParentLoginAvailable ?: AppConstants.YesNo.NO.value, loginType,
                settings?.isRetryViaCallEnabled ?: AppConstants.YesNo.NO.value,
                settings?.isMobileVerificationRequired ?: AppConstants.YesNo.NO.value, AppConstants.YesNo.YES.value,
                countryCode = settings?.countryCode, saveUserInfoType = settings?.saveUserInfoType,
                isSecondaryVisible = settings?.isSecondaryVisible))
        }
        // subscribeOn io with observeOn ui means result.value is set on the main thread, as
        // setValue requires. In the error callback, a RetrofitException with status 404 is treated
        // as a user who has not yet registered. Every other error, including throwables that are
        // not RetrofitExceptions, becomes Resource.error.
        disposables.add(dataManager.verifyOtp(params)
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                val details = UserLoginDetails.parseUserDetailsV2(response)
                // Needs both a parsed reply and signedUp equal to YES. A null parse or any other
                // signedUp value goes to registration.
                if (details != null && details.user.signedUp == AppConstants.YesNo.YES.value) {
                    // Saves the token and login mode first, then the user, then the role id. A
                    // subclass the when does not list stores no role id.
                    baseView.saveLoginDetails(details)
                    baseView.saveUserDetails(details)
                    when (details) {
                        is TutorLoginDetails -> baseView.saveTutorDetails(details)
                        is StudentLoginDetails -> baseView.saveStudentDetails(details)
                        is ParentLoginDetails -> baseView.saveParentDetails(details)
                    }
                    // Cleared only once the account is logged in. The registration and error paths
                    // keep the guest token for the next attempt.
                    dataManager.setGuestToken(null)
                    result.value = Resource.success(LoginResult.LoggedIn(details.token))
                } else {
                    result.value = Resource.success(registration())
                }
            }, { error ->
                result.value = if ((error as? RetrofitException)?.statusCode == 404) Resource.success(registration())
                               else Resource.error(error)
            }))
        // Returned at once in the loading state; the reply updates it later.
        return result
    }
}
