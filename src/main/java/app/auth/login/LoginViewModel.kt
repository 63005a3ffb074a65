/*
 * Runs the login screen's network work: login by org id, TrueCaller login and sign-up, a
 * force-update check and an org-settings fetch. Each request goes through the DataManager on the
 * io scheduler, and its result comes back on the ui scheduler as a LiveData state the screen
 * observes. Every subscription is added to the injected CompositeDisposable. Saving login data,
 * showing errors and tracking events are passed on to the BaseView, which this model attaches
 * itself to. The TrueCaller flow and signUp post to one shared LiveData, and the TrueCaller
 * registration defaults come from the org settings that fetchOrgSettings caches.
 */
package app.auth.login

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.client.core.data.DataManager
import app.client.core.ui.base.BaseView
import app.client.core.ui.base.LoginContract
import app.client.core.ui.base.Resource
import app.ui.common.utils.ValidationUtils
import app.utils.AppConstants
import app.client.core.utils.PhoneUtil
import app.client.core.utils.event.Event
import app.client.core.utils.rx.SchedulerProvider
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.base.ForceUpdateModel
import co.classplus.app.data.model.login_signup_otp.GuestLoginDetails
import co.classplus.app.data.model.login_signup_otp.ParentLoginDetails
import co.classplus.app.data.model.login_signup_otp.StudentLoginDetails
import co.classplus.app.data.model.login_signup_otp.TutorLoginDetails
import co.classplus.app.data.model.login_signup_otp.UserLoginDetails
import co.classplus.app.data.model.splash.OrgSettingsResponse
import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.common.loginV2.RegistrationData
import co.thor.uahjh.R
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.truecaller.android.sdk.TrueProfile
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * The BaseView does the real work behind every save, error and user-type call here; this class
 * only sequences the requests and decides which of those calls to make.
 */
class LoginViewModel @Inject constructor(private val dataManager: DataManager, private val compositeDisposable: CompositeDisposable, private val schedulerProvider: SchedulerProvider, private val phoneUtil: PhoneUtil, private val view: BaseView) : ViewModel(), LoginContract {

    init {
        // Kotlin runs init blocks and property initializers in the order written, so this attach
        // call happens before the four LiveData fields below are assigned.
        view.attach(this)
    }

    /**
     * Only loginWithOrgId writes this field, posting loading and then one success or error per
     * call.
     */
    private val loginDetailsLiveData = MutableLiveData<Resource<UserLoginDetails>>()
    private val orgSettingsLiveData= MutableLiveData<Resource<OrgSettingsResponse>>()
    /**
     * Holds a success flag with the force-update payload; failures post false with null data.
     */
    private val forceUpdateLiveData = MutableLiveData<Event<ForceUpdateModel.ForceUpdate>>()
    /**
     * Shared by loginWithTrueCaller and signUp, so a sign-up started from the TrueCaller flow
     * reports into the LiveData that flow returned.
     */
    private val loginResultLiveData= MutableLiveData<Resource<LoginResult>>()

    fun getDataManager(): DataManager = dataManager

    fun getView(): BaseView = view

    /**
     * Reads whatever fetchOrgSettings last stored, or null before any successful fetch.
     */
    fun getCachedOrgSettings() = dataManager.getOrgSettings()

    fun getForceUpdateLiveData():LiveData<Event<ForceUpdateModel.ForceUpdate>> = forceUpdateLiveData

    fun getOrgSettingsLiveData(): LiveData<Resource<OrgSettingsResponse>> = orgSettingsLiveData

    fun getPhoneUtil(): PhoneUtil = phoneUtil

    // Changes the FCM topics of unregistered users, both the global one and the one of the org
    fun updateUnregisteredUserTopics(orgCode: String) {
        // Subscriptions are only added here, never removed; orgCode "abc" gives the topic
        // "abc_unregistered_user".
        FirebaseMessaging.getInstance().subscribeToTopic("unregistered_user")
        FirebaseMessaging.getInstance().subscribeToTopic(orgCode + "_unregistered_user")
    }

