package co.classplus.app.data.model.liveClasses

/** The answer to ending (tutor) or leaving (student) a live class: "ended" or "left". */
class EndLiveClassResponseModel {
    var status: String? = null
}
