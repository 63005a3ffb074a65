/*
 * Shows one folder through the resources screen. launch packs the folder and its batch context
 * into extras, newFragment rebuilds the fragment from them, and onDataChanged sets the title from
 * the folder name.
 */
package co.classplus.app.ui.common.freeresources.multilevelFolderDetails

import android.app.Activity
import android.content.Intent
import app.ui.batch.resources.ResourcesActivity
import app.ui.batch.resources.ResourcesFragment
import co.classplus.app.data.model.base.BatchBaseModel
import co.classplus.app.data.model.base.NameId
import co.classplus.app.data.model.batch.list.BatchCoownerSettings

/** A folder's contents: the resources screen for the folder's id, titled with its name. */
class MultilevelFolderDetailsActivity : ResourcesActivity() {

    /**
     * PARAM_ID defaults to 0 when absent; the batch and the co-owner settings come back through
     * their Gson CREATORs and may be null.
     */
    override fun newFragment() = ResourcesFragment.newInstance(
        intent.getParcelableExtra("PARAM_BATCH_DETAILS"), intent.getParcelableExtra("PARAM_CO_OWNER_SETTINGS"),
        intent.getBooleanExtra("PARAM_FREE_RESOURCE", false), intent.getIntExtra("PARAM_ID", 0)
    )

    override fun onDataChanged() {
        // The name extra may be null, since launch accepts a null name.
        title = intent.getStringExtra("PARAM_NAME")
    }

    companion object {
        fun launch(activity: Activity, name: String?, id: Int, batchDetails: BatchBaseModel?, coOwnerSettings: BatchCoownerSettings?,
                   isFreeResource: Boolean, source: String, tags: ArrayList<NameId>?) {
            activity.startActivity(Intent(activity, MultilevelFolderDetailsActivity::class.java)
                .putExtra("PARAM_NAME", name).putExtra("PARAM_ID", id)
                .putExtra("PARAM_BATCH_DETAILS", batchDetails).putExtra("PARAM_CO_OWNER_SETTINGS", coOwnerSettings)
                .putExtra("PARAM_FREE_RESOURCE", isFreeResource).putExtra("PARAM_SOURCE", source)
                .putParcelableArrayListExtra("PARAM_TAGS", tags))
        }
    }
}