    /**
     * Sends {"orgId": orgId} and posts loading, then success with the parsed details or a generic
     * error.
     */
    fun loginWithOrgId(orgId: Int){
        loginDetailsLiveData.postValue(Resource.loading())
        compositeDisposable.add(dataManager.orgLogin(JsonObject().apply {
            addProperty("orgId", orgId)
        }).subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe({
            val details = UserLoginDetails.parseUserDetailsV2(it)

            if(details== null){
                loginDetailsLiveData.postValue(Resource.error(Error(ClassplusApplication.getAppContext().getString(R.string.error_occured))))
                return@subscribe   //error occured
            }

            // Login details are saved before user details, and any type-specific save comes after
            // both, the same order the TrueCaller flows use.
            saveLoginDetails(details)
            saveUserDetails(details)

            // Only guest accounts get an extra save; other user types keep just the two general
            // saves above.
            when(details.getUser().getType()){
                AppConstants.UserType.GUEST.getValue()->{
                    saveGuestDetails(details as GuestLoginDetails)
                }
            }

            // postValue delivers only the latest value if several are posted before the main
            // thread runs, so a quick reply may reach observers as success without the loading
            // state.
            loginDetailsLiveData.postValue(Resource.success(details))

        },{
            // Every failure, network or server, gives the same message, and the throwable is not
            // passed to handleError.
            loginDetailsLiveData.postValue(Resource.error(Error(ClassplusApplication.getAppContext().getString(R.string.error_occured))))
        }))
    }

    /**
     * Returns the same loginResultLiveData on every call, so repeated calls share one stream and
     * the latest post wins.
     */
    fun loginWithTrueCaller(loginType: Int, orgId: Int, fingerPrint: String, profile: TrueProfile): LiveData<Resource<LoginResult>> {
        loginResultLiveData.postValue(Resource.loading())

        // Built on first use from the TrueCaller profile and the cached org settings
        val registrationData by lazy {
            // Flags missing from the cached settings default to NO, while saveUserInfoType and
            // isSecondaryVisible default to INVALID; with no cached settings at all, every flag
            // takes its default and countryCode is null.
            RegistrationData(
                    enteredMobileNumberOrEmail = getPhoneUtil().parsePhoneNumber(profile.phoneNumber, profile.countryCode).second,
                    isEmailRequired = getCachedOrgSettings()?.getData()?.isEmailRequired() ?: AppConstants.YesNo.NO.getValue(),
                    isParentLoginAvailable = getCachedOrgSettings()?.getData()?.isParentLoginAvailable() ?: AppConstants.YesNo.NO.getValue(),
                    loginType = loginType,
                    isRetryViaCallEnabled = getCachedOrgSettings()?.getData()?.isRetryViaCallEnabled() ?: AppConstants.YesNo.NO.getValue(),
                    isMobileVerificationRequired = getCachedOrgSettings()?.getData()?.isMobileVerificationRequired() ?: AppConstants.YesNo.NO.getValue(),
                    isOtpVerified = AppConstants.YesNo.NO.getValue(),
                    trueProfile = profile,
                    countryCode = getCachedOrgSettings()?.getData()?.getCountryCode(),
                    saveUserInfoType = getCachedOrgSettings()?.getData()?.getSaveUserInfoType() ?: AppConstants.YesNo.INVALID.getValue(),
                    isSecondaryVisible = getCachedOrgSettings()?.getData()?.isSecondaryVisible() ?: AppConstants.YesNo.INVALID.getValue()
            )
        }

        // The request carries only the TrueCaller profile, the given orgId and the fingerprint,
        // built by buildTrueCallerParams.
        compositeDisposable.add(dataManager.trueCallerLogin(buildTrueCallerParams(profile, orgId, fingerPrint)).subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe({ response ->
            val user = UserLoginDetails.parseUser(response)
            if (user != null) {
                // This is the first use of registrationData on the success path, so the lazy block
                // runs here and reads the org settings cached at reply time, not at call time.
                registrationData.user = user
            }
            UserLoginDetails.parseCountryList(response)?.let {
                registrationData.countryResponse = it
            }

            // A null user or an exists value other than YES is treated as a new user, and
            // registration data is posted instead of logging in.
            if (user != null && user.getExists() == AppConstants.YesNo.YES.getValue()) {
                if (ValidationUtils.isYes(user.getSignedUp())) {
                    val loginDetails = UserLoginDetails.parseUserDetailsV2(response)

                    saveLoginDetails(loginDetails)
                    saveUserDetails(loginDetails)

                    when {
                        loginDetails.getUser().getType() == AppConstants.UserType.TUTOR.getValue() -> {
                            saveTutorDetails(loginDetails as TutorLoginDetails)
                        }
                        loginDetails.getUser().getType() == AppConstants.UserType.STUDENT.getValue() -> {
                            saveStudentDetails(loginDetails as StudentLoginDetails)
                        }
                        loginDetails.getUser().getType() == AppConstants.UserType.PARENT.getValue() -> {
                            saveParentDetails(loginDetails as ParentLoginDetails)
                        }
                    }

                    loginResultLiveData.postValue(Resource.success(LoginResult.LoggedIn(loginDetails.getToken())))
                } else if (!ValidationUtils.isNo(getCachedOrgSettings()?.getData()?.isEmailRequired()) && !ValidationUtils.isValidEmail(user.getEmail())) {
                    loginResultLiveData.postValue(Resource.success(LoginResult.RegistrationRequired(registrationData)))
                } else {
                    // The org's country ISO, or an empty string, is passed as the country code,
                    // and signUp posts no loading state of its own, so loading stays until it
                    // finishes.
                    signUp(user.getType(), user.getName(), getCachedOrgSettings()?.getData()?.getCountryISO() ?: "", registrationData.enteredMobileNumberOrEmail, user.getEmail(), profile, fingerPrint)
                }
            } else {
                loginResultLiveData.postValue(Resource.success(LoginResult.RegistrationRequired(registrationData)))
            }
        },{
            // Errors that are not RetrofitException become null here, so they skip the 404 branch
            // and reach handleError as null.
            val error = it as? RetrofitException
            // 404 means the user is not known yet and has to register
            if (error != null && error.getStatusCode() == 404) {
                loginResultLiveData.postValue(Resource.success(LoginResult.RegistrationRequired(registrationData)))
            } else {
                loginResultLiveData.postValue(Resource.error(null))
                handleError(error, null, null)
            }
        }))
        return loginResultLiveData
    }

