/*
 * Reads the app's own version code from the package manager through the application context,
 * widened to Long.
 */
package app.data.helper

import co.classplus.app.ClassplusApplication

object DeviceUtils {
    @Suppress("DEPRECATION")
    fun getAppVersionCode(): Long =
        ClassplusApplication.context.let { it.packageManager.getPackageInfo(it.packageName, 0).versionCode.toLong() }
}
