/*
 * Builds a two-button AlertDialog from the four strings newInstance stores in the arguments.
 * Confirm calls listener.onConfirm and cancel calls onDismiss.
 */
package app.ui.common.utils.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import app.ui.common.utils.listeners.ConfirmListener

/** Asks to confirm making a video active or inactive. */
class ToggleActiveDialog : DialogFragment() {

    /**
     * With no listener set, both buttons just close the dialog. Back or an outside tap calls
     * neither method.
     */
    var listener: ConfirmListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext()).setTitle(args.getString("title")).setMessage(args.getString("message"))
            .setPositiveButton(args.getString("confirm")) { _, _ -> listener?.onConfirm() }
            .setNegativeButton(args.getString("cancel")) { _, _ -> listener?.onDismiss() }
            .create()
    }

    companion object {
        const val TAG = "ToggleActiveDialog"

        fun newInstance(cancel: String, confirm: String, title: String, message: String) = ToggleActiveDialog().apply {
            arguments = bundleOf("cancel" to cancel, "confirm" to confirm, "title" to title, "message" to message)
        }
    }
}
