/*
 * Picked by parseUserDetailsV2 for tutor users; adds the tutor id.
 */
package co.classplus.app.data.model.login_signup_otp;

public class TutorLoginDetails extends UserLoginDetails {

    private int tutorId;

    public int getTutorId() {
        return tutorId;
    }
}
