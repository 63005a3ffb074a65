/*
 * Runs the login screen. On create it goes straight to ResourcesActivity when the view model
 * reports a login. Otherwise it shows a three-page slide pager, wires the buttons to
 * LoginOtpViewModel and LoginViewModel, and starts the org-settings, force-update and topic calls.
 * Sending an OTP stores the returned session id, which verify later sends with the typed code.
 * Verify, Truecaller login and OTP registration each return LiveData that observeLogin watches; a
 * RegistrationRequired answer keeps its data for register() and reveals the registration fields.
 * UI events from both view models end in one message text view or a retry dialog.
 */
package app.auth.login

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.client.core.ui.base.BaseView
import app.client.core.ui.base.Resource
import app.ui.batch.resources.ResourcesActivity
import app.utils.AppConstants
import co.classplus.app.ClassplusApplication
import co.classplus.app.ui.common.loginV2.RegistrationData
import co.thor.app.R
import com.truecaller.android.sdk.TruecallerSDK
import java.util.Locale
import java.util.TimeZone

/** The app's first screen: the onboarding slides and the login by OTP, Truecaller or as a guest. */
class LoginActivity : AppCompatActivity() {

    lateinit var loginViewModel: LoginViewModel
    lateinit var otpViewModel: LoginOtpViewModel
    /**
     * Session id from the last OTP response; it stays 0 until an OTP answer with data arrives, so
     * verifying before that sends 0.
     */
    private var sessionId = 0L
    /**
     * Never reset; it is pre-incremented on each call tap, so the first call request sends 1 and
     * the next sends 2.
     */
    private var otpCount = 0
    /**
     * Set only by a RegistrationRequired login result; while it is null, register() does nothing.
     */
    private var registrationData: RegistrationData? = null
    /**
     * LiveData instances already observed, kept so that the same instance returned again gets no
     * second observer.
     */
    private val observedLogins = mutableSetOf<LiveData<Resource<LoginResult>>>()

