package co.classplus.app.data.model.hms

/** The metadata this app sets on its peer in the room. */
class HMSMetaData(val handraiseStatus: String, val platform: String)

class HmsStudentMetaData(val handraiseStatus: String?)
