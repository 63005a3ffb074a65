package co.classplus.app.ui.common.loginV2

import co.classplus.app.data.model.login_signup_otp.UserLoginDetails
import com.google.gson.JsonArray
import com.truecaller.android.sdk.TrueProfile

/** What the registration step needs: the entered contact, the OTP session or Truecaller profile, and the org's rules. */
class RegistrationData(
    val enteredMobileNumberOrEmail: String?,
    val otp: String? = null,
    val sessionId: Long = 0,
    val isEmailRequired: Int,
    val isParentLoginAvailable: Int,
    val loginType: Int,
    val isRetryViaCallEnabled: Int,
    val isMobileVerificationRequired: Int,
    val isOtpVerified: Int,
    val trueProfile: TrueProfile? = null,
    val countryCode: String?,
    val saveUserInfoType: Int?,
    val isSecondaryVisible: Int?
) {
    var user: UserLoginDetails.User? = null
    var countryResponse: JsonArray? = null
}
