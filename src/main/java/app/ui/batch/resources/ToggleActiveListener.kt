/*
 * Confirming asks the fragment's view model to set the item to the opposite of isActive, then
 * dismisses. The outcome reaches the fragment through toggleActiveData. Dismissing only closes the
 * dialog.
 */
package app.ui.batch.resources

import co.classplus.app.data.model.resources.ResourceItem

import app.ui.common.utils.dialogs.ToggleActiveDialog
import app.ui.common.utils.listeners.ConfirmListener

internal class ToggleActiveListener(private val dialog: ToggleActiveDialog, private val fragment: ResourcesFragment, private val item: ResourceItem, private val isActive: Boolean): ConfirmListener {
    override fun onConfirm() {
        fragment.viewModel.setResourceActive(item.id, !isActive)
        dialog.dismiss()
    }

    override fun onDismiss() {
        dialog.dismiss()
    }

}
