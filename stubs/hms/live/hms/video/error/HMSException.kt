// Stand-in for the HMS video SDK (not served by a registry): the SDK's error type.
package live.hms.video.error

class HMSException(override val message: String) : Exception(message)
