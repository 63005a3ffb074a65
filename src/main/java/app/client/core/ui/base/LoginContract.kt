/*
 * Declares the calls that a BaseView-backed view model may answer. Only handleError has no
 * default, so an implementer must supply at least that. The defaults return false for every check
 * and do nothing for alerts, tracking and retry. BaseView.handleApiError calls retryApiCall on the
 * attached contract when the user retries.
 */
package app.client.core.ui.base

import android.os.Bundle
import co.classplus.app.data.network.retrofit.RetrofitException

/** What a view model offers its BaseView; each view model overrides the parts it serves. */
interface LoginContract {
    fun isTutorUser(): Boolean = false
    fun isStudentUser(): Boolean = false
    fun isParentUser(): Boolean = false
    fun isGuestUser(): Boolean = false
    fun isDemoUser(): Boolean = false
    fun isNetworkAvailable(): Boolean = false
    fun isGuestLoginEnabled(): Boolean = false
    fun showAlert(title: Bundle?, extras: String?) {}
    fun trackEvent(id: Int?, name: String?, category: String?, action: String?, label: String?) {}
    fun handleError(error: RetrofitException?, params: Bundle?, callingApi: String?)
    fun retryApiCall(params: Bundle?, callingApi: String?) {}
}
