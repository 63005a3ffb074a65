/*
 * An organization's name and the URL of its app icon, exposed through getters only.
 */
package co.classplus.app.data.model.login_signup_otp;

public class OrganizationDetails {

    private String orgName;
    private String appIconUrl;

    public String getOrgName() {
        return orgName;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }
}
