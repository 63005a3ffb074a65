/*
 * Exercises the live-class screen and its LiveSessionViewModel against the local Backend and the
 * HMS SDK, with extra Peer objects that join room "11" to send broadcasts, change metadata, share
 * screens and end the room. Tests either build a LiveSessionActivity through screen() or take the
 * view model straight from vm(). Both sign in a backend user first, and the view model lives in
 * the test's own ViewModelStore. Time moves with the main looper's clock and RxJava IO work runs
 * inline, so assertions come after looper idles or waitFor polls. tearDown releases the state that
 * outlives a test.
 */
package app.meltedor

import android.Manifest
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.text.style.ForegroundColorSpan
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.TestSupport.app
import app.TestSupport.prefs
import app.TestSupport.signIn
import app.TestSupport.startBackend
import app.TestSupport.waitFor
import app.meltedor.events.ChatMessageEvent
import app.meltedor.events.MuteOffEvent
import app.meltedor.events.MuteOnEvent
import app.meltedor.events.StatusEvent
import app.meltedor.session.HandRaiseStatus
import app.meltedor.session.LiveSessionActivity
import app.meltedor.session.hms.HmsSdkProvider
import app.meltedor.session.room.HmsManager
import app.meltedor.session.viewmodel.LiveSessionViewModel
import backend.Backend
import co.classplus.app.data.model.meltedor.ErrorResponses
import co.thor.app.R
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.RendererCapabilities
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.util.MimeTypes
import com.google.gson.JsonParser
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Collections

// The view model is instrumented: its System.currentTimeMillis follows Robolectric's clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.meltedor.session.viewmodel"])
class LiveSessionTest {

    private lateinit var backend: Backend
    /**
     * Held by the test, so every vm() call in one test returns the same view model. It is cleared
     * in tearDown, ending it.
     */
    private val store = ViewModelStore()
    /**
     * Every built screen is kept so tearDown can run it through pause, stop and destroy.
     */
    private val screens = mutableListOf<ActivityController<LiveSessionActivity>>()
    /**
     * Filled by each Peer's init, so tearDown can make all of them leave.
     */
    private val peers = mutableListOf<Peer>()
    private val subscriptions = CompositeDisposable()
    /**
     * idle runs what is due on the main looper. idleFor also advances Robolectric's clock, which
     * the instrumented view model reads as its time.
     */
    private val clock get() = shadowOf(Looper.getMainLooper())
    /**
     * Shadow of the system connectivity manager, used to remove the active network and to count
     * registered network callbacks.
     */
    private val cm get() = shadowOf(app().getSystemService(ConnectivityManager::class.java))

    /** Another peer in room "11", as a test drives it. */
    private inner class Peer(name: String = "Pia") : HMSUpdateListener, HMSActionResultListener, HMSMessageResultListener {
        val sdk = HMSSDK.Builder(app()).build()
        val messages = mutableListOf<HMSMessage>()

        init {
            // Joins at construction, so creating a Peer is enough for the room to count it.
            sdk.join(HMSConfig(name, "11"), this)
            peers += this
        }

        override fun onMessageReceived(message: HMSMessage) {
            messages += message
        }

        // Any failed SDK action of the peer throws, failing the test at that point.
        override fun onError(error: HMSException) = throw error
        override fun onSuccess() {}
        override fun onSuccess(hmsMessage: HMSMessage) {}

        // The body is JSON with the given value and empty text, and the numeric type is sent as a
        // string. These are the shapes the view model reads.
        fun send(type: Int, value: Boolean) = sdk.sendBroadcastMessage("""{"value":$value,"text":""}""", "$type", this)
        // Reads the hand-raise status from the metadata of the single other peer. It throws unless
        // exactly one remote peer is present.
        fun appStatus() = JsonParser.parseString(sdk.getRemotePeers().single().metadata).asJsonObject["handraiseStatus"].asString
        // Type and value of the newest message received. It throws if none has arrived yet.
        fun last() = messages.last().let { it.type to JsonParser.parseString(it.message).asJsonObject["value"].asBoolean }
    }

    @Before
    fun setUp() {
        // API calls and event-bus subscriptions happen at once; results still reach the main looper
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        backend = startBackend()
    }

