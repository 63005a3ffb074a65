// Stand-in for the HMS video SDK (not served by a registry): the in-memory room's models (see HMSSDK).
package live.hms.video.sdk.models

import live.hms.video.sdk.models.role.HMSRole

/** authToken names the room to join (there is no token service). */
class HMSConfig(val userName: String, val authToken: String, val metadata: String = "")

class HMSPeer(val peerID: String, val name: String, var metadata: String, var hmsRole: HMSRole)

class HMSMessage(val message: String, val type: String, val sender: HMSPeer)

class HMSRoom(val roomId: String)

class HMSRemovedFromRoom(val reason: String, val roomWasEnded: Boolean)

class HMSHLSConfig

enum class HMSPeerUpdate { PEER_JOINED, PEER_LEFT, METADATA_CHANGED, ROLE_CHANGED }

enum class HMSTrackUpdate { TRACK_ADDED, TRACK_REMOVED }
