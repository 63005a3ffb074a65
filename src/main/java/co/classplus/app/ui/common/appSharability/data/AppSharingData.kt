/*
 * Travels between screens in GsonParcelable's JSON form, and gsonCreator's CREATOR rebuilds it
 * with the nested TemplateData included.
 */
package co.classplus.app.ui.common.appSharability.data

import co.classplus.app.data.model.base.GsonParcelable
import co.classplus.app.data.model.base.gsonCreator

/** The server's share data for a video; the screen fills templateData and shareUrl per video. */
class AppSharingData(private val shareId: String? = null, var baseUrl: String? = null,
                     var templateData: TemplateData? = null, var shareUrl: String? = null,
                     var analyticsEvent: AnalyticsEventData? = null) : GsonParcelable() {

    fun getShareId() = shareId

    class TemplateData(var title: String? = null, var key: String? = null, var iconUrl: String? = null, var orgName: String? = null)

    companion object {
        @JvmField val CREATOR = gsonCreator<AppSharingData>()
    }
}

class AnalyticsEventData(var name: String? = null, var params: Map<String?, Any?>? = null)
