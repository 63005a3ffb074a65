/*
 * Unwraps login answers whose payload sits in a "data" object. The private data helper finds that
 * object, parseUser and parseCountryList take parts of it, and parseUserDetailsV2 reads all of it
 * into the subclass chosen by the user's type code. Each parser returns null when a part it needs
 * is absent.
 */
package co.classplus.app.data.model.login_signup_otp;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.utils.AppConstants;

/** A login answer's data: the token and the user, with the fields of the user's type in the subclasses. */
public class UserLoginDetails {

    private String token;
    private User user;

    public String getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }

    /**
     * Absent fields keep their defaults, 0 or null, and type picks the subclass in
     * parseUserDetailsV2.
     */
    public static class User {
        private int id;
        private String name;
        private String email;
        private String mobile;
        private int type;
        private int exists;
        private int signedUp;
        private int isDemo;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getMobile() {
            return mobile;
        }

        public int getType() {
            return type;
        }

        public int getExists() {
            return exists;
        }

        public int getSignedUp() {
            return signedUp;
        }

        public int getIsDemo() {
            return isDemo;
        }
    }

    private static JsonObject data(JsonObject response) {
        // A null response, a missing "data", or a "data" that is not an object (a JSON array or
        // JSON null, for example) all yield null.
        JsonElement data = response == null ? null : response.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : null;
    }

    /** The answer's user, or null when it has none. */
    public static User parseUser(JsonObject response) {
        JsonObject data = data(response);
        if (data == null || !data.has("user") || !data.get("user").isJsonObject()) return null;
        return new Gson().fromJson(data.get("user"), User.class);
    }

    public static JsonArray parseCountryList(JsonObject response) {
        JsonObject data = data(response);
        if (data == null || !data.has("countryList") || !data.get("countryList").isJsonArray()) return null;
        return data.getAsJsonArray("countryList");
    }

    /** The login details in the class of the user's type, or null without a token and user. */
    public static UserLoginDetails parseUserDetailsV2(JsonObject response) {
        JsonObject data = data(response);
        User user = parseUser(response);
        // data is non-null here, because parseUser already returned null when the data object was
        // missing.
        if (user == null || !data.has("token")) return null;
        // Unknown type codes fall back to the base class, which still carries the token and the
        // user.
        Class<? extends UserLoginDetails> type = UserLoginDetails.class;
        if (user.getType() == AppConstants.UserType.TUTOR.getValue()) type = TutorLoginDetails.class;
        else if (user.getType() == AppConstants.UserType.STUDENT.getValue()) type = StudentLoginDetails.class;
        else if (user.getType() == AppConstants.UserType.PARENT.getValue()) type = ParentLoginDetails.class;
        else if (user.getType() == AppConstants.UserType.GUEST.getValue()) type = GuestLoginDetails.class;
        // Gson reads the whole data object into the chosen class, so fields such as tutorId come
        // from keys that sit beside token and user.
        return new Gson().fromJson(data, type);
    }
}
