/*
 * Plain response shapes; the wrapped url and its Data may both be null.
 */
package co.classplus.app.data.model.hms.responseModel

class HmsStreamUrlData(val sessionId: String, val liveSessionUrl: String)

class HmsStreamUrlResponse(val data: Data?) {
    class Data(val url: String?)
}

class JoinHMSSessionResponseModel
