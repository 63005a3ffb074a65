/*
 * Builds a text-entry AlertDialog from the arguments newInstance stores and reports through
 * listener. Cancel passes the current text and submit the trimmed text. Submitting does not close
 * the dialog, so the caller dismisses it or resets the field with clearText.
 */
package app.ui.common.utils.dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import app.ui.common.utils.listeners.TextInputListener

/** Asks for a name, prefilled; submit passes the text on (empty text only when allowEmpty). */
class RenameDialog : DialogFragment() {

    var listener: TextInputListener? = null
    private lateinit var input: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        input = EditText(requireContext()).apply {
            // An id lets Android save and restore the field's state when the dialog is recreated.
            id = android.R.id.edit
            hint = args.getString("hint")
            setText(args.getString("text"))
        }
        val dialog = AlertDialog.Builder(requireContext()).setTitle(args.getString("title")).setView(input)
            .setPositiveButton(args.getString("submit"), null)
            .setNegativeButton(args.getString("cancel")) { _, _ -> listener?.onCancel(input.text.toString()) }
            .create()
        // Buttons exist only once the dialog is shown, so the submit handler is attached here.
        // Replacing the default one keeps the dialog open after a tap, including on rejected blank
        // text.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val text = input.text.toString().trim()
                // Text of only spaces trims to empty and is ignored unless allowEmpty is set.
                if (text.isNotEmpty() || args.getBoolean("allowEmpty")) listener?.onSubmit(text)
            }
        }
        return dialog
    }

    /**
     * Valid only after onCreateDialog has run, since input is assigned there.
     */
    fun clearText(text: String) = input.setText(text)

    companion object {
        const val TAG = "RenameDialog"

        fun newInstance(title: String, cancel: String, submit: String, hint: String, allowEmpty: Boolean, text: String?) =
            RenameDialog().apply {
                arguments = bundleOf("title" to title, "cancel" to cancel, "submit" to submit, "hint" to hint,
                    "allowEmpty" to allowEmpty, "text" to text)
            }
    }
}
