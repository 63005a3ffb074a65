package co.classplus.app.data.model.common.deeplink;

/** Where the login screen leads on: a screen name and its first parameter. */
public class DeeplinkModel {

    private String screen;
    private String paramOne;

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public String getParamOne() {
        return paramOne;
    }

    public void setParamOne(String paramOne) {
        this.paramOne = paramOne;
    }
}
