/*
 * Wraps an organization's settings under "data" and exposes them only through getters. Every field
 * has a boxed type, so a setting the answer leaves out reads as null rather than 0, and callers
 * must check for null before unboxing.
 */
package co.classplus.app.data.model.splash;

public class OrgSettingsResponse {

    private OrgSettings data;

    public OrgSettings getData() {
        return data;
    }

    public static class OrgSettings {
        private Integer isEmailRequired;
        private Integer isParentLoginAvailable;
        private Integer isRetryViaCallEnabled;
        private Integer isMobileVerificationRequired;
        private Integer saveUserInfoType;
        private Integer isSecondaryVisible;
        private String countryCode;
        private String countryISO;
        private Long dateTimeStamp;
        private String timeFormat;

        /**
         * Named like a boolean test but returns the raw Integer; unboxing it in a condition throws
         * when the value is null.
         */
        public Integer isEmailRequired() {
            return isEmailRequired;
        }

        public Integer isParentLoginAvailable() {
            return isParentLoginAvailable;
        }

        public Integer isRetryViaCallEnabled() {
            return isRetryViaCallEnabled;
        }

        public Integer isMobileVerificationRequired() {
            return isMobileVerificationRequired;
        }

        public Integer getSaveUserInfoType() {
            return saveUserInfoType;
        }

        public Integer isSecondaryVisible() {
            return isSecondaryVisible;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getCountryISO() {
            return countryISO;
        }

        public Long getDateTimeStamp() {
            return dateTimeStamp;
        }

        public String getTimeFormat() {
            return timeFormat;
        }
    }
}
