/*
 * Picked by parseUserDetailsV2 for student users; adds the student id.
 */
package co.classplus.app.data.model.login_signup_otp;

public class StudentLoginDetails extends UserLoginDetails {

    private int studentId;

    public int getStudentId() {
        return studentId;
    }
}