    @After
    fun tearDown() {
        // Destroying the screens, clearing the store and leaving the HmsManager room end the app
        // side. logCallback is static and would otherwise carry over to the next test.
        screens.forEach { it.pause().stop().destroy() }
        store.clear()
        subscriptions.clear()
        LiveSessionViewModel.logCallback = null
        HmsManager.getInstance().leaveRoom()
        peers.forEach { it.sdk.leave() }
        backend.stop()
        // Restores the RxJava schedulers replaced in setUp.
        RxJavaPlugins.reset()
    }

    /**
     * Signs in the given backend user, then gets the view model from the test's store with the
     * app's factory, set to session "11" and session type 11.
     */
    private fun vm(userId: Int = 1): LiveSessionViewModel {
        signIn(backend, userId)
        return ViewModelProvider(store, app().appComponent.viewModelFactory()).get(LiveSessionViewModel::class.java)
            .apply { setSessionId("11"); setSessionType(11) }
    }

    private fun screen(userId: Int, sessionId: String?, userName: String, isExisting: Boolean = false, entityId: Int = 5): LiveSessionActivity {
        signIn(backend, userId)
        val intent = LiveSessionActivity.createIntent(app(), 11, sessionId, "Algebra live", entityId, 1, isExisting, 0, userName, "Batch A", 1)
        // The controller is recorded before setup, so tearDown also closes a screen whose setup
        // went on to fail.
        return Robolectric.buildActivity(LiveSessionActivity::class.java, intent).also { screens += it }.setup().get()
    }

    private fun LiveSessionActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * getValue throws if the backend has no session 11.
     */
    private fun session() = backend.live.sessions.getValue(11)

    @Test
    fun tutorScreenStartsTheExistingSessionAndEndsIt() {
        val activity = screen(1, "0", "Tara")
        val vm = activity.viewModel
        waitFor { vm.getLiveStarted() }
        assertEquals("live", session().status)
        assertEquals(listOf<Any>("Algebra live", session().streamKey, 1, 0),
            listOf(vm.getSessionTitle(), vm.getStreamKey(), vm.getTextAnimationEnabled(), vm.getLogoAnimationEnabled()))
        // The timer's first text shows zero elapsed time in this spacing.
        waitFor { activity.text(R.id.tv_live_time) == "00 : 00: 00" }
        val peer = Peer()
        waitFor { activity.text(R.id.tv_live_participants) == "2 in the room" }
        peer.sdk.sendBroadcastMessage("hello", "chat", peer)
        waitFor { activity.findViewById<ListView>(R.id.lv_live_chat).adapter.let { it.count == 1 && it.getItem(0) == "Pia: hello" } }
        activity.findViewById<TextView>(R.id.btn_mute).performClick()
        clock.idle()
        // The mute button reaches the peer as a type 108 message with value true once the looper
        // runs.
        assertEquals("108" to true, peer.last())

        activity.findViewById<TextView>(R.id.btn_end).performClick()
        waitFor { activity.isFinishing }
        assertEquals("ended", session().status)
        assertTrue(vm.getSessionEnded() && !vm.getSessionRunning())
        assertTrue(peer.sdk.getRemotePeers().isEmpty())
        // Ending the class also drops the network monitor and unregisters every network callback.
        assertTrue(vm.getNetworkMonitor() == null && cm.networkCallbacks.isEmpty())
        vm.endLiveClass(99, 1, 0)
        // Ending an unknown session 99 leaves the result null.
        waitFor { vm.getEndClassResult().value == null }
    }

    @Test
    fun isExistingCreatesOrFetchesDetailsAndFailuresPostTheMessage() {
        // isExisting with entity 6 creates a new backend session titled with the screen's title.
        val created = screen(1, "0", "Tara", isExisting = true, entityId = 6)
        waitFor { created.viewModel.getLiveStarted() && created.text(R.id.tv_live_time) == "00 : 00: 00" }
        assertEquals("Algebra live", backend.live.sessions.values.single { it.entityId == 6 }.title)
        val vm = vm()
        vm.startOrCreateSession(11, true, "0", 0, 1, "", 0)
        waitFor { vm.getExistingSessionResult().value?.existingData?.title == "Algebra live" }
        // Session 99 does not exist, so the backend's message is posted as the error message.
        vm.startOrCreateSession(99, true, "0", -1, 1, "", 0)
        waitFor { vm.getErrorMessage().value == "Live session not found" }
        session().status = "ended"
        vm.startOrCreateSession(11, false, "0", 5, 1, "", 0)
        // An ended session yields an error response with code 1.
        waitFor { vm.getErrorResponse().value == ErrorResponses("Session has ended", 1) }
    }

