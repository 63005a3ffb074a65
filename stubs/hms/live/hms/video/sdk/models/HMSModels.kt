// Stand-in for the HMS video SDK (not served by a registry): the join config, peers, messages and
// room notices of the local in-memory room (see HMSSDK).
package live.hms.video.sdk.models

import live.hms.video.sdk.models.role.HMSRole

/** There is no token service here: authToken names the room to join. */
class HMSConfig(val userName: String, val authToken: String, val metadata: String = "")

class HMSPeer(val peerID: String, val name: String, var metadata: String, var hmsRole: HMSRole)

class HMSMessage(val message: String, val type: String, val sender: HMSPeer)

class HMSRoom(val roomId: String)

class HMSRemovedFromRoom(val reason: String, val peerWhoRemoved: HMSPeer?, val roomWasEnded: Boolean)

/** HLS streaming settings; the stand-in streams nothing. */
class HMSHLSConfig

enum class HMSPeerUpdate { PEER_JOINED, PEER_LEFT, METADATA_CHANGED, ROLE_CHANGED }

enum class HMSTrackUpdate { TRACK_ADDED, TRACK_REMOVED }
