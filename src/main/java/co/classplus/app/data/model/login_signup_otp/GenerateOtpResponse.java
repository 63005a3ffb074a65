package co.classplus.app.data.model.login_signup_otp;

/** The OTP session that a send-OTP request opened. */
public class GenerateOtpResponse {

    private long sessionId;

    public long getSessionId() {
        return sessionId;
    }

    public static class GenerateOtpResponseModel {
        private GenerateOtpResponse data;

        public GenerateOtpResponse getData() {
            return data;
        }
    }
}
