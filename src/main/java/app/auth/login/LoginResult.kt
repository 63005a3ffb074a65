/*
 * Login outcome: either logged in with a token, or registration required with the data that
 * registration needs.
 */
package app.auth.login

import co.classplus.app.ui.common.loginV2.RegistrationData

sealed class LoginResult {
    class LoggedIn(val token: String?) : LoginResult()
    class RegistrationRequired(val registrationData: RegistrationData) : LoginResult()
}
