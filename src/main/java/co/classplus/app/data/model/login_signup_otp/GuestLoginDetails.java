/*
 * Picked by parseUserDetailsV2 for guest users; adds the guest token.
 */
package co.classplus.app.data.model.login_signup_otp;

public class GuestLoginDetails extends UserLoginDetails {

    private String guestToken;

    public String getGuestToken() {
        return guestToken;
    }
}
