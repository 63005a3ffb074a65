/*
 * Handles the rename dialog's two buttons. Submit sends the item id, new text and list position to
 * the fragment's view model, renaming a video for free resources and a folder otherwise, then
 * dismisses. Cancel clears the text and dismisses.
 */
package app.ui.batch.resources

import co.classplus.app.data.model.resources.ResourceItem

import app.ui.common.utils.dialogs.RenameDialog
import app.ui.common.utils.listeners.TextInputListener

internal class RenameDialogListener(private val dialog: RenameDialog, private val fragment: ResourcesFragment, private val item: ResourceItem, private val position: Int): TextInputListener {
    override fun onSubmit(text: String) {
        if (fragment.viewModel.isFreeResource()) {
            fragment.viewModel.renameVideo(item.id, text, position)
        } else {
            fragment.viewModel.renameFolder(item.id, text, position)
        }
        dialog.dismiss()
    }

    override fun onCancel(text: String) {
        dialog.clearText("")
        dialog.dismiss()
    }

}
