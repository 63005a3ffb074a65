package co.classplus.app.data.model.liveClasses

/** "ended" when the tutor ends the class, "left" when a student leaves it. */
class EndLiveClassResponseModel {
    var status: String? = null
}
