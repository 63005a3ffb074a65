package co.classplus.app.data.model.common.deeplink

/** Where the login screen leads on: a screen name and its first parameter. */
class DeeplinkModel {
    var screen: String? = null
    var paramOne: String? = null
        private set

    @JvmName("putParamOne")
    fun setParamOne(value: String?) {
        paramOne = value
    }
}
