/*
 * Keeps one process-wide room state behind getInstance. It joins the room through the HMS SDK with
 * itself as the update listener, and turns SDK callbacks into SessionEvents on its bus. Peer joins
 * and leaves rebuild the participant list, metadata changes map hand-raise acceptance to video
 * events, and screen tracks map to screen-share events. Incoming broadcasts are either chat,
 * stored while chat is enabled, or typed flags for mute and chat state. Outgoing typed messages
 * queue until onJoin, which sends them in order.
 */
package app.meltedor.session.room

import android.os.Bundle
import androidx.core.os.bundleOf
import app.meltedor.events.ChatDisabledEvent
import app.meltedor.events.ChatEnabledEvent
import app.meltedor.events.ChatMessageEvent
import app.meltedor.events.MessageEvent
import app.meltedor.events.MuteOffEvent
import app.meltedor.events.MuteOnEvent
import app.meltedor.events.ScreenShareOffEvent
import app.meltedor.events.ScreenShareOnEvent
import app.meltedor.events.SessionEndedEvent
import app.meltedor.events.SessionEventBus
import app.meltedor.events.StatusEvent
import app.meltedor.events.VideoOffEvent
import app.meltedor.events.VideoOnEvent
import app.meltedor.session.HandRaiseStatus
import app.meltedor.session.hms.HmsSdkProvider
import app.meltedor.session.viewmodel.LiveSessionViewModel
import app.utils.DateFormatter
import co.classplus.app.data.model.hms.HMSMetaData
import co.classplus.app.data.model.hms.HmsStudentMetaData
import co.classplus.app.data.model.meltedor.Messages
import co.classplus.app.data.model.meltedor.RoomParticipants
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSPeerUpdate
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.HMSTrackUpdate
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's live room: participants, chat, typed messages ({"value": flag, "text": text} under a type
 * code) and room events on its bus; room log events also go to LiveSessionViewModel.logCallback.
 */
class HmsManager private constructor() : HMSUpdateListener {

    /**
     * Created once with the singleton and never replaced, so subscribers stay connected across
     * sessions.
     */
    private val eventBus = SessionEventBus()
    /**
     * Replaced rather than cleared on each rebuild, so a list obtained earlier from
     * getParticipants no longer changes.
     */
    private var participants = CopyOnWriteArrayList<RoomParticipants>()
    /**
     * Written from SDK callbacks and read for display; init swaps in a new list.
     */
    private var chatMessages = ArrayList<Messages>()
    /**
     * Filled by setChatHistory and copied to the front of chatMessages by showChatHistory.
     */
    private var chatHistory = ArrayList<Messages>()
    /**
     * Pairs of type code and JSON text, held until onJoin sends them.
     */
    private val pendingMessages = ArrayList<Pair<String, String>>()
    /**
     * Session values copied into every log bundle; empty until init.
     */
    private var session = Bundle()
    private var userId = ""
    /**
     * sendMessage uses it to choose between sending now and queueing. onJoin sets it, and
     * leaveRoom and room removal clear it.
     */
    private var roomJoined = false
    /**
     * Starts true, so chat is kept before any chat-state message arrives.
     */
    private var chatEnabled = true
    private var screenShareActive = false

    fun getEventBus() = eventBus

    fun getUserId() = userId

    /** Joins the room named by the session id, with no hand raise; the other values go with its log events. */
    fun init(sessionId: String, userId: Int, appVersionCode: Long, isTutor: Boolean, sessionType: Int,
             userName: String, batchName: String, token: String?, viewerOnly: Boolean) {
        this.userId = userId.toString()
        session = bundleOf("session_id" to sessionId, "session_type" to sessionType, "batch_name" to batchName,
            "app_version" to appVersionCode, "is_tutor" to isTutor, "viewer_only" to viewerOnly)
        // Fresh lists for each join. Messages queued before init are still sent when this join
        // completes.
        participants = CopyOnWriteArrayList()
        chatMessages = ArrayList()
        val metadata = Gson().toJson(HMSMetaData(handraiseStatus = HandRaiseStatus.HR_NONE.name, platform = "android"))
        // With no SDK available, no join happens and only an error status is reported.
        HmsSdkProvider.getHmsSdk()?.join(HMSConfig(userName, sessionId, metadata), this)
            ?: report("e", "init", "HMS is switched off")
    }

