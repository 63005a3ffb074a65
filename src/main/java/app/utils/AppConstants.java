/*
 * Shared enums for the integer and string codes the app sends and compares, plus a Firebase
 * analytics helper.
 */
package app.utils;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import co.classplus.app.ClassplusApplication;

public class AppConstants {

    public enum YesNo {
        /**
         * YES is 1 and NO is 0, the ints that isYes, isNo and the resources screen compare with
         * API fields.
         */
        YES(1), NO(0), INVALID(-1);

        private final int value;

        YesNo(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum UserType {
        /**
         * The numeric code of each user role.
         */
        TUTOR(1), STUDENT(2), PARENT(3), GUEST(4);

        private final int value;

        UserType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** What the stored login is: none, a signed-in user or a guest. */
    public enum LoginMode {
        MODE_LOGGED_OUT(0), MODE_LOGGED_IN(1), MODE_GUEST(2);

        private final int type;

        LoginMode(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /** The API's sort keys. */
    public enum SortType {
        CREATED_AT("createdAt"), NAME("name"), TITLE("title");

        private final String value;

        SortType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Without a context, the application context is used.
     */
    public static void trackEvent(String event) {
        trackEvent(null, event);
    }

    /** Logs the event to Firebase analytics under its name with spaces as underscores. */
    public static void trackEvent(Context context, String event) {
        // For example, "video shared" is logged as "video_shared", with no parameters.
        FirebaseAnalytics.getInstance(context != null ? context : ClassplusApplication.context)
                .logEvent(event.replace(' ', '_'), null);
    }
}
