package co.classplus.app.data.model.resources

import co.classplus.app.data.model.freeresources.FolderModel
import co.classplus.app.data.model.login_signup_otp.OrganizationDetails
import co.classplus.app.ui.common.appSharability.data.AppSharingData

/** One page of a folder's contents; the counts are the totals of the whole folder. */
class FreeResourceV2ApiModel(var data: Data? = null) {
    class Data(
        var folders: ArrayList<FolderModel>? = null,
        var videos: ArrayList<ResourceItem>? = null,
        var foldersCount: Int = 0,
        var videoCount: Int = 0,
        var isEditAllowed: Int = 0,
        var helpVideo: HelpVideo? = null,
        var shareData: AppSharingData? = null,
        var orgDetails: OrganizationDetails? = null
    )
}

/** A video; isHidden NO means active, speedControl is a YesNo value, duration in seconds. */
class ResourceItem(var id: Int = 0, var title: String? = null, var key: String? = null, var type: String? = null,
                   var isHidden: Int = 0, var speedControl: Int = 0, var duration: String? = null)

class ResourceRenameModel(val updatedName: String, val renamedItemPosition: Int, val responseMessage: String?)

class HelpVideo(var buttonText: String? = null, var url: String? = null)
