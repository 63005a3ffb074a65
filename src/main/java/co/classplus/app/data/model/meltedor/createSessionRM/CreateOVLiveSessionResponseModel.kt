package co.classplus.app.data.model.meltedor.createSessionRM

/** The session's status after creating or starting it. */
class CreateOVLiveSessionResponseModel {
    var status: String? = null
}