    /**
     * Posts only into loginResultLiveData, and only once the request completes.
     */
    fun signUp(type: Int, name: String?, cCode: String?, number: String?, email: String?, trueProfile: TrueProfile?, fingerprint: String?){

        compositeDisposable.add(dataManager.trueCallerSignUp(buildLoginParams(type, name,cCode, number, email, trueProfile, fingerprint)).subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe({
            val loginDetails = UserLoginDetails.parseUserDetailsV2(it)

            // On a null parse the view shows the error and loginResultLiveData leaves loading
            // with an error.
            if(loginDetails== null){
                loginResultLiveData.postValue(Resource.error(null))
                getView().showError(ClassplusApplication.context.getString(R.string.error_logging_in))
                return@subscribe   //error occured
            }

            saveLoginDetails(loginDetails)
            saveUserDetails(loginDetails)

            when(loginDetails.getUser().getType()){
                AppConstants.UserType.TUTOR.getValue()->{
                    saveTutorDetails(loginDetails as TutorLoginDetails)
                }
                AppConstants.UserType.STUDENT.getValue()->{
                    saveStudentDetails(loginDetails as StudentLoginDetails)
                }
                AppConstants.UserType.PARENT.getValue()->{
                    saveParentDetails(loginDetails as ParentLoginDetails)
                }
            }

            loginResultLiveData.postValue(Resource.success(LoginResult.LoggedIn(loginDetails.getToken())))

        },{
            val error = it as? RetrofitException
            loginResultLiveData.postValue(Resource.error(null))
            // A 400 that is an API error is shown as an invalid-OTP alert; every other failure,
            // including non-Retrofit errors cast to null, goes to handleError.
            if (error != null && error.getStatusCode()==400 && error.isApiError()){
                getView().sendAction(BaseView.UiEvent.Alert.Message(ClassplusApplication.context.getString(R.string.invalid_otp_try_again)))
            }else{
                handleError(error, null, null)
            }
        }))
    }

    /**
     * Builds {type, name, contact:{countryExt, mobile, email}, trueCallerProfile, orgId,
     * fingerprintId, guestToken?}; Gson's addProperty writes null arguments as JSON null.
     */
    fun buildLoginParams(type: Int, name: String?, cCode: String?, number: String?, email: String?, trueProfile: TrueProfile?, fingerprint: String?): JsonObject{
        return JsonObject().apply {

            addProperty("type", type)
            addProperty("name", name)

            add("contact", JsonObject().apply {
                addProperty("countryExt", cCode)
                addProperty("mobile", number)
                addProperty("email", email)
            })
            add("trueCallerProfile", Gson().toJsonTree(trueProfile))
            // Unlike buildTrueCallerParams, the org id here comes from the view rather than a
            // parameter.
            addProperty("orgId", view.getOrgId())
            addProperty("fingerprintId", fingerprint)
            // guestToken is added only when a guest token is stored, which lets the server relate
            // the sign-up to an earlier guest session.
            dataManager.getGuestToken()?.let {
                addProperty("guestToken", it)
            }
        }
    }

