/*
 * The callbacks through which the rename and active-toggle dialogs report answers.
 */
package app.ui.common.utils.listeners

interface TextInputListener {
    fun onSubmit(text: String)
    fun onCancel(text: String)
}

interface ConfirmListener {
    fun onConfirm()
    fun onDismiss()
}
