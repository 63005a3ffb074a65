package co.classplus.app.data.model.batch.list

import co.classplus.app.data.model.base.GsonParcelable
import co.classplus.app.data.model.base.gsonCreator

/** What a co-owner of a batch may do; resourceManagementPermission is a YesNo value. */
class BatchCoownerSettings(var resourceManagementPermission: Int = 0) : GsonParcelable() {
    companion object {
        @JvmField val CREATOR = gsonCreator<BatchCoownerSettings>()
    }
}
