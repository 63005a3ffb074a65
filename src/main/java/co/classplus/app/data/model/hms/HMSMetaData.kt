package co.classplus.app.data.model.hms

/** The metadata this app sets on its peer in the room. */
class HMSMetaData(val handraiseStatus: String, val platform: String)

/** A peer's metadata as read back. */
class HmsStudentMetaData(val handraiseStatus: String?)
