package app.ui.common.sharing.dialog

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AlertDialog
import app.ui.base.BaseFragment
import co.classplus.app.ui.common.appSharability.data.AppSharingData
import co.thor.app.R

/**
 * A video's share card. Up to API 28, where the manifest declares it, sharing needs the storage
 * permission, which the fragment asks for first; later systems share the text at once.
 */
object ShareDialog {
    const val STORAGE_REQUEST = 77

    fun create(context: Context, data: AppSharingData, fragment: BaseFragment): AlertDialog {
        val text = "${data.templateData?.title}\n${data.shareUrl}"
        return AlertDialog.Builder(context)
            .setTitle(data.templateData?.orgName ?: fragment.getOrganizationDetails()?.orgName)
            .setMessage(text)
            .setPositiveButton(R.string.share) { _, _ ->
                val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || fragment.isAllowed(permission)) {
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                        .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
                } else {
                    fragment.requestPermissions(arrayOf(permission), STORAGE_REQUEST)
                }
            }
            .create()
    }
}
