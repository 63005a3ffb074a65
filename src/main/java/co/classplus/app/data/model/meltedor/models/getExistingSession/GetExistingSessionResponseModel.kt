/*
 * Holds an existing session's settings under the JSON key "data". existingData is lateinit, so
 * reading it throws when the answer had no data.
 */
package co.classplus.app.data.model.meltedor.models.getExistingSession

import com.google.gson.annotations.SerializedName

class GetExistingSessionResponseModel {
    @SerializedName("data")
    lateinit var existingData: ExistingData

    class ExistingData {
        var title = ""
        var streamKey: String? = null
        var isTextAnimationEnabled = 0
        var isLogoAnimationEnabled = 0
        var isLocalLogEnabled = 0
    }
}