    /**
     * Read fresh from the input field and trimmed on each use, so every click sends what is typed
     * at that moment.
     */
    private val contact get() = findViewById<EditText>(R.id.et_mobile_email).text.toString().trim()
    private val loginType get() = if ('@' in contact) 1 else 0
    private val orgId get() = loginViewModel.getView().getOrgId()
    /**
     * Falls back to an empty string when the system returns no Android ID.
     */
    private val fingerprint get() = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both view models come from the app component's Dagger factory and are scoped to this
        // activity.
        val provider = ViewModelProvider(this, (application as ClassplusApplication).appComponent.viewModelFactory())
        loginViewModel = provider.get(LoginViewModel::class.java)
        otpViewModel = provider.get(LoginOtpViewModel::class.java)
        // Checked before setContentView, so a logged-in user never sees the layout and none of the
        // observers or listeners below are set up.
        if (loginViewModel.isLoggedIn()) {
            openHome()
            return
        }
        setContentView(R.layout.activity_login)
        // One slide fragment per position, 0 to 2.
        findViewById<ViewPager2>(R.id.vp_splash).adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 3
            override fun createFragment(position: Int): Fragment = SplashSlideFragment.newInstance(position)
        }
        // UI events from both view models go to the same handler.
        loginViewModel.getView().getUiEvents().observe(this) { onUiEvent(it) }
        otpViewModel.getBaseView().getUiEvents().observe(this) { onUiEvent(it) }
        // Only a response that carries data updates sessionId and shows the sent message; a
        // resource without data is ignored here.
        otpViewModel.getOtpResponse().observe(this) {
            it.data?.let { response ->
                sessionId = response.sessionId
                showMessage(getString(R.string.otp_sent))
            }
        }
        // Success opens home; any other status shows the error's message if there is one, and does
        // nothing when the error is null.
        loginViewModel.getLoginDetailsLiveData().observe(this) { result ->
            if (result.status == Resource.Status.SUCCESS) openHome() else result.error?.let { showMessage(it.message) }
        }
        // Shown only when the event succeeded and its forceUpdate equals the YES value; the dialog
        // has no buttons and is not cancelable, so the user cannot dismiss it.
        loginViewModel.getForceUpdateLiveData().observe(this) { event ->
            if (event.success && event.data?.forceUpdate == AppConstants.YesNo.YES.value) {
                AlertDialog.Builder(this).setTitle(R.string.update_required).setMessage(event.data?.message)
                    .setCancelable(false).show()
            }
        }

        findViewById<View>(R.id.btn_send_otp).setOnClickListener {
            otpViewModel.sendOtp(contact, orgId, loginType, false, "login")
        }
        findViewById<View>(R.id.btn_call_me).setOnClickListener {
            // The pre-incremented count is the number of call requests so far, including this one.
            otpViewModel.retryOtpViaCall(contact, orgId, loginType, true, "login", ++otpCount)
        }
        findViewById<View>(R.id.btn_verify).setOnClickListener {
            val otp = findViewById<EditText>(R.id.et_otp).text.toString().trim()
            // Each tap passes the current session id; the LiveData that verifyOtp returns goes
            // through observeLogin, which skips an instance it has already observed.
            observeLogin(otpViewModel.verifyOtp(contact, otp, loginType, sessionId, orgId, fingerprint))
        }
        findViewById<View>(R.id.btn_register).setOnClickListener { register() }
        findViewById<View>(R.id.btn_truecaller).setOnClickListener {
            // A null profile only shows a message; otherwise Truecaller login runs with 0 as its
            // first argument and its result goes through observeLogin.
            TruecallerSDK.getUserProfile { profile ->
                if (profile == null) showMessage(getString(R.string.no_truecaller_profile))
                else observeLogin(loginViewModel.loginWithTrueCaller(0, orgId, fingerprint, profile))
            }
        }
        findViewById<View>(R.id.btn_guest).setOnClickListener { loginViewModel.loginWithOrgId(orgId) }

        val orgCode = loginViewModel.getView().getOrgCode()
        loginViewModel.fetchOrgSettings(Locale.getDefault().country, TimeZone.getDefault().id)
        // The version sent is this app's own versionName, taken from its package info.
        loginViewModel.checkForceUpdate(orgCode, packageManager.getPackageInfo(packageName, 0).versionName)
        loginViewModel.updateUnregisteredUserTopics(orgCode)
    }

    /** Each login LiveData is observed once, however often its call is made again. */
    private fun observeLogin(result: LiveData<Resource<LoginResult>>) {
        // Set.add returns false for an instance already present, so each LiveData gets at most one
        // observer for the life of the activity.
        if (observedLogins.add(result)) result.observe(this) {
            when (val login = it.data) {
                is LoginResult.LoggedIn -> openHome()
                is LoginResult.RegistrationRequired -> {
                    registrationData = login.registrationData
                    findViewById<View>(R.id.ll_registration).visibility = View.VISIBLE
                    showMessage(getString(R.string.registration_required))
                }
                // A null body falls through to the error; a resource with neither body nor error
                // shows nothing.
                null -> it.error?.let { error -> showMessage(error.message) }
            }
        }
    }

    /** Registers with the typed name and email: through Truecaller's sign-up when the profile came from there. */
    private fun register() {
        // Without stored registration data the tap does nothing.
        val data = registrationData ?: return
        val name = findViewById<EditText>(R.id.et_name).text.toString().trim()
        // An empty email field falls back to the entered contact for an email login, and otherwise
        // to the email of the user in the registration data.
        val email = findViewById<EditText>(R.id.et_email).text.toString().trim().ifEmpty { if (data.loginType == 1) data.enteredMobileNumberOrEmail else data.user?.email }
        // Falls back to the student type when the registration data has no user type.
        val type = data.user?.type ?: AppConstants.UserType.STUDENT.value
        // An empty ISO is sent when no org settings are cached.
        val countryIso = otpViewModel.getCachedOrgSettings()?.data?.countryISO ?: ""
        // For a mobile login (0) the mobile is the entered contact; otherwise it is the user's
        // mobile, which may be null.
        val mobile = if (data.loginType == 0) data.enteredMobileNumberOrEmail else data.user?.mobile
        // A Truecaller profile selects LoginViewModel's sign-up, whose result is not observed
        // here; otherwise OTP registration reuses the OTP and session id stored in the
        // registration data.
        if (data.trueProfile != null) {
            loginViewModel.signUp(type, name, countryIso, mobile, email, data.trueProfile, fingerprint)
        } else {
            observeLogin(otpViewModel.registerUser(type, name, countryIso, mobile, email, data.otp, data.sessionId, fingerprint))
        }
    }

    private fun onUiEvent(event: BaseView.UiEvent) {
        when (event) {
            is BaseView.UiEvent.Error -> showMessage(event.message)
            is BaseView.UiEvent.Alert.Message -> showMessage(event.message)
            is BaseView.UiEvent.ShowAlert -> showMessage(event.extras)
            is BaseView.UiEvent.ApiError -> AlertDialog.Builder(this).setMessage(event.message)
                .setPositiveButton(R.string.retry) { _, _ -> event.retry() }.show()
            is BaseView.UiEvent.Retry -> if (event.callingApi == "API_FORCE_UPDATE") loginViewModel.checkForceUpdate(
                event.params?.getString("PARAM_ORG_CODE"), event.params?.getString("PARAM_VERSION_NAME"))
        }
    }

    private fun showMessage(message: String?) {
        findViewById<TextView>(R.id.tv_message).text = message
    }

    /**
     * finish() removes this screen from the back stack, so pressing Back from ResourcesActivity
     * does not come back here.
     */
    private fun openHome() {
        startActivity(Intent(this, ResourcesActivity::class.java))
        finish()
    }
}