    @Test
    fun streamKeyStartsTheStream() {
        val vm = vm()
        // Streaming needs a started session first, so the test waits for its result before
        // starting the stream.
        vm.startOrCreateSession(11, false, null, 5, 1, "", 0)
        waitFor { vm.getLiveSessionResult().value != null }
        vm.startStreamSession(11, null, 0)
        waitFor { vm.getEventLog().value == "stream_started" }
        assertTrue(session().streaming)
    }

    @Test
    fun studentScreenJoinsTheLiveSessionAndClosesWhenTheRoomEnds() {
        val peer = Peer()
        val activity = screen(2, null, "Sam")
        // The session is not live yet, so the student sees the backend's message, with code 0.
        waitFor { activity.text(R.id.tv_live_message) == "The session has not started yet" }
        assertEquals(ErrorResponses("The session has not started yet", 0), activity.viewModel.getErrorResponse().value)
        repeat(2) { activity.findViewById<TextView>(R.id.btn_raise_hand).performClick() }
        // Marking the session live lets the join succeed. The message line then empties, the peer
        // sees "Sam", and the backend records user 2 as a participant.
        session().status = "live"
        activity.viewModel.joinSession()
        waitFor { activity.text(R.id.tv_live_participants) == "2 in the room" }
        assertEquals("", activity.text(R.id.tv_live_message))
        assertEquals(listOf("Sam"), peer.sdk.getRemotePeers().map { it.name })
        assertEquals(setOf(2), session().participants)
        activity.findViewById<TextView>(R.id.btn_raise_hand).performClick()
        // After joining, a click on raise hand shows the peer the status HR_REQ.
        assertEquals("HR_REQ", peer.appStatus())
        peer.sdk.endRoom("over", false, peer)
        waitFor { activity.isFinishing }
    }

    @Test
    fun streamUrlOfTheStreamingSession() {
        val vm = vm(2)
        session().streaming = true
        vm.fetchStreamUrl("11", "https://hls.example.com/")
        waitFor { vm.getStreamUrlResult().value != null }
        // The URL is the given host followed by the session id, the session's stream key and
        // index.m3u8.
        assertEquals("https://hls.example.com/11/${session().streamKey}/index.m3u8", vm.getStreamUrlResult().value!!.data!!.url)
        session().streaming = false
        vm.fetchStreamUrl("11", "https://hls.example.com/")
        waitFor { vm.getStreamUrlResult().value == null }
        // a network failure posts null too
        session().streaming = true
        vm.fetchStreamUrl("11", "https://hls.example.com/")
        // A non-null result comes first, so the null that follows the backend stop is a new post
        // and not the earlier one.
        waitFor { vm.getStreamUrlResult().value != null }
        backend.stop()
        vm.fetchStreamUrl("11", "https://hls.example.com/")
        waitFor { vm.getStreamUrlResult().value == null }
    }

    @Test
    fun syncJoinsTheRoomReplaysTheChatOnceAndStartsViewerMode() {
        val vm = vm(2)
        val peer = Peer()
        vm.setViewerOnly(0)
        vm.setChatEnabled(true)
        vm.setUserSession()
        // setViewerOnly(0) with setUserSession joins the room in the viewer role.
        assertEquals("viewer", peer.sdk.getRemotePeers().single().hmsRole.name)
        peer.sdk.sendBroadcastMessage("hello", "chat", peer)
        clock.idle()
        vm.resetSessionState()
        vm.syncSessionState()
        peer.send(98, false)
        // Two messages means the chat sent before the reset is replayed once after the sync,
        // followed by the chat-off notice.
        waitFor { vm.getChatMessages().size == 2 }
        clock.idle()
        assertEquals(listOf("hello", "You disabled chat"), vm.getChatMessages().map { it.message })
        assertEquals("viewer", peer.sdk.getRemotePeers().single().hmsRole.name)
    }

