package app.meltedor.session.hms

import co.classplus.app.ClassplusApplication
import live.hms.video.sdk.HMSSDK

/** The app's one HMS SDK; there is none while the HMS preference is off. */
object HmsSdkProvider {
    private var sdk: HMSSDK? = null
    private var preferred = true

    fun getHmsSdk(): HMSSDK? =
        if (!preferred) null else sdk ?: HMSSDK.Builder(ClassplusApplication.instance).build().also { sdk = it }

    fun setPreference(enabled: Boolean) {
        preferred = enabled
    }
}