    fun startViewerMode() {
        val sdk = HmsSdkProvider.getHmsSdk() ?: return
        val peer = sdk.localPeer ?: return
        // Moves the local peer to the role named "viewer". With no SDK or no local peer, it
        // returns without doing anything.
        sdk.changeRoleOfPeer(peer, sdk.roles.first { it.name == "viewer" }, true, resultListener("startViewerMode"))
    }

    fun getParticipants() = participants

    fun setParticipants(list: CopyOnWriteArrayList<RoomParticipants>) {
        participants = list
    }

    fun getChatMessages() = chatMessages

    fun addMessage(message: Messages) {
        chatMessages.add(message)
    }

    /**
     * Returns a copy, so later adds do not change the caller's list.
     */
    fun getOldMessages() = ArrayList(chatMessages)

    fun setChatHistory(history: ArrayList<Messages>) {
        chatHistory = history
    }

    fun showChatHistory() {
        // Inserts the history ahead of the messages already received, keeping each group in its
        // order.
        chatMessages.addAll(0, chatHistory)
    }

    /** While chat is off, chat messages from the room are dropped. */
    fun setChatEnabled(enabled: Boolean) {
        chatEnabled = enabled
    }

    fun setScreenShareActive(active: Boolean) {
        screenShareActive = active
    }

    fun isScreenShareActive() = screenShareActive

    /** No hand raise requests are kept. */
    fun clearRequests() {}

    fun setRoomJoined(joined: Boolean) {
        roomJoined = joined
    }

    fun clearPendingMessages() = pendingMessages.clear()

    /** Before the room is joined, the message waits for the join. */
    fun sendMessage(value: Boolean, type: Int, text: String) {
        val message = JsonObject().apply {
            addProperty("value", value)
            addProperty("text", text)
        }.toString()
        // For example, value true with type 108 and text "" is sent as {"value":true,"text":""}
        // under type "108", which receivers read as mute on.
        if (roomJoined) broadcast(type.toString(), message) else pendingMessages += type.toString() to message
    }

    /** Viewers have no metadata the tutor sees, so their hand raise goes as a message. */
    fun sendHandRaise(userId: String, raise: Boolean) = sendMessage(raise, HAND_RAISE, userId)

    fun leaveRoom() {
        // roomJoined is cleared right away, before the SDK confirms, so messages sent after this
        // call are queued.
        HmsSdkProvider.getHmsSdk()?.leave(resultListener("leaveRoom"))
        roomJoined = false
    }

    override fun onJoin(room: HMSRoom) {
        // Sets the flag, refreshes participants, then sends the queued messages in the order they
        // were sent. Clearing afterwards empties the queue.
        roomJoined = true
        updateParticipants()
        report("i", "onJoin", "joined room ${room.roomId}")
        pendingMessages.forEach { (type, message) -> broadcast(type, message) }
        pendingMessages.clear()
    }

