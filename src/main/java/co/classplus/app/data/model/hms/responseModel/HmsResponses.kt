package co.classplus.app.data.model.hms.responseModel

/** The body of the stream URL call. */
class HmsStreamUrlData(val sessionId: String, val liveSessionUrl: String)

class HmsStreamUrlResponse(val data: Data?) {
    class Data(val url: String?)
}

/** The answer to joining a session. */
class JoinHMSSessionResponseModel