    @Test
    fun roomEventsReachTheViewModel() {
        val vm = vm()
        vm.setUserSession()
        val events = mutableListOf<Any>()
        subscriptions.add(HmsManager.getInstance().getEventBus().toObservable().subscribe { events += it })
        val peer = Peer()
        waitFor { vm.getParticipantCount().value == 2 }
        // Room callbacks reach the event bus as StatusEvents tagged with the callback name.
        assertTrue(events.any { it is StatusEvent && it.tag == "onPeerUpdate" && it.log == "PEER_JOINED Pia" })
        peer.send(108, true)
        peer.send(108, false)
        clock.idle()
        // Type 108 messages become MuteOnEvent or MuteOffEvent by value, in the order sent.
        assertEquals(listOf<Any>(MuteOnEvent, MuteOffEvent), events.filter { it === MuteOnEvent || it === MuteOffEvent })
        peer.sdk.changeMetadata("""{"handraiseStatus":"HR_ACC"}""", peer)
        waitFor { vm.getHandRaised() }
        // Withdrawing after acceptance clears the raised hand.
        peer.sdk.changeMetadata("""{"handraiseStatus":"HR_REQ_ACC_WITHDRAW"}""", peer)
        waitFor { !vm.getHandRaised() }
        peer.send(98, false)
        waitFor { vm.getChatMessages().lastOrNull()?.message == "You disabled chat" }
        // A type 98 message with false turns chat off in the network state helper, and one with
        // true posts a "You enabled chat" entry.
        assertFalse(vm.getNetworkStateHelper().isChatEnabled())
        peer.send(98, true)
        waitFor { vm.getChatMessages().last().let { it.message == "You enabled chat" && it.type == 98 && it.chatEnabled } }
        peer.sdk.startScreenshare(peer)
        waitFor { HmsManager.getInstance().isScreenShareActive() }
        peer.sdk.stopScreenshare(peer)
        waitFor { !HmsManager.getInstance().isScreenShareActive() }
        peer.sdk.endRoom("over", false, peer)
        clock.idle()
        // Without the sync and the live-started flag, an ended room does not mark the session
        // ended.
        assertFalse(vm.getSessionEnded())
        vm.syncSessionState()
        vm.setLiveStarted(true)
        // After both are set, a room ended by a newly joined peer does mark it ended.
        Peer("Max").sdk.endRoom("over", false, peer)
        waitFor { vm.getSessionEnded() }
    }

    @Test
    fun timerPublishesTheElapsedTimeEverySecond() {
        val vm = vm()
        // Synchronized because ticks may be added from a thread other than the test's.
        val ticks = Collections.synchronizedList(mutableListOf<String>())
        subscriptions.add(HmsManager.getInstance().getEventBus().toObservable()
            .subscribe { if (it is ChatMessageEvent) ticks += it.message })
        vm.markSessionStart()
        vm.startTimer()
        waitFor { ticks.isNotEmpty() }
        clock.idleFor(Duration.ofSeconds(1))
        waitFor { vm.getMessageSubject().get() == "00 : 00: 01" }
        vm.endSession()
        // distinct() is used because the same second can be published more than once. The ticks
        // cover 0 and 1 second.
        assertEquals(listOf("00 : 00: 00", "00 : 00: 01"), ticks.distinct())
    }

    @Test
    fun handRaiseStatusIsSetOrViewersMessageTheRoom() {
        val vm = vm(2)
        val peer = Peer()
        vm.setUserSession()
        vm.updateHandRaiseStatus(HandRaiseStatus.HR_ACC)
        assertEquals("HR_ACC", peer.appStatus())
        vm.setViewerOnly(0)
        vm.handleHandRaise(true)
        clock.idle()
        assertEquals("HR_ACC", peer.appStatus())
        // A viewer's raised hand is sent as a type 109 message and does not change the status
        // already set.
        assertEquals("109" to true, peer.last())
    }