    override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {
        report("i", "onPeerUpdate", "$type ${peer.name}")
        // Joins and leaves refresh the count. Only METADATA_CHANGED goes on to read the hand-raise
        // status.
        if (type == HMSPeerUpdate.PEER_JOINED || type == HMSPeerUpdate.PEER_LEFT) updateParticipants()
        if (type != HMSPeerUpdate.METADATA_CHANGED) return
        // Metadata that parses to null, or has no status, sends nothing. HR_ACC gives VideoOnEvent
        // and HR_REQ_ACC_WITHDRAW gives VideoOffEvent; other statuses are ignored.
        val status = Gson().fromJson(peer.metadata, HmsStudentMetaData::class.java)?.handraiseStatus
        if (status == HandRaiseStatus.HR_ACC.name) eventBus.send(VideoOnEvent)
        if (status == HandRaiseStatus.HR_REQ_ACC_WITHDRAW.name) eventBus.send(VideoOffEvent)
    }

    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSVideoTrack, peer: HMSPeer) {
        // Only tracks whose source is "screen" count. TRACK_ADDED means sharing is on, and any
        // other update type means it is off.
        if (track.source != "screen") return
        report("i", "onTrackUpdate", "$type screen of ${peer.name}")
        eventBus.send(if (type == HMSTrackUpdate.TRACK_ADDED) ScreenShareOnEvent else ScreenShareOffEvent)
    }

    override fun onMessageReceived(message: HMSMessage) {
        // Chat is kept only while enabled, stamped with the local receive time rather than the
        // send time.
        if (message.type == CHAT) {
            if (!chatEnabled) return
            val time = DateFormatter.formatTime(System.currentTimeMillis(), DateFormatter.TIME_FORMAT)
            addMessage(Messages(message.sender.name, message.message, time, 0, message.sender.peerID, true))
            eventBus.send(ChatMessageEvent(message.message))
            return
        }
        // Types that are not numeric are dropped. The body must be JSON with a boolean "value",
        // and only MUTE and CHAT_STATE produce events.
        val type = message.type.toIntOrNull() ?: return
        val value = JsonParser.parseString(message.message).asJsonObject.get("value").asBoolean
        when (type) {
            MUTE -> eventBus.send(if (value) MuteOnEvent else MuteOffEvent)
            CHAT_STATE -> eventBus.send(if (value) ChatEnabledEvent else ChatDisabledEvent)
        }
    }

    override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {
        roomJoined = false
        report("i", "onRemovedFromRoom", notification.reason)
        // Only a room that was ended sends SessionEndedEvent; any other removal is just logged.
        if (notification.roomWasEnded) eventBus.send(SessionEndedEvent)
    }

    private fun updateParticipants() {
        // With no SDK, the peer list is empty and the count sent is 0.
        val peers = HmsSdkProvider.getHmsSdk()?.getPeers().orEmpty()
        participants = CopyOnWriteArrayList(peers.map { RoomParticipants(it.peerID, it.name) })
        eventBus.send(MessageEvent(peers.size))
    }

    private fun broadcast(type: String, message: String) =
        HmsSdkProvider.getHmsSdk()?.sendBroadcastMessage(message, type, object : HMSMessageResultListener {
            override fun onError(error: HMSException) = report("e", "sendMessage", error.message)
            override fun onSuccess(hmsMessage: HMSMessage) = report("i", "sendMessage", "type $type")
        })

    private fun resultListener(tag: String) = object : HMSActionResultListener {
        override fun onError(error: HMSException) = report("e", tag, error.message)
        override fun onSuccess() = report("i", tag, "done")
    }

    private fun report(logType: String, tag: String, log: String) {
        eventBus.send(StatusEvent(logType, tag, log))
        // Uses a copy of the session bundle, so log_type and log do not build up in session. The
        // callback is skipped while it is null.
        LiveSessionViewModel.logCallback?.invoke(tag, Bundle(session).apply {
            putString("log_type", logType)
            putString("log", log)
        })
    }

    companion object {
        /**
         * CHAT is the message type for plain chat. The numeric codes travel as their decimal
         * strings: "98", "108" and "109".
         */
        const val CHAT = "chat"
        const val CHAT_STATE = 98
        const val MUTE = 108
        const val HAND_RAISE = 109

        /**
         * Created eagerly with the class. Its state lasts for the whole process, across sessions,
         * and init resets only the participants and chat.
         */
        private val instance = HmsManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
