/*
 * Drives an OTP login: it requests a code by SMS, email or voice call, verifies the entered code,
 * and then either stores the returned login details or reports that registration is needed. Each
 * request builds a JsonObject of params, calls dataManager on the io scheduler, observes on the ui
 * scheduler, and adds the subscription to the shared disposables. Results go into two LiveData
 * holders: one for OTP sending, and one for the login outcome that verifyOtp and registerUser both
 * write to and return. Persistence, error display, tracking and the guest-mode check are forwarded
 * to baseView. Org settings are read from dataManager's cache each time they are needed, and a
 * missing country ISO falls back to an empty value in the params.
 */
package app.auth.login

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.login_signup_otp.GenerateOtpResponse
import co.classplus.app.data.model.login_signup_otp.ParentLoginDetails
import co.classplus.app.data.model.login_signup_otp.StudentLoginDetails
import co.classplus.app.data.model.login_signup_otp.TutorLoginDetails
import co.classplus.app.data.model.login_signup_otp.UserLoginDetails
import co.classplus.app.data.model.splash.OrgSettingsResponse
import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.common.loginV2.RegistrationData
import co.thor.app.R
import app.client.core.data.DataManager
import app.client.core.data.network.resource.ApiResource
import app.client.core.data.network.resource.ResourceUtils
import app.client.core.ui.base.BaseView
import app.client.core.ui.base.GuestLoginViewModel
import app.client.core.ui.base.LoginContract
import app.client.core.ui.base.Resource
import app.ui.common.utils.ValidationUtils
import app.utils.AppConstants
import app.client.core.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * Implements LoginContract by forwarding each of its methods to baseView, and passes itself to
 * baseView.attach during construction.
 */