    @Test
    fun muteAndNetworkMessagesReachTheRoomOnceJoined() {
        val vm = vm()
        val peer = Peer()
        vm.sendMuteMessage(false)
        // Before joining the room nothing is sent.
        assertTrue(peer.messages.isEmpty())
        vm.setUserSession()
        clock.idle()
        // After joining, the earlier mute message arrives with value false.
        assertEquals("108" to false, peer.last())
        vm.getNetworkStateHelper().setChatEnabled(false)
        vm.sendNetworkState()
        clock.idle()
        // sendNetworkState sends the chat flag as a type 98 message.
        assertEquals("98" to false, peer.last())
    }

    @Test
    fun stillDisconnectedAfter30SecondsSetsLoading() {
        @Suppress("DEPRECATION") cm.setActiveNetworkInfo(null)
        val vm = vm()
        vm.initNetworkState()
        // initNetworkState registers one network callback.
        assertEquals(1, cm.networkCallbacks.size)
        clock.idleFor(Duration.ofSeconds(29))
        assertNull(vm.getLoadingState().value)
        clock.idleFor(Duration.ofSeconds(1))
        // Loading is set only once 30 seconds have passed without a network, not at 29.
        assertEquals(true, vm.getLoadingState().value)
    }

    private fun selector(vararg tracks: Pair<Int, Int>): DefaultTrackSelector {
        val selector = DefaultTrackSelector(app())
        // The invalidation listener does nothing and the bandwidth meter is the shared one.
        selector.init({}, DefaultBandwidthMeter.getSingletonInstance(app()))
        // Width is height * 16 / 9 in integer maths: 360 gives 640 and 480 gives 853.
        val formats = tracks.map { (height, bitrate) ->
            Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(height * 16 / 9).setHeight(height)
                .setAverageBitrate(bitrate).build()
        }
        // A video renderer that accepts every format, so all the tracks below are mapped to it.
        val video = object : RendererCapabilities {
            override fun getName() = "video"
            override fun getTrackType() = 2
            override fun supportsFormat(format: Format) = RendererCapabilities.create(4)
            override fun supportsMixedMimeTypeAdaptation() = 0
        }
        val groups = TrackGroupArray(TrackGroup(*formats.toTypedArray()))
        // Activating the selection gives the selector a current mapping of these tracks to read
        // from.
        selector.onSelectionActivated(selector.selectTracks(arrayOf(video), groups, MediaSource.MediaPeriodId(Any()), Timeline.EMPTY).info)
        return selector
    }

    private fun labels(vm: LiveSessionViewModel) = vm.getVideoQualities().map { it.videoBitrate.toString() }

    @Test
    fun videoQualitiesFromTheMappedTracksAndAuto() {
        val vm = vm()
        vm.parseVideoQualities(selector(360 to 500_000, 480 to 800_000))
        vm.addAutoQuality("360")
        // Qualities are listed by descending height, with Auto added last.
        assertEquals(listOf("480", "360", "Auto"), labels(vm))
        val (_, q360, auto) = vm.getVideoQualities()
        // Auto copies the 360 entry's track label and override and takes "360", the value passed
        // to addAutoQuality, as its bitrate.
        assertEquals(listOf(q360.trackLabel, q360.selectionOverride, "360"), listOf(auto.trackLabel, auto.selectionOverride, auto.bitrate))
    }

    @Test
    fun roomLogsReachAnalyticsWithTheUser() {
        val activity = screen(1, "0", "Tara")
        waitFor { activity.viewModel.getLiveStarted() }
        val analytics = LiveSessionViewModel.logCallback!!
        val seen = mutableListOf<Pair<String, Bundle>>()
        LiveSessionViewModel.logCallback = { type, bundle -> analytics(type, bundle); seen += type to bundle }
        Peer()
        waitFor { seen.any { it.first == "onPeerUpdate" } }
        val bundle = seen.first { it.first == "onPeerUpdate" }.second
        assertEquals(listOf("1", "9876543210", "11"), listOf("user_id", "phone", "session_id").map { bundle.getString(it) })
    }

    @Test
    fun cameraPermissionAndHmsPreference() {
        val vm = vm()
        assertFalse(vm.isCameraAllowed())
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(vm.isCameraAllowed())
        vm.updateHmsPreference(false)
        assertTrue(!prefs().getBoolean("hms_preference", true) && HmsSdkProvider.getHmsSdk() == null)
        vm.updateHmsPreference(true)
        assertTrue(HmsSdkProvider.getHmsSdk() != null)
    }

