/*
 * Base for the app's fragments. Once the view exists it runs onViewReady and then loadData, and it
 * turns a permission result into one granted flag. It also shows progress and toasts, and
 * implements OrganizationService's token and item storage. Permission items that updateItems
 * writes are what isAllowed reads back through findItems. A subclass that overrides onViewCreated
 * must call super, or neither hook runs.
 */
package app.ui.base

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.client.core.di.AppComponent
import app.login.organization.OrganizationService
import co.classplus.app.ClassplusApplication
import co.thor.app.R
import core.model.Item
import javax.inject.Inject

/** The app's fragments: injection, the first load, progress, messages and OrganizationService's stored parts. */
abstract class BaseFragment : Fragment(), OrganizationService {

    /**
     * Comes from the application object and needs an attached activity, since requireActivity
     * throws otherwise.
     */
    val activityComponent: AppComponent
        get() = (requireActivity().application as ClassplusApplication).appComponent

    @Inject
    lateinit var vmFactory: ViewModelProvider.Factory

    /**
     * setLoading sets this flag, and hideProgress also clears it.
     */
    private var requestInFlight = false

    abstract fun onViewReady(view: View)

    abstract fun loadData()

    open fun onRetry() {}

    open fun onStoragePermissionResult(requestCode: Int, isGranted: Boolean) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onViewReady runs first, so views are set up before loadData starts a request that fills
        // them.
        onViewReady(view)
        loadData()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty grantResults, as from an interrupted request, counts as denied. So does any
        // single denied entry.
        onStoragePermissionResult(requestCode, grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    fun setLoading(loading: Boolean) {
        requestInFlight = loading
    }

    fun isRequestInFlight() = requestInFlight

    fun showProgress() {
        view?.findViewById<View>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    fun hideProgress() {
        // Hiding the progress bar also ends the in-flight flag, so callers need not call
        // setLoading(false) as well.
        requestInFlight = false
        view?.findViewById<View>(R.id.progress_bar)?.visibility = View.GONE
    }

    fun getFragmentContext(): Context = requireContext()

    fun showToast(resId: Int) = showMessage(getString(resId))

    fun showMessage(message: String?) = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()

    fun showSuccessMessage(message: String) = showMessage(message)

    /**
     * A null message falls back to the generic error string.
     */
    fun showErrorMessage(message: String?) = showMessage(message ?: getString(R.string.error_occured))

    override fun saveToken(token: String?) = activityComponent.dataManager().setAccessToken(token)

    override fun updateItems(categoryId: Int, vararg items: Item?) {
        // Each category has its own preferences file, so category 3 writes to "items_3". Null
        // items are skipped, and an existing key is overwritten.
        val editor = requireContext().getSharedPreferences("items_$categoryId", Context.MODE_PRIVATE).edit()
        items.filterNotNull().forEach { editor.putString(it.key, it.value) }
        editor.apply()
    }

    /**
     * A null key is never allowed. Otherwise the first stored item for the key must hold exactly
     * GRANTED.
     */
    override fun isAllowed(key: String?) = key != null && findItems(key).firstOrNull()?.value == GRANTED

    companion object {
        const val GRANTED = "granted"
    }
}
