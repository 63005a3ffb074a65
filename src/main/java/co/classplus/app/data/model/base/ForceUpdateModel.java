package co.classplus.app.data.model.base;

public class ForceUpdateModel {

    private ForceUpdate data;

    public ForceUpdate getForceUpdate() {
        return data;
    }

    /** Whether the installed version must be updated before the app goes on, and what to tell the user. */
    public static class ForceUpdate {
        private int forceUpdate;
        private String message;

        public int getForceUpdate() {
            return forceUpdate;
        }

        public String getMessage() {
            return message;
        }
    }
}
