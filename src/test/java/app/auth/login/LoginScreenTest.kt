/*
 * Drives the login screen end to end under Robolectric against the local Backend. Each test
 * launches LoginActivity, types into its fields, clicks its buttons, and then waits on the message
 * line, the registration panel or the next started activity. OTPs are never known in advance:
 * receiveOtp sends one and copies the code the backend wrote to its login log. Tests change the
 * backend's users, org settings or routes before or between launches to steer the flow, and setUp
 * and tearDown give each test its own running backend.
 */
package app.auth.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.TestSupport
import app.TestSupport.waitFor
import app.client.core.ui.base.BaseView
import app.client.core.ui.base.Resource
import app.utils.AppConstants
import backend.Backend
import backend.LoginRoutes
import backend.ok
import co.thor.app.R
import com.google.firebase.FirebaseApp
import com.truecaller.android.sdk.TrueProfile
import com.truecaller.android.sdk.TruecallerSDK
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {

    private lateinit var backend: Backend
    private lateinit var activity: LoginActivity
    /**
     * Looked up from the application's component on every access, so it reflects whatever the
     * screen has stored by then.
     */
    private val dataManager get() = TestSupport.app().appComponent.dataManager()

    @Before
    fun setUp() {
        backend = TestSupport.startBackend()
        // The SDK's profile is static and outlives a test, so it is reset here. With null, the
        // Truecaller button shows no_truecaller_profile.
        TruecallerSDK.profile = null
    }

    @After
    fun tearDown() {
        backend.stop()
    }

    private fun launch(): LoginActivity {
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // launch returns only once the login view model holds org settings, so no test clicks
        // before they have loaded.
        waitFor { activity.loginViewModel.getCachedOrgSettings() != null }
        return activity
    }

    /**
     * Changes only the stored login mode. The token and user stay, but the next launch shows the
     * form instead of finishing at once, as a logged-in launch does.
     */
    private fun logOut() = dataManager.setLoggedInMode(AppConstants.LoginMode.MODE_LOGGED_OUT.type)

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun message() = activity.findViewById<TextView>(R.id.tv_message).text.toString()

    private fun showsMessage(text: String) = waitFor { message() == text }

    private fun string(id: Int) = activity.getString(id)

    /**
     * Takes the newest log line for the contact and splits it on spaces. For "OTP for 9876543210:
     * 1234" the pieces are OTP, for, 9876543210: and 1234, so index 3 is the code.
     */
    private fun otpFor(contact: String) = backend.login.log.last { it.startsWith("OTP for $contact:") }.split(' ')[3]

    /** Sends an OTP to the contact and types the one the server wrote to its log. */
    private fun receiveOtp(contact: String) {
        // Clearing the message first makes showsMessage wait for a fresh otp_sent text rather than
        // one left from an earlier send.
        activity.findViewById<TextView>(R.id.tv_message).text = ""
        type(R.id.et_mobile_email, contact)
        click(R.id.btn_send_otp)
        showsMessage(string(R.string.otp_sent))
        type(R.id.et_otp, otpFor(contact))
    }

    private fun opensHome() {
        var started: Intent? = null
        // nextStartedActivity hands out each started intent once, so the first non-null one is
        // kept rather than read again.
        waitFor { started = started ?: shadowOf(activity).nextStartedActivity; started != null }
        assertEquals("app.ui.batch.resources.ResourcesActivity", started!!.component!!.className)
    }

    private fun asksToRegister() = waitFor { activity.findViewById<View>(R.id.ll_registration).visibility == View.VISIBLE }

    /** Verifies the OTP of a contact the server does not know and registers with the name (and email) typed. */
    private fun registerNew(contact: String, name: String, email: String = "") {
        receiveOtp(contact)
        click(R.id.btn_verify)
        // Only an unknown contact gets the registration panel here. A known, signed-up one goes
        // straight to home, as in the tutor test.
        asksToRegister()
        type(R.id.et_name, name)
        type(R.id.et_email, email)
        click(R.id.btn_register)
        opensHome()
    }

    @Test
    fun sendOtpToMobileOrEmailAndRefusal() {
        launch()
        receiveOtp("9876543210")
        // The send must have reached the backend, whose latest log line is the OTP for this
        // number.
        assertTrue(backend.login.log.last().startsWith("OTP for 9876543210:"))
        receiveOtp("sam@example.com")
        // A two-digit input is neither a mobile number nor an email address, so the screen refuses
        // it.
        type(R.id.et_mobile_email, "12")
        click(R.id.btn_send_otp)
        showsMessage("Invalid mobile number or email")
    }

    @Test
    fun callMeSendsANewOtp() {
        launch()
        receiveOtp("9876543210")
        // Session id of the first OTP. Call me must produce a different one, and the OTP then
        // typed is the newest one the backend logged.
        val first = activity.otpViewModel.getOtpResponse().value!!.data!!.sessionId
        click(R.id.btn_call_me)
        waitFor { activity.otpViewModel.getOtpResponse().value?.data?.sessionId.let { it != null && it != first } }
        type(R.id.et_otp, otpFor("9876543210"))
        click(R.id.btn_verify)
        opensHome()
    }

    @Test
    fun verifySignedUpTutorSavesDetailsAndSurvivesRestart() {
        launch()
        receiveOtp("9876543210")
        click(R.id.btn_verify)
        opensHome()
        // Opening home finishes the login screen.
        assertTrue(activity.isFinishing)
        assertEquals(1001, dataManager.getTypeUserId())
        assertEquals(AppConstants.UserType.TUTOR.value, dataManager.getUserType())
        // The stored access token must be one the backend maps to user 1, the user whose number
        // was verified.
        assertTrue(dataManager.getAccessToken()!!.let { backend.login.userFor(it)!!.id == 1 })

        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With the login now stored, a fresh launch finishes straight away instead of showing the
        // form.
        assertTrue(again.isFinishing)
    }

    @Test
    fun wrongOtpShowsTheServersErrorAndTheRightOneLogsInOnce() {
        launch()
        receiveOtp("9876543210")
        // A wrong code shows the backend's own error text, and a later right code still logs in.
        type(R.id.et_otp, "0")
        click(R.id.btn_verify)
        showsMessage("Invalid OTP")
        type(R.id.et_otp, otpFor("9876543210"))
        click(R.id.btn_verify)
        opensHome()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // After the looper drains, no second activity has been started, so a verify that succeeds
        // opens home exactly once.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun userNotSignedUpIsRegisteredDirectlyUnlessEmailIsRequiredAndMissing() {
        // The last argument 0 marks user 5 as not signed up. Verifying signs them up directly
        // while email is not required.
        backend.login.users += LoginRoutes.User(5, "Noel", null, "9876500005", 2, 0)
        launch()
        receiveOtp("9876500005")
        click(R.id.btn_verify)
        opensHome()
        assertEquals(1, backend.login.users.first { it.id == 5 }.signedUp)

        backend.login.users.first { it.id == 5 }.signedUp = 0
        // Once org settings require an email and user 5 has none, verifying shows the registration
        // panel instead.
        backend.login.orgSettings["isEmailRequired"] = 1
        logOut()
        launch()
        receiveOtp("9876500005")
        click(R.id.btn_verify)
        asksToRegister()

        // Verifying a new email from the registration panel completes the login, and the backend's
        // user 4 ends up signed up.
        receiveOtp("new@example.com")
        click(R.id.btn_verify)
        opensHome()
        assertEquals(1, backend.login.users.first { it.id == 4 }.signedUp)
    }

    @Test
    fun unknownUserRegistersWithTypedNameAndEmail() {
        launch()
        registerNew("9123456789", "Nia New", "nia@example.com")
        val user = backend.login.users.last()
        assertEquals(listOf("Nia New", "nia@example.com", "9123456789"), listOf(user.name, user.email, user.mobile))

        logOut()
        launch()
        // The second registration uses an email contact and no email field, and the backend stores
        // the contact as the email.
        registerNew("eli@example.com", "Eli New")
        assertEquals("eli@example.com", backend.login.users.last().email)
    }

    @Test
    fun registerErrors() {
        launch()
        // Called on the view model directly with OTP "0", so the backend refuses it and the screen
        // shows invalid_otp_try_again.
        activity.otpViewModel.registerUser(2, "Nia", "IN", "9123456789", null, "0", 1, "fp")
        showsMessage(string(R.string.invalid_otp_try_again))

        // An empty success body replaces the register route, so the screen shows error_logging_in.
        backend.route("POST", "v2/users/register") { ok(emptyMap<String, Any>()) }
        activity.otpViewModel.registerUser(2, "Nia", "IN", "9123456789", null, "0", 1, "fp")
        showsMessage(string(R.string.error_logging_in))
    }

    @Test
    fun truecaller() {
        launch()
        click(R.id.btn_truecaller)
        showsMessage(string(R.string.no_truecaller_profile))

        // The profile's number reaches the same user as the OTP login (type user id 1001).
        TruecallerSDK.profile = TrueProfile("+919876543210", "IN")
        click(R.id.btn_truecaller)
        opensHome()
        assertEquals(1001, dataManager.getTypeUserId())
    }

    @Test
    fun truecallerUserNotSignedUpOrUnknown() {
        backend.login.users += LoginRoutes.User(5, "Noel", null, "9876500005", 2, 0)
        launch()
        // User 4's profile logs in and marks them signed up. User 5 with email required, and then
        // an unknown number, both get the registration panel.
        TruecallerSDK.profile = TrueProfile("+919876500004", "IN")
        click(R.id.btn_truecaller)
        opensHome()
        assertEquals(1, backend.login.users.first { it.id == 4 }.signedUp)

        backend.login.orgSettings["isEmailRequired"] = 1
        logOut()
        launch()
        TruecallerSDK.profile = TrueProfile("+919876500005", "IN")
        click(R.id.btn_truecaller)
        asksToRegister()
        type(R.id.et_name, "Noel")
        type(R.id.et_email, "noel@example.com")
        click(R.id.btn_register)
        opensHome()
        assertEquals("noel@example.com", backend.login.users.first { it.id == 5 }.email)

        logOut()
        launch()
        TruecallerSDK.profile = TrueProfile("+919000000000", "IN")
        click(R.id.btn_truecaller)
        asksToRegister()
    }

    @Test
    fun guestLoginThenVerifyInGuestMode() {
        launch()
        click(R.id.btn_guest)
        opensHome()
        assertEquals(AppConstants.LoginMode.MODE_GUEST.type, dataManager.getLoggedInMode())
        // The guest token must be one the backend has issued.
        val guestToken = dataManager.getGuestToken()!!
        assertTrue(backend.login.tokens.containsKey(guestToken))

        launch()
        receiveOtp("9876543210")
        click(R.id.btn_verify)
        opensHome()
        // Verifying while in guest mode makes the backend drop the guest token and switches the
        // stored mode to logged in.
        assertFalse(backend.login.tokens.containsKey(guestToken))
        assertEquals(AppConstants.LoginMode.MODE_LOGGED_IN.type, dataManager.getLoggedInMode())
        assertEquals(1001, dataManager.getTypeUserId())

        logOut()
        launch()
        click(R.id.btn_guest)
        opensHome()
        // Launching again in guest mode shows the form, so registerNew can upgrade the guest.
        launch()
        registerNew("9123456789", "Nia New")
        assertEquals(AppConstants.LoginMode.MODE_LOGGED_IN.type, dataManager.getLoggedInMode())
    }

    @Test
    fun orgSettingsAreCachedAndReturned() {
        launch()
        assertEquals("IN", activity.loginViewModel.getCachedOrgSettings()!!.data.countryISO)
        // A successful fetch also stores the backend's timestamp and time format in the data
        // manager.
        val result = activity.otpViewModel.fetchOrgSettings("IN", "UTC")
        waitFor { result.value?.status == Resource.Status.SUCCESS }
        assertEquals(1_700_000_000_000, dataManager.getDateTimeStamp())
        assertEquals("hh:mm a", dataManager.getTimeFormat())

        // Org id 99 with code "none" fails. The OTP view model reports FAILURE, while the login
        // view model posts ERROR to its org-settings live data.
        val failed = activity.otpViewModel.fetchOrgSettings("IN", "UTC", 99, "none")
        waitFor { failed.value?.status == Resource.Status.FAILURE }
        activity.loginViewModel.fetchOrgSettings("IN", "UTC", 99, "none")
        waitFor { activity.loginViewModel.getOrgSettingsLiveData().value?.status == Resource.Status.ERROR }
    }

    @Test
    fun forcedUpdateBlocksAndFailureOffersRetry() {
        // A minimum version of 2.0 is above the app's own, so launch shows a dialog the user
        // cannot cancel.
        backend.login.minVersion = "2.0"
        launch()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)

        val events = mutableListOf<BaseView.UiEvent>()
        activity.loginViewModel.getView().getUiEvents().observeForever { events += it }
        // Checking with org code "none" fails, giving success false and an ApiError event. Calling
        // its retry emits a Retry carrying that org code.
        activity.loginViewModel.checkForceUpdate("none", "1.0")
        waitFor { activity.loginViewModel.getForceUpdateLiveData().value?.success == false }
        waitFor { events.any { it is BaseView.UiEvent.ApiError } }
        (events.last { it is BaseView.UiEvent.ApiError } as BaseView.UiEvent.ApiError).retry()
        waitFor { events.any { it is BaseView.UiEvent.Retry && it.params!!.getString("PARAM_ORG_CODE") == "none" } }
    }

    @Test
    fun subscribesToTheUnregisteredUserTopics() {
        launch()
        // Firebase keeps its pending topic operations in preferences of the context it first started with
        val store = FirebaseApp.getInstance().applicationContext.getSharedPreferences("com.google.android.gms.appid", 0)
        // Both topic names must appear, in this order, in the queue Firebase keeps in those
        // preferences.
        waitFor { "S!unregistered_user,S!thor_unregistered_user," in store.getString("topic_operation_queue", "")!! }
    }
}