class LoginOtpViewModel @Inject constructor(private val disposables: CompositeDisposable,
                                            private val schedulerProvider: SchedulerProvider,
                                            private val baseView: BaseView,
                                            private val application: Application,
                                            private val dataManager: DataManager,
                                            private val guestLoginViewModel: GuestLoginViewModel): ViewModel(), LoginContract {
    /**
     * Written only by sendOtp and retryOtpViaCall and read through getOtpResponse; each call moves
     * it to loading, then to success with response.data or to error(null).
     */
    private val otpResponseLiveData: MutableLiveData<Resource<GenerateOtpResponse?>> = MutableLiveData()
    /**
     * One holder is reused by verifyOtp and registerUser, so a registration started inside
     * verifyOtp reports its result to the LiveData the caller already observes.
     */
    private val loginLiveData : MutableLiveData<Resource<LoginResult>> = MutableLiveData()
    /**
     * Set through setEnteredText and sent as otpHash by both send calls; while it is null, the
     * otpHash key is left out of the request.
     */
    private var enteredText: String?=null

    init {
        baseView.attach(this)
    }

    /**
     * Function to verify otp
     */
    fun verifyOtp(enteredMobileNumberOrEmail: String, otp: String, loginType: Int,
                  sessionId: Long, orgId: Int, fingerPrint: String): LiveData<Resource<LoginResult>> {
        // Delegate to GuestLoginViewModel if in guest login mode
        if (isGuestLoginEnabled()) {
            // In guest mode the guest view model supplies the whole flow and the returned
            // LiveData, and loginLiveData is not touched. getCachedOrgSettings is passed as a
            // function reference, so the settings are read when that flow needs them.
            return guestLoginViewModel.verifyOtp(enteredMobileNumberOrEmail, otp, loginType,
                sessionId, orgId, fingerPrint, this::getCachedOrgSettings)
        }
        // Set before the request starts so observers see a loading state at once.
        loginLiveData.value = Resource.loading()
        // object to pass to registration screen
        val registrationData = lazy {
            // Each field reads the settings cache again; when settings or the field are missing,
            // these flags default to NO.
            val isEmailRequired = getCachedOrgSettings()?.data?.isEmailRequired ?: AppConstants.YesNo.NO.value
            val isParentAvailableForLogin = getCachedOrgSettings()?.data?.isParentLoginAvailable ?: AppConstants.YesNo.NO.value
            val isRetryViaCallEnabled = getCachedOrgSettings()?.data?.isRetryViaCallEnabled ?: AppConstants.YesNo.NO.value
            val mobileVerificationRequired = getCachedOrgSettings()?.data?.isMobileVerificationRequired ?: AppConstants.YesNo.NO.value
            val countryCodeIso = getCachedOrgSettings()?.data?.countryCode
            // These two fields default to INVALID rather than NO.
            val saveUserInfoType = getCachedOrgSettings()?.data?.saveUserInfoType ?: AppConstants.YesNo.INVALID.value
            val isSecondaryVisible = getCachedOrgSettings()?.data?.isSecondaryVisible ?: AppConstants.YesNo.INVALID.value
            RegistrationData(enteredMobileNumberOrEmail, otp, sessionId, isEmailRequired, isParentAvailableForLogin, loginType, isRetryViaCallEnabled,
                mobileVerificationRequired, AppConstants.YesNo.NO.value, countryCode = countryCodeIso, saveUserInfoType = saveUserInfoType,
                isSecondaryVisible = isSecondaryVisible)
        }

        // Adding the subscription to disposables lets it be disposed together with the other
        // calls.
        disposables.add(
                dataManager.verifyOtp(
                        buildVerifyOtpParams(enteredMobileNumberOrEmail, otp, loginType,
                                sessionId, orgId, fingerPrint)
                )
                        .subscribeOn(schedulerProvider.io())
                        .observeOn(schedulerProvider.ui())
                        .subscribe({ response ->
                            var userData  = UserLoginDetails.parseUser(response)
                            if (userData != null)
                                // Any non-null user forces the registration data to be built here,
                                // even on the logged-in path.
                                registrationData.value.user = userData
                            val countryListJson = UserLoginDetails.parseCountryList(response)
                            if (countryListJson != null)
                                registrationData.value.countryResponse = countryListJson


                            // Three outcomes: exists YES and signed up goes to LoggedIn; exists
                            // YES but not signed up goes to the registration screen or to direct
                            // registration; any other value, including a null userData, goes to
                            // the registration screen.
                            if (userData?.exists == AppConstants.YesNo.YES.value) {
                                if (ValidationUtils.isYes(userData.signedUp)) {
                                    val userLoginDetails = UserLoginDetails.parseUserDetailsV2(response)
                                    saveLoginUser(userLoginDetails)
                                    saveUserDetails(userLoginDetails)
                                    // The cast follows the user type value. A type outside the
                                    // three skips the role-specific save but still emits LoggedIn.
                                    if (userLoginDetails.user.type == AppConstants.UserType.TUTOR.value)
                                        saveTutorDetails(userLoginDetails as TutorLoginDetails)
                                    else if (userLoginDetails.user.type == AppConstants.UserType.STUDENT.value)
                                        saveStudentDetails(userLoginDetails as StudentLoginDetails)
                                    else if (userLoginDetails.user.type == AppConstants.UserType.PARENT.value)
                                        saveParentDetails(userLoginDetails as ParentLoginDetails)
                                    // Emitted only after the saves, so observers that react to
                                    // LoggedIn find the details already stored.
                                    loginLiveData.value = Resource.success(LoginResult.LoggedIn(userLoginDetails.token))
                                } else {
                                    val isEmailRequired: Int? = getCachedOrgSettings()?.data?.isEmailRequired

                                    // The user is sent to the registration screen only when the
                                    // org requires email and the response has none. Every other
                                    // case registers the user directly.
                                    if (!ValidationUtils.isNullOrZero(isEmailRequired)
                                            && ValidationUtils.isEmpty(userData.email)) {
                                        loginLiveData.value = Resource.success(LoginResult.RegistrationRequired(registrationData.value))
                                    } else {
                                        // The user's type is passed as registerUser's loginType.
                                        // The result arrives in loginLiveData, which is still in
                                        // the loading state set above. An absent countryISO falls
                                        // back to an empty value.
                                        registerUser(userData.type, userData.name, getCachedOrgSettings()?.data?.countryISO ?: "",
                                                userData.mobile, userData.email, otp, sessionId, fingerPrint)
                                    }
                                }
                            } else {
                                // Reached when exists is anything but YES, or when no user could
                                // be parsed.
                                loginLiveData.value = Resource.success(LoginResult.RegistrationRequired(registrationData.value))
                            }
                        },
                                { error ->
                                    val retrofitException: RetrofitException? = error as? RetrofitException
                                    // A 404 from verification is treated as an unknown user and
                                    // sends them to registration instead of showing an error.
                                    if (retrofitException != null && retrofitException.statusCode == 404) {
                                        loginLiveData.value = Resource.success(LoginResult.RegistrationRequired(registrationData.value))
                                    } else {
                                        // The error is emitted before the handler runs; for
                                        // non-Retrofit errors, handleError receives null.
                                        loginLiveData.value = Resource.error(null)
                                        handleError(retrofitException, null, null)
                                    }
                                })
        )
        // Returned at once; the outcome is set later from the subscription callbacks on the ui
        // scheduler.
        return loginLiveData
    }

    /**
     * Function to register the user
     *
     * @param loginType - integer value of login type
     * @param name -  name of the user
     * @param countryCode - user's country code
     * @param enteredMobileNumber - user's mobile number
     * @param email - user's email
     * @param otp - otp entered by user
     * @param sessionId - sessionId
     * @param fingerPrint fingerprint
     */
    fun registerUser(loginType: Int, name: String?, countryCode: String?, enteredMobileNumber: String?,
                     email: String?, otp: String?, sessionId: Long, fingerPrint: String?): LiveData<Resource<LoginResult>> {
        // Does not set loading itself. When called from verifyOtp, the loading value set there
        // stays until this request finishes.
        disposables.add(
                dataManager.registerUser(buildRegisterParams(loginType, name, countryCode,
                        enteredMobileNumber, email, otp, sessionId, fingerPrint))
                        .subscribeOn(schedulerProvider.io())
                        .observeOn(schedulerProvider.ui())
                        .subscribe({ response ->
                            val userLoginDetails = UserLoginDetails.parseUserDetailsV2(response)
                            // When parsing yields null, an error message is shown and
                            // loginLiveData keeps its current value.
                            if (userLoginDetails == null) {
                                baseView.showError(ClassplusApplication.instance.getString(R.string.error_logging_in))
                            } else {
                                saveLoginUser(userLoginDetails)
                                saveUserDetails(userLoginDetails)
                                if (userLoginDetails.user.type == AppConstants.UserType.TUTOR.value)
                                    saveTutorDetails(userLoginDetails as TutorLoginDetails)
                                else if (userLoginDetails.user.type == AppConstants.UserType.STUDENT.value)
                                    saveStudentDetails(userLoginDetails as StudentLoginDetails)
                                else if (userLoginDetails.user.type == AppConstants.UserType.PARENT.value)
                                    saveParentDetails(userLoginDetails as ParentLoginDetails)
                                // Same order as in verifyOtp: login, user and role details are
                                // saved before LoggedIn is emitted.
                                loginLiveData.value = Resource.success(LoginResult.LoggedIn(userLoginDetails.token))
                            }
                        },
                                { error ->
                                    val retrofitException: RetrofitException? = error as? RetrofitException
                                    // Error is emitted first, then one of the two error paths
                                    // runs.
                                    loginLiveData.value = Resource.error(null)
                                    // Only a 400 flagged as an API error is shown as an
                                    // invalid-OTP alert; every other failure goes to handleError.
                                    if (retrofitException != null && retrofitException.statusCode == 400 && retrofitException.isApiError)
                                        baseView.sendAction(BaseView.UiEvent.Alert.Message(ClassplusApplication.instance.getString(R.string.invalid_otp_try_again)))
                                    else
                                        handleError(retrofitException, null, null)
                                })
        )
        return loginLiveData
    }

    /**
     * These five helpers forward straight to baseView. Both login paths call saveLoginUser, then
     * saveUserDetails, then at most one role-specific save.
     */
    fun saveLoginUser(userLoginDetails: UserLoginDetails){
        baseView.saveLoginDetails(userLoginDetails)
    }

    fun saveParentDetails(parentLoginDetails: ParentLoginDetails) {
        baseView.saveParentDetails(parentLoginDetails)
    }

    fun saveStudentDetails(studentLoginDetails: StudentLoginDetails) {
        baseView.saveStudentDetails(studentLoginDetails)
    }

    fun saveTutorDetails(tutorLoginDetails: TutorLoginDetails) {
        baseView.saveTutorDetails(tutorLoginDetails)
    }

    fun saveUserDetails(userLoginDetails: UserLoginDetails) {
        baseView.saveUserDetails(userLoginDetails)
    }

    /**
     * Function to send otp
     *
     * @param enteredMobileNumberOrEmail user's mobile number or email
     * @param orgId organisation's id
     * @param loginType login type integer
     * @param isRetryViaCall whether to retry via call
     * @param eventType event type string
     */
    fun sendOtp(enteredMobileNumberOrEmail: String, orgId: Int, loginType: Int, isRetryViaCall: Boolean,
                eventType: String) {
        // Country ISO is read from cache before the request and falls back to an empty value.
        val countryIso = getCachedOrgSettings()?.data?.countryISO ?: ""

        otpResponseLiveData.value = Resource.loading()
        disposables.add(
                dataManager.sendOtp(buildSendOtpParams(enteredMobileNumberOrEmail,
                        countryIso, orgId, loginType,
                     false, isRetryViaCall, enteredText,
                        eventType, null))
                        .subscribeOn(schedulerProvider.io())
                        .observeOn(schedulerProvider.ui())
                        .subscribe({ response ->
                            otpResponseLiveData.value = Resource.success(response.data) },
                                { error ->
                                    otpResponseLiveData.value = Resource.error(null)
                                    // Non-Retrofit errors reach handleError as null.
                                    handleError(error as? RetrofitException, null, null)
                                })
        )
    }

    /**
     * Function to call api to retry otp via call
     *
     * @param enteredMobileNumberOrEmail user's mobile number or email
     * @param orgId organisation's id
     * @param loginType login type
     */
    fun retryOtpViaCall(enteredMobileNumberOrEmail: String, orgId: Int, loginType: Int, isRetryViaCall: Boolean,
                        eventType: String?, otpCount: Int?) {
        // Same cache read and fallback as in sendOtp.
        val countryIso = getCachedOrgSettings()?.data?.countryISO ?: ""

        otpResponseLiveData.value = Resource.loading()
        disposables.add(
                dataManager.sendOtpViaCall(buildSendOtpParams(
                        enteredMobileNumberOrEmail, countryIso,
                        orgId, loginType,
                    true, isRetryViaCall, enteredText,
                        eventType, otpCount))
                        .subscribeOn(schedulerProvider.io())
                        .observeOn(schedulerProvider.ui())
                        .subscribe({ response ->
                            otpResponseLiveData.value = Resource.success(response.data)
                        },
                                { error ->
                                    otpResponseLiveData.value = Resource.error(null)
                                    handleError(error as? RetrofitException, null, null)
                                }))
    }

    /**
     * Used by OrgSettingsObserver to save the timestamp and time format.
     */
    fun getDataManager(): DataManager{
        return dataManager
    }

    fun getBaseView(): BaseView{
        return baseView
    }

    /**
     * Returns whatever dataManager has cached, possibly null; every caller null-checks down to the
     * field it needs.
     */
    fun getCachedOrgSettings(): OrgSettingsResponse? = dataManager.getOrgSettings()

    /**
     * True only when the stored login mode equals MODE_LOGGED_IN's type.
     */
    fun isLoggedIn() = dataManager.getLoggedInMode() == AppConstants.LoginMode.MODE_LOGGED_IN.type

    override fun isDemoUser(): Boolean {
        return baseView.isDemoUser()
    }

    override fun handleError(error: RetrofitException?, params: Bundle?, callingApi: String?) {
        baseView.handleError(error, params, callingApi)
    }

    override fun isNetworkAvailable(): Boolean {
        return baseView.isNetworkAvailable()
    }

    override fun showAlert(title: Bundle?, extras: String?) {
        baseView.showAlert(title, extras)
    }

   override fun isGuestLoginEnabled() = baseView.isGuestLoginEnabled()

    override fun trackEvent(eventType: Int?, eventName: String?, screenName:String?, jsonObjectValue: String?,
                            jsonArrayValue: String?) {
        baseView.trackEvent(eventType, eventName, screenName, jsonObjectValue,
                jsonArrayValue)
    }

    /**
     * Function to fetch org settings
     *
     * @param countryCode country code string
     * @param timeZone time zone string
     * @param orgId organisation's id
     * @param orgCode organisation's code
     */
    fun fetchOrgSettings(countryCode: String, timeZone: String, orgId: Int = baseView.getOrgId(),
                         orgCode: String = baseView.getOrgCode()) : LiveData<Resource<OrgSettingsResponse>> {
        // Each call gets its own LiveData, which starts as empty(null) until the source emits.
        val orgSettingsLiveData : MutableLiveData<Resource<OrgSettingsResponse>> = MutableLiveData()
        orgSettingsLiveData.value = Resource.empty(null)
        val liveData = dataManager.getOrgSettingsLiveData(countryCode, timeZone, orgId, orgCode)
        // observeForever has no lifecycle owner; the observer removes itself on the first
        // emission, so only one result is forwarded.
        liveData.observeForever(OrgSettingsObserver(liveData, orgSettingsLiveData, this))
        return orgSettingsLiveData
    }

    /**
     * A nested class rather than an inner one, so it reaches the view model only through the
     * reference passed in.
     */
    class OrgSettingsObserver(
            private val source : LiveData<ApiResource<OrgSettingsResponse>>,
            private val result : MutableLiveData<Resource<OrgSettingsResponse>>,
            private val viewModel: LoginOtpViewModel
    ) : Observer<ApiResource<OrgSettingsResponse>> {

        override fun onChanged(apiResource: ApiResource<OrgSettingsResponse>?) {
            // Removing the observer before handling means only the first emission is processed,
            // and the source no longer holds this observer afterwards.
            source.removeObserver(this)

            // A null resource or a non-success one becomes failure, carrying the resource's error,
            // or null when the resource itself is null.
            if(apiResource!=null&& ResourceUtils.isSuccess(apiResource)) {
                // Timestamp and time format are each saved only when present; success is emitted
                // after both saves.
                apiResource.body.data?.dateTimeStamp?.let {
                    viewModel.getDataManager().saveDateTimeStamp(dateTimeStamp = it)
                }
                apiResource.body.data?.timeFormat?.let {
                    viewModel.getDataManager().saveTimeFormat(it)
                }

                result.value = Resource.success(apiResource.body)
            } else {
                result.value = Resource.failure(apiResource?.error)
            }
        }
    }

    /**
     * Example: loginType 0 with a mobile of 9876543210 gives otp, sessionId, orgId, fingerprintId,
     * countryExt and mobile; any non-zero loginType puts the same input under email instead.
     */
    fun buildVerifyOtpParams(enteredMobileNumberOrEmail: String?, otp: String?, loginType: Int,
                             sessionId: Long, orgId: Int, fingerPrint: String?): JsonObject {
        val params = JsonObject()
        params.addProperty("otp", otp)
        params.addProperty("sessionId", sessionId)
        params.addProperty("orgId", orgId)
        params.addProperty("fingerprintId", fingerPrint)

        // login type 0 is mobile, anything else is email
        if (loginType == 0) {
            // Read from cache only on the mobile path; it falls back to an empty value.
            val countryIso = getCachedOrgSettings()?.data?.countryISO ?: ""
            params.addProperty("countryExt", countryIso)
            params.addProperty("mobile", enteredMobileNumberOrEmail)
        } else {
            params.addProperty("email", enteredMobileNumberOrEmail)
        }

        return params
    }

    fun setEnteredText(text: String?) {
        this.enteredText=text
    }

    fun getOtpResponse(): LiveData<Resource<GenerateOtpResponse?>> {
        return otpResponseLiveData
    }

    fun buildSendOtpParams(enteredMobileNumberOrEmail: String?, countryCodeIso: String?,
                           orgId: Int, loginType: Int, isRetry: Boolean,
                           isRetryViaCall: Boolean, otpHash: String?,
                           eventType: String?, otpCount: Int?): JsonObject {
        val params = JsonObject()

        // login type 0 is mobile, 1 is email
        if (loginType == 0) {
            params.addProperty("countryExt", countryCodeIso)
            params.addProperty("mobile", enteredMobileNumberOrEmail)
            params.addProperty("viaSms", 1)
        } else if (loginType == 1) {
            params.addProperty("email", enteredMobileNumberOrEmail)
            params.addProperty("viaEmail", 1)
        }

        // retryVoice is present only for the call-retry path.
        if (isRetry)
            params.addProperty("retryVoice", isRetryViaCall)

        params.addProperty("orgId", orgId)
        params.addProperty("eventType", eventType)
        // Gson stores a null Number as JsonNull, so sendOtp still sends an otpCount key with a
        // null value.
        params.addProperty("otpCount", otpCount)

        // otpHash comes from enteredText and is left out while that is null.
        if (otpHash != null)
            params.addProperty("otpHash", otpHash)

        return params
    }

    fun buildRegisterParams(loginType: Int, name: String?, countryCode: String?, enteredMobileNumber: String?,
                            email: String?, otp: String?, sessionId: Long, fingerPrint: String?): JsonObject {
        val params = JsonObject()
        // type carries the loginType argument, which verifyOtp fills with the user's type.
        params.addProperty("type", loginType)
        params.addProperty("name", name)

        // Contact fields are nested under a contact object rather than sent at the top level; null
        // values become JsonNull.
        val contactParams = JsonObject()
        contactParams.addProperty("countryExt", countryCode)
        contactParams.addProperty("mobile", enteredMobileNumber)
        contactParams.addProperty("email", email)
        params.add("contact", contactParams)

        params.addProperty("otp", otp)
        params.addProperty("sessionId", sessionId)
        // orgId comes from baseView here, not from a parameter as in the verify and send params.
        params.addProperty("orgId", baseView.getOrgId())
        params.addProperty("fingerprintId", fingerPrint)

        // guestToken is added only when dataManager holds one.
        val guestToken = dataManager.getGuestToken()
        if (guestToken != null)
            params.addProperty("guestToken", guestToken)

        return params
    }

}
