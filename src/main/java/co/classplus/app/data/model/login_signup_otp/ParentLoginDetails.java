/*
 * Picked by parseUserDetailsV2 for parent users; adds the parent id.
 */
package co.classplus.app.data.model.login_signup_otp;

public class ParentLoginDetails extends UserLoginDetails {

    private int parentId;

    public int getParentId() {
        return parentId;
    }
}