    // ---- rules ----

    @Test
    fun elapsedTimeIsPaddedAndBlankFromHundredHours() {
        val vm = vm()
        vm.markSessionStart()
        var at = 0L
        // 3_725_000 ms is 1 h 2 min 5 s. 359_999_000 ms is 99:59:59, and 360_000_000 ms is 100
        // hours, which gives an empty text.
        for ((ms, text) in listOf(3_725_000L to "01 : 02: 05", 359_999_000L to "99 : 59: 59", 360_000_000L to "")) {
            // The clock only moves forward, so each step idles the difference from the last one:
            // 3_725_000, then 356_274_000, then 1_000 ms.
            clock.idleFor(Duration.ofMillis(ms - at))
            at = ms
            assertEquals(text, vm.formatElapsedTime())
        }
    }

    @Test
    fun hdAndFhdLabelsAndTheHqRule() {
        val vm = vm()
        vm.parseVideoQualities(selector(480 to 800_000, 720 to 1_200_000, 720 to 2_500_000, 1080 to 4_000_000))
        // 1080 is labelled FHD and 720 HD. Of the two 720 tracks the 2_500_000 one gets HQ, and
        // 480 stays plain.
        assertEquals(listOf("1080p FHD", "720p HD HQ", "720p HD", "480"), labels(vm))
        val fhd = vm.getVideoQualities()[0].videoBitrate
        // The colour span starts at index 6, after "1080p ", so it covers FHD.
        assertEquals(6, fhd.getSpanStart(fhd.getSpans(0, fhd.length, ForegroundColorSpan::class.java).single()))
        // The list is emptied first so that only the two tracks below are in it when the labels
        // are read.
        vm.setVideoQualities(ArrayList())
        // the HQ rule compares the bitrates as numbers: 1200 > 950
        vm.parseVideoQualities(selector(720 to 12_000_000, 720 to 9_500_000))
        assertEquals(listOf("720p HD", "720p HD HQ"), labels(vm))
    }

    @Test
    fun loweringTheHandMapsTheStatus() {
        val vm = vm(2)
        val peer = Peer()
        vm.setUserSession()
        // Lowering maps an accepted hand to HR_REQ_ACC_WITHDRAW and a pending one to
        // HR_REQ_WITHDRAW, and leaves HR_NONE as it is.
        for ((from, to) in listOf("HR_ACC" to "HR_REQ_ACC_WITHDRAW", "HR_REQ" to "HR_REQ_WITHDRAW", "HR_NONE" to "HR_NONE")) {
            vm.updateHandRaiseStatus(HandRaiseStatus.valueOf(from))
            vm.handleHandRaise(false)
            assertEquals(to, peer.appStatus())
        }
    }

    @Test
    fun isExistingAndIsExistingSessionAreSentOnlyForOne() {
        val vm = vm()
        session().status = "live"
        fun start(isExisting: Boolean, sessionId: String?, error: String) {
            // Resetting the message lets each call be waited on. When the expected error is empty,
            // the wait passes at once, which is why the live result and the final count are
            // checked separately.
            vm.postErrorMessage("")
            vm.startOrCreateSession(if (isExisting) 0 else 11, isExisting, sessionId, 5, 1, "Again", 0)
            waitFor { vm.getErrorMessage().value == error }
        }
        // Only the exact string "1" counts. null, "", "01" and "true" are all refused while the
        // session is live.
        for (sessionId in listOf(null, "", "01", "true")) start(false, sessionId, "Session is already live")
        start(false, "1", "")
        waitFor { vm.getLiveSessionResult().value != null }
        start(true, "2", "A live session already exists for this batch")
        start(true, "1", "")
        clock.idle()
        // No extra session was created by any of the calls.
        assertEquals("" to 1, vm.getErrorMessage().value to backend.live.sessions.size)
        session().streaming = true
        vm.startStreamSession(11, "true", 0)
        // The same rule holds for the stream: "true" is refused while streaming, and "1" resumes
        // it.
        waitFor { vm.getErrorResponse().value == ErrorResponses("Stream is already running", 1) }
        vm.startStreamSession(11, "1", 0)
        waitFor { vm.getEventLog().value == "stream_resumed" }
    }
}
