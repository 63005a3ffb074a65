/*
 * Builds and shows an AlertDialog from its constructor values, and passes the request code back so
 * one listener can tell several questions apart.
 */
package app.ui.common.utils.dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** A yes/no question; the listener hears the answer with the caller's request code. */
class ConfirmDialog(
    private val context: Context, private val requestCode: Int, private val icon: Int,
    private val title: String, private val message: String, private val confirmText: String,
    private val listener: Listener, private val showCancel: Boolean, private val cancelText: String,
    private val cancelable: Boolean
) {
    interface Listener {
        fun onConfirm(requestCode: Int)
        fun onCancel(requestCode: Int)
    }

    /**
     * The cancel button exists only with showCancel. Dismissing by back, when cancelable, calls
     * neither listener method.
     */
    fun show(): AlertDialog = AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(message)
        .setCancelable(cancelable)
        .setPositiveButton(confirmText) { _, _ -> listener.onConfirm(requestCode) }
        .apply { if (showCancel) setNegativeButton(cancelText) { _, _ -> listener.onCancel(requestCode) } }
        .show()
}
