// Stand-in for the HMS video SDK (not served by a registry): a local in-memory room, no audio or
// video. HMSSDKs joining with the same authToken share a room (a test joins one as another peer);
// callbacks are posted to the main thread, so they arrive after the call has returned, as the SDK's
// do. Peers join as "student".
package live.hms.video.sdk

import android.app.Application
import android.os.Handler
import android.os.Looper
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSPeerUpdate
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.HMSTrackUpdate
import live.hms.video.sdk.models.role.HMSRole
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

interface HMSActionResultListener {
    fun onError(error: HMSException)
    fun onSuccess()
}

interface HMSMessageResultListener {
    fun onError(error: HMSException)
    fun onSuccess(hmsMessage: HMSMessage)
}

interface HMSUpdateListener {
    fun onJoin(room: HMSRoom) {}
    fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {}
    fun onTrackUpdate(type: HMSTrackUpdate, track: HMSVideoTrack, peer: HMSPeer) {}
    fun onMessageReceived(message: HMSMessage) {}
    fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {}
}

class HMSSDK private constructor() {

    class Builder(@Suppress("UNUSED_PARAMETER") application: Application) {
        fun build() = HMSSDK()
    }

    val roles = listOf(HMSRole("teacher"), HMSRole("student"), HMSRole("viewer"))
    var localPeer: HMSPeer? = null
        private set
    private var listener: HMSUpdateListener? = null
    private var room: MutableList<HMSSDK>? = null
    private var screenTrack: HMSVideoTrack? = null

    fun join(config: HMSConfig, listener: HMSUpdateListener) {
        leave()
        val peer = HMSPeer(UUID.randomUUID().toString(), config.userName, config.metadata, roles[1])
        val room = synchronized(rooms) { rooms.getOrPut(config.authToken) { CopyOnWriteArrayList() } }
        localPeer = peer
        this.listener = listener
        this.room = room
        room += this
        later { listener.onJoin(HMSRoom(config.authToken)) }
        others { it.onPeerUpdate(HMSPeerUpdate.PEER_JOINED, peer) }
    }

    fun getPeers(): List<HMSPeer> = room?.mapNotNull { it.localPeer }.orEmpty()

    fun getRemotePeers(): List<HMSPeer> = getPeers().filter { it !== localPeer }

    fun sendBroadcastMessage(message: String, type: String, listener: HMSMessageResultListener) {
        val peer = localPeer ?: return later { listener.onError(notJoined()) }
        val sent = HMSMessage(message, type, peer)
        others { it.onMessageReceived(sent) }
        later { listener.onSuccess(sent) }
    }

    fun changeMetadata(metadata: String, listener: HMSActionResultListener) = act(listener) { peer ->
        peer.metadata = metadata
        everyone { it.onPeerUpdate(HMSPeerUpdate.METADATA_CHANGED, peer) }
    }

    /**
     * In this stub `force` is ignored and the role changes at once in every case, whereas in the
     * HMS SDK a call with force false only sends the peer a request that they must accept before
     * their role changes.
     */
    fun changeRoleOfPeer(forPeer: HMSPeer, toRole: HMSRole, force: Boolean, listener: HMSActionResultListener) =
        act(listener) {
            forPeer.hmsRole = toRole
            everyone { it.onPeerUpdate(HMSPeerUpdate.ROLE_CHANGED, forPeer) }
        }

    fun startScreenshare(listener: HMSActionResultListener) = act(listener) { peer ->
        val track = HMSVideoTrack("screen").also { screenTrack = it }
        others { it.onTrackUpdate(HMSTrackUpdate.TRACK_ADDED, track, peer) }
    }

    fun stopScreenshare(listener: HMSActionResultListener) = act(listener) { peer ->
        val track = screenTrack ?: return@act
        screenTrack = null
        others { it.onTrackUpdate(HMSTrackUpdate.TRACK_REMOVED, track, peer) }
    }

    /** Removes every other peer, telling them the room was ended, then leaves. */
    fun endRoom(reason: String, lock: Boolean, listener: HMSActionResultListener) = act(listener) {
        // In this stub `lock` is ignored, so removed peers can join the same authToken again,
        // whereas in the HMS SDK lock true keeps anyone from rejoining the ended room.
        room?.filter { it !== this }?.forEach { it.drop()?.let { l -> later { l.onRemovedFromRoom(HMSRemovedFromRoom(reason, true)) } } }
        leave()
    }

    fun leave(listener: HMSActionResultListener? = null) {
        val peer = localPeer
        drop()
        if (peer != null) everyone { it.onPeerUpdate(HMSPeerUpdate.PEER_LEFT, peer) }
        room = null
        if (listener != null) later { listener.onSuccess() }
    }

    private fun drop(): HMSUpdateListener? {
        room?.remove(this)
        localPeer = null
        screenTrack = null
        return listener.also { listener = null }
    }

    private fun others(action: (HMSUpdateListener) -> Unit) =
        room?.filter { it !== this }?.forEach { sdk -> sdk.listener?.let { later { action(it) } } }

    private fun everyone(action: (HMSUpdateListener) -> Unit) = room?.forEach { sdk -> sdk.listener?.let { later { action(it) } } }

    private fun act(listener: HMSActionResultListener, action: (HMSPeer) -> Unit) {
        val peer = localPeer ?: return later { listener.onError(notJoined()) }
        action(peer)
        later { listener.onSuccess() }
    }

    private fun later(callback: () -> Unit) {
        Handler(Looper.getMainLooper()).post(callback)
    }

    private fun notJoined() = HMSException("Not in a room")

    companion object {
        private val rooms = mutableMapOf<String, MutableList<HMSSDK>>()
    }
}