    /**
     * Takes orgId as an argument, so the caller decides which org the TrueCaller lookup runs
     * against.
     */
    fun buildTrueCallerParams(profile: TrueProfile?, orgId: Int, fingerprint: String?): JsonObject {
        return JsonObject().apply {
            add("trueCallerProfile", Gson().toJsonTree(profile))
            addProperty("orgId", orgId)
            addProperty("fingerprintId", fingerprint)
        }
    }


    /**
     * Posts no loading state; observers hear from it only once the request completes.
     */
    fun checkForceUpdate(orgCode: String?, currentVersion: String?) {

        compositeDisposable.add(dataManager.getForceUpdate(orgCode, currentVersion).
                subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe({
                    // An exception thrown by getForceUpdate or postValue is only printed, so that
                    // reply posts nothing at all.
                    try{
                        forceUpdateLiveData.postValue(Event(true, it.getForceUpdate()))
                    }catch (e: Exception){
                        e.printStackTrace()
                    }
                },{
                    // The org code and version are bundled under the API_FORCE_UPDATE tag, so the
                    // view's handleApiError can name and retry this call.
                    val params = Bundle().apply {
                        putString("PARAM_ORG_CODE", orgCode)
                        putString("PARAM_VERSION_NAME", currentVersion)
                    }
                    val error = it as? RetrofitException
                    forceUpdateLiveData.postValue(Event(success = false, data = null))
                    handleApiError(error, params, "API_FORCE_UPDATE")
                }))
    }

    /**
     * The default arguments are read from the view at each call, not once.
     */
    fun fetchOrgSettings(countryCode: String, timeZone: String, type: Int = view.getOrgId(), orgCode: String = view.getOrgCode() ) {

        orgSettingsLiveData.postValue(Resource.loading())

        compositeDisposable.add(dataManager.fetchOrgSettings(countryCode, timeZone, type, orgCode).
                subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe({

                    // The settings are cached before success is posted, so observers that react to
                    // success and call getCachedOrgSettings see the new values; a failure leaves
                    // the previous cache in place.
                    dataManager.setOrgSettings(it)
                    orgSettingsLiveData.postValue(Resource.success(it))

                },{
                    orgSettingsLiveData.postValue(Resource.error(Error(ClassplusApplication.getAppContext().getString(R.string.error_occured))))
                }))
    }

    /**
     * These LoginContract members hold no logic of their own and forward to the view.
     */
    override fun isTutorUser() = view.isTutorUser()

    override fun isStudentUser() = view.isStudentUser()

    override fun isParentUser() = view.isParentUser()

    override fun isGuestUser() = view.isGuestUser()

    override fun trackEvent(id: Int?, name: String?, category: String?, action: String?, label: String?) {
        view.trackEvent(id, name, category, action, label)
    }

    /**
     * This is not part of LoginContract; it routes to the view's handleApiError, which is separate
     * from handleError below.
     */
    fun handleApiError(error: RetrofitException?, params: Bundle?, callingApi: String?) {
        view.handleApiError(error, params, callingApi)
    }

    override fun handleError(error: RetrofitException?, params: Bundle?, callingApi: String?) {
        view.handleError(error, params, callingApi)
    }

    override fun retryApiCall(params: Bundle?, callingApi: String?) {
        view.retryApiCall(params, callingApi)
    }

    fun getLoginDetailsLiveData(): LiveData<Resource<UserLoginDetails>> = loginDetailsLiveData

    /**
     * Compares the stored login mode with MODE_LOGGED_IN; it makes no request.
     */
    fun isLoggedIn() = dataManager.getLoggedInMode() == AppConstants.LoginMode.MODE_LOGGED_IN.getType()

    /**
     * These save methods only forward to the view, which decides how and where the login data is
     * stored.
     */
    fun saveUserDetails(userLogin: UserLoginDetails?) {
        view.saveUserDetails(userLogin)
    }
    fun saveGuestDetails(userLogin: GuestLoginDetails?) {
        view.saveGuestDetails(userLogin)
    }

    fun saveLoginDetails(userLogin: UserLoginDetails?) {
        view.saveLoginDetails(userLogin)
    }
    fun saveParentDetails(userLogin: ParentLoginDetails?) {
        view.saveParentDetails(userLogin)
    }

    fun saveStudentDetails(userLogin: StudentLoginDetails?) {
        view.saveStudentDetails(userLogin)
    }
    fun saveTutorDetails(userLogin: TutorLoginDetails?) {
        view.saveTutorDetails(userLogin)
    }

}
