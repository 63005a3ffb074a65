/*
 * Static helpers for Java and Kotlin callers that set view visibility, check for empty text,
 * compare the API's yes/no ints, and check resource types and email addresses.
 */
package app.ui.common.utils

import android.util.Patterns
import android.view.View
import app.utils.AppConstants
import app.utils.ResourceTypes

object ValidationUtils {

    @JvmStatic
    fun show(view: View?) {
        view?.visibility = View.VISIBLE
    }

    @JvmStatic
    fun hide(view: View?) {
        view?.visibility = View.GONE
    }

    @JvmStatic
    fun isNotEmpty(text: CharSequence?) = !text.isNullOrEmpty()

    @JvmStatic
    fun isEmpty(text: CharSequence?) = text.isNullOrEmpty()

    @JvmStatic
    fun isYes(value: Int?) = value == AppConstants.YesNo.YES.value

    @JvmStatic
    fun isNo(value: Int?) = value == AppConstants.YesNo.NO.value

    @JvmStatic
    fun isNullOrZero(value: Int?) = value == null || value == 0

    /**
     * True for any ResourceTypes type string except VIDEO's. Unknown strings give false.
     */
    @JvmStatic
    fun isYouTube(type: String?) = type != ResourceTypes.Type.VIDEO.type && ResourceTypes.Type.values().any { it.type == type }

    /**
     * The whole text must match Android's EMAIL_ADDRESS pattern, and null is invalid.
     */
    @JvmStatic
    fun isValidEmail(email: CharSequence?) = email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
