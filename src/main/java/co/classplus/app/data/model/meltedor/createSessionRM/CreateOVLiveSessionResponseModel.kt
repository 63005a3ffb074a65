package co.classplus.app.data.model.meltedor.createSessionRM

/** The answer to creating or starting a live session: the session's status. */
class CreateOVLiveSessionResponseModel {
    var status: String? = null
}
