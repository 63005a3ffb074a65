package co.classplus.app.data.model.hms.joinHMSSession

/** The body of the join call. */
class Data(val sessionId: String, val title: String, val isTutor: Boolean, val userId: String, val userName: String,
           val imageUrl: String, val platform: String, val appVersion: Int)
