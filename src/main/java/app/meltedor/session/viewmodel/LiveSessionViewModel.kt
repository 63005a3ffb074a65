/*
 * Runs a live class screen's session logic: the REST calls that look up, create, start, join and
 * end a session, and the room actions sent through HmsManager and the HMS SDK. Each Rx call runs
 * on the io scheduler, comes back on the ui scheduler, and writes its result or error into a
 * LiveData exposed by a getter; all these subscriptions share compositeDisposable, which onCleared
 * clears. syncSessionState passes the session, user and viewer fields into HmsManager and
 * subscribes once to its event bus, so those fields must be set first; onSessionEvent then turns
 * bus events into state changes. markSessionStart anchors the per-second Timer that startTimer
 * runs, and endSession tears down the timer, room and network monitor. parseVideoQualities turns
 * an ExoPlayer track selector's playable tracks into the videoQualities list.
 */
package app.meltedor.session.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import androidx.databinding.ObservableField
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.meltedor.events.ChatDisabledEvent
import app.meltedor.events.ChatEnabledEvent
import app.meltedor.events.ChatMessageEvent
import app.meltedor.events.MessageEvent
import app.meltedor.events.MuteOffEvent
import app.meltedor.events.MuteOnEvent
import app.meltedor.events.ScreenShareOffEvent
import app.meltedor.events.ScreenShareOnEvent
import app.meltedor.events.SessionEndedEvent
import app.meltedor.events.SessionEvent
import app.meltedor.events.StatusEvent
import app.meltedor.events.VideoOffEvent
import app.meltedor.events.VideoOnEvent
import app.meltedor.session.HandRaiseStatus
import app.meltedor.session.hms.HmsSdkProvider
import app.meltedor.session.room.HmsManager
import app.meltedor.streaming.RoomEventHandler
import app.meltedor.streaming.StreamRecorder
import app.meltedor.utils.EventLiveData
import app.meltedor.utils.NetworkMonitor
import app.meltedor.utils.NetworkStateHelper
import app.client.core.ui.base.BaseView
import app.client.core.ui.base.LoginContract
import app.client.core.data.DataManager
import app.data.helper.DeviceUtils
import app.player.TrackSelectionHelper
import app.utils.AppConstants
import app.utils.AppLogger
import app.utils.DateFormatter
import app.client.core.utils.rx.SchedulerProvider
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.meltedor.ErrorResponses
import co.classplus.app.data.model.meltedor.Messages
import co.classplus.app.data.model.meltedor.RoomParticipants
import co.classplus.app.data.model.meltedor.SubmitPollData
import co.classplus.app.data.model.meltedor.VideoQuality
import co.classplus.app.data.model.meltedor.createSessionRM.CreateOVLiveSessionResponseModel
import co.classplus.app.data.model.meltedor.models.getExistingSession.GetExistingSessionResponseModel
import co.classplus.app.data.model.hms.HMSMetaData
import co.classplus.app.data.model.hms.HmsStudentMetaData
import co.classplus.app.data.model.hms.joinHMSSession.Data
import co.classplus.app.data.model.hms.responseModel.HmsStreamUrlData
import co.classplus.app.data.model.hms.responseModel.HmsStreamUrlResponse
import co.classplus.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.classplus.app.data.model.liveClasses.EndLiveClassResponseModel
import co.classplus.app.data.network.retrofit.RetrofitException
import co.thor.app.R
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.disposables.CompositeDisposable
import java.io.IOException
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import retrofit2.Response

/*
This viewmodel used for managing logic of Ant Live streaming
Also Handles logic of HMS video streaming
*/
class LiveSessionViewModel @Inject constructor(
    application: Application,
    private val dataManager: DataManager,
    private val compositeDisposable: CompositeDisposable,
    private val schedulerProvider: SchedulerProvider,
    private val baseView: BaseView
) : AndroidViewModel(application), LoginContract {
    /**
     * The Rx callbacks set these holders with value on the ui scheduler, and each is exposed
     * read-only as LiveData through its getter.
     */
    private val createSessionResult = MutableLiveData<CreateOVLiveSessionResponseModel>()
    private val joinSessionResult = MutableLiveData<JoinHMSSessionResponseModel>()
    private val streamUrlResult = MutableLiveData<HmsStreamUrlResponse>()
    private val existingSessionResult = MutableLiveData<GetExistingSessionResponseModel>()
    private val liveSessionResult = MutableLiveData<CreateOVLiveSessionResponseModel>()
    /**
     * Gets null whenever a failure's throwable is not a RetrofitException, so observers must
     * accept a null message.
     */
    private val errorMessage = MutableLiveData<String>()
    private val streamReadyData = MutableLiveData<Boolean>()
    private val endClassResult = MutableLiveData<EndLiveClassResponseModel>()

    /**
     * Receives the status field of the stream-key response in onSessionStatusSuccess.
     */
    private var eventLog = EventLiveData<String>()
    private val errorResponse = MutableLiveData<ErrorResponses>()
    private val warningMessage = MutableLiveData<String>()
    /**
     * parseVideoQualities and addAutoQuality append to this list, and setVideoQualities replaces
     * the reference. Entries are matched by their bitrate string, which holds digits such as
     * "720".
     */
    private var videoQualities = ArrayList<VideoQuality>()
    /**
     * Chat history saved from HmsManager by resetSessionState; syncSessionState hands it back to
     * HmsManager when chat is enabled.
     */
    private var messages = ArrayList<Messages>()
    private var recordingEnabled = true
    /**
     * Set by endSession and setSessionEnded; the timer task reads it on every tick and cancels the
     * timer once it is true.
     */
    private var sessionEnded = false
    /**
     * True from startTimer until endSession.
     */
    private var sessionRunning = false
    private var pollCount = 0
    private var logoVisible = false
    private var handRaiseEnabled = false
    private var streamEnabled = false
    private var audioEnabled = false
    /**
     * Written from the count carried by each MessageEvent.
     */
    private var participantCount = MutableLiveData<Int>()
    private var streamKey = ""
    private var liveStarted = false
    private var isTutor = false
    private var viewerOnly = false
    private var localVideoTrack: HMSVideoTrack? = null
    private var screenTrack: HMSVideoTrack? = null
    private var videoEnabled = false
    private var audioMuteRequested = false
    /**
     * Epoch millis set by markSessionStart. While it is still 0, formatElapsedTime measures from
     * the epoch and so returns an empty string.
     */
    private var sessionStartTime: Long = 0
    private var sessionName: String = ""
    private var sessionToken: String = ""
    /**
     * Assigned once in init from the application context. It holds the chat-enabled flag that the
     * chat events toggle and that sendNetworkState broadcasts.
     */
    private var networkStateHelper: NetworkStateHelper
    private var userName = ""
    /**
     * Passed to HmsManager.init; stays 1 unless setSessionType is called before syncSessionState.
     */
    private var sessionType = 1
    /**
     * Created with a null value rather than no value, so an observer first receives null. Only
     * initNetworkState's delayed check sets it, and only to true.
     */
    private val loadingState = MutableLiveData<Boolean>(null)
    private val viewerCount = MutableLiveData<Int>()
    private val handRaiseCount = MutableLiveData<Int>()
    private var sessionTitle = ""// name of session created
    private var sessionId = ""//unique Id of the session created
    /**
     * A single Timer for this instance. After endSession or the timer task cancels it, any further
     * schedule call throws IllegalStateException, so startTimer only works before then.
     */
    private var sessionTimer = Timer()
    /**
     * Holds the latest elapsed-time text. The timer thread sets it each second, and data binding
     * can observe it because it is an ObservableField.
     */
    private var messageSubject = ObservableField<String>()
    /**
     * Reading it through getHlsConfig before setHlsConfig throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var hlsConfig: HMSHLSConfig
    private var sessionStage = 0
    private var networkDisconnected = false
    private var reconnecting = false
    private var recorder: StreamRecorder? = null
    /**
     * When true, initNetworkState's 30 second check does not raise loadingState.
     */
    private var networkMonitorActive = false
    private var roomEventHandler: RoomEventHandler? = null
    private var adminView = false
    /**
     * Created by initNetworkState; endSession unregisters it and sets it back to null.
     */
    private var networkMonitor: NetworkMonitor? = null
    private var handRaised = false
    /**
     * Set after the first subscription so that syncSessionState never adds a second event-bus
     * subscriber.
     */
    private var listenerRegistered = false
    /**
     * These three integer flags are copied from the existing-session response. The two animation
     * flags have private setters, so only onExistingSessionSuccess writes them; endSession sets
     * localLogEnabled back to 0.
     */
    private var textAnimationEnabled = 0
    private var logoAnimationEnabled = 0
    private var localLogEnabled = 0
    private var chatEnabled = false
    private var batchName: String = ""
    private var screenShareActive = false
    private var userRole: String = ""
    private var mediaUrl = ""
    private var submitPollData: ArrayList<SubmitPollData> = ArrayList()

    companion object {
        // Set by initLogger to a lambda that calls this instance's logAnalyticsEvent. Because it
        // lives in the companion, it keeps that instance reachable until another instance replaces
        // it.
        var logCallback: ((String, Bundle) -> Unit)? = null
    }

    fun setReconnecting(reconnecting: Boolean) {
        this.reconnecting = reconnecting
    }

    fun getReconnecting(): Boolean  = reconnecting

    init {
        // Hands this instance to baseView as its LoginContract; handleError and retryApiCall below
        // forward calls back to baseView.
        baseView.attach(this)
        networkStateHelper = NetworkStateHelper(application.applicationContext)
    }

    /**
     * Returns the Hls config used for streaming
     * */
    fun getHlsConfig(): HMSHLSConfig {
        // Throws if setHlsConfig has not run yet, because hlsConfig is lateinit.
        return this.hlsConfig
    }

    fun setHlsConfig(config: HMSHLSConfig) {
        this.hlsConfig = config
    }


    fun setStreamKey(streamKey: String) {
        this.streamKey = streamKey
    }

    /*
   * Sets the id of the current session*/
    fun setSessionId(sessionID: String) {
        // syncSessionState and buildJoinSessionBody both read this id, so set it before calling
        // either.
        sessionId = sessionID
    }

    fun setNetworkMonitorActive(active: Boolean) {
        networkMonitorActive = active
    }

    fun getNetworkMonitorActive(): Boolean =  networkMonitorActive

    /**
     * Keeps the caller's list itself, not a copy, so later appends by parseVideoQualities and
     * addAutoQuality change that same list.
     */
    fun setVideoQualities(list: ArrayList<VideoQuality>) {
        videoQualities = list
    }

    fun getVideoQualities(): ArrayList<VideoQuality> = videoQualities

    fun getStreamKey(): String  = streamKey

    fun setAdminView(adminView: Boolean) {
        this.adminView = adminView
    }

    fun getAdminView(): Boolean {
        return adminView
    }

    /*Name settings*/
    fun setUserName(userName: String) {
        this.userName = userName
    }

    fun setBatchName(batchName: String) {
        this.batchName = batchName
    }

    /**
     * Sets the local logging enabled status.
     * */
    fun setLocalLogEnabled(enabled: Int){
        localLogEnabled = enabled
    }

    fun setMediaUrl(mediaUrl: String) {
        this.mediaUrl = mediaUrl
    }

    fun getMediaUrl(): String  = mediaUrl

    fun isCameraAllowed() : Boolean {
        return dataManager.isCameraAllowed()
    }

    fun updateHmsPreference(enabled: Boolean) {
        // Writes the flag both to persistent storage and to HmsSdkProvider, so the stored
        // preference and the provider's current setting stay the same.
        dataManager.setHmsPreference(enabled)
        HmsSdkProvider.setPreference(enabled)
    }

    /**
     * Sets whether the user is a tutor and initializes the room
     * */
    fun setUserSession() {
        // Compares the stored user type with TUTOR before syncing. isTutor reaches HmsManager.init
        // and the join body.
        isTutor = dataManager.getUserType() == AppConstants.UserType.TUTOR.value
        syncSessionState()
    }

    /**
     * Initializes the room with the session details and subscribes to room events
     */
    fun syncSessionState() {
            // The arguments are read when this line runs. A field changed afterwards does not
            // reach HmsManager until syncSessionState runs again.
            HmsManager.getInstance().init(
                sessionId,
                dataManager.getUserId(),
                DeviceUtils.getAppVersionCode(),
                isTutor,
                sessionType,
                userName,
                batchName,
                dataManager.getAccessToken(),
                viewerOnly
            )
        // Restores the history that resetSessionState saved, but only while chatEnabled is true;
        // when it is false, the saved list stays here.
        if (chatEnabled) {
            HmsManager.getInstance().setChatHistory(messages)
            HmsManager.getInstance().showChatHistory()
        }
        if (!listenerRegistered) subscribeRoomEvents()
        // Viewer-only mode, set by setViewerOnly(0), starts after init and after the event
        // subscription.
        if (viewerOnly) HmsManager.getInstance().startViewerMode()
    }

    fun postErrorMessage(msg: String) {
        // Uses setValue, so it must be called on the main thread; LiveData throws if it is called
        // from another thread.
        errorMessage.value = msg
    }

    fun postWarningMessage(msg: String) {
        warningMessage.value = msg
    }

    fun getWarningMessage(): LiveData<String> {
        return warningMessage
    }

    fun getSessionName(): String {
        return sessionName
    }

    fun getSessionToken(): String {
        return sessionToken
    }

    /**
     * Sets session start time to current time in millis.
     * */
    fun markSessionStart() {
        // Call this before startTimer. Otherwise the first ticks measure from the epoch and show
        // an empty string.
        sessionStartTime = System.currentTimeMillis()
    }

    /**
     * Checks session is ended or not
     * */
    fun getSessionEnded() : Boolean = sessionEnded


    private fun setTextAnimationEnabled(enabled: Int) {
        textAnimationEnabled = enabled
    }

    fun getTextAnimationEnabled() : Int = textAnimationEnabled

    fun setChatEnabled(enabled: Boolean) {
        chatEnabled = enabled
        // Keeps the local flag and HmsManager's flag in step; syncSessionState reads the local one
        // to decide whether to restore history.
        HmsManager.getInstance().setChatEnabled(enabled)
    }

    /**
     * Handles creating and starting the session
     * */
    fun startOrCreateSession(
        sessionType: Int,
        isExisting: Boolean,
        sessionId: String?,
        entityId: Int,
        entityType: Int,
        title: String,
        isAgora: Int?
    ) {
        // With isExisting true, an entityId of -1 or 0 goes to createSession, which posts to
        // existingSessionResult; any other id sends a create request built from the entity and
        // posts to createSessionResult. With isExisting false, the existing-session lookup runs,
        // and its success stores the session fields and chains into createLiveSession, which posts
        // to liveSessionResult.
        if (isExisting) {
            if (entityId == -1 || entityId == 0) createSession(sessionType, isAgora)
            else {
                compositeDisposable.add(
                    dataManager.createSession(
                        authToken = dataManager.getAccessToken(),
                        body = buildCreateSessionParams(
                            entityId,
                            entityType,
                            title,
                            sessionId,
                            isAgora
                        ),
                    )
                        .subscribeOn(schedulerProvider.io())
                        .observeOn(schedulerProvider.ui())
                        .subscribe(
                            { response: CreateOVLiveSessionResponseModel ->
                                onCreateSessionSuccess(response)
                            },
                            { throwable: Throwable -> onCreateSessionFailure(throwable) }
                        )
                )
            }
        } else {
            compositeDisposable.add(
                dataManager.getExistingSession(
                    authToken = dataManager.getAccessToken(),
                    body = buildExistingSessionParams(sessionType, sessionId, isAgora)
                )
                    .subscribeOn(schedulerProvider.io())
                    .observeOn(schedulerProvider.ui())
                    .subscribe(
                        { response: GetExistingSessionResponseModel ->
                            onExistingSessionSuccess(
                                sessionType, isAgora, response
                            )
                        },
                        { throwable: Throwable -> onExistingSessionFailure(throwable) }
                    )
            )
        }
    }

    /*
     * Build parameters to pass it for the createSession Call*/
    private fun buildCreateSessionParams(
        entityId: Int, type: Int,
        title: String,
        sessionId: String?,
        isAgora: Int?
    ): JsonObject {
        // Only type, entityId, title, isAgora and the optional existing flag depend on the
        // arguments; every other field here is a constant.
        val jsonObject = JsonObject()
        jsonObject.addProperty("type", type)
        jsonObject.addProperty("entityId", entityId)
        jsonObject.addProperty("title", title)
        jsonObject.addProperty("expectedDuration", 7200)
        jsonObject.addProperty("expectedStudents", 1)
        jsonObject.addProperty("isSchedule", 0)
        jsonObject.addProperty("sendSms", 1)
        jsonObject.addProperty("isWeb", 1)
        jsonObject.addProperty("showVideoOnWeb", 1)
        // The key is added only when sessionId is exactly "1"; null, empty or any other value
        // leaves it out.
        if (!TextUtils.isEmpty(sessionId) && sessionId.equals("1")) {
            jsonObject.addProperty("isExistingSession", 1)
        }
        // Gson's addProperty stores JSON null for a null Number, so the isAgora key is still sent
        // when isAgora is null.
        jsonObject.addProperty("isAgora", isAgora)
        return jsonObject
    }

    /**
     * Stores the existing session's details and creates the live session
     * */
    private fun onExistingSessionSuccess(
        sessionType: Int,
        isAgora: Int?,
        response: GetExistingSessionResponseModel
    ) {
        setSessionTitle(response.existingData.title)
        // The !! throws if the response has no stream key, and then the setters below and
        // createLiveSession do not run.
        setStreamKey(response.existingData.streamKey!!)
        setTextAnimationEnabled(response.existingData.isTextAnimationEnabled)
        setLogoAnimationEnabled(response.existingData.isLogoAnimationEnabled)
        setLocalLogEnabled(response.existingData.isLocalLogEnabled)
        // Runs only after the session fields above are stored, so observers of liveSessionResult
        // can read the title and flags.
        createLiveSession(sessionType, isAgora)
    }

    /*
        Build parameters to pass it for the existing session Call*/
    private fun buildExistingSessionParams(
        sessionType: Int,
        sessionId: String?,
        isAgora: Int?
    ): JsonObject {
        val jsonObject = JsonObject()
        // The liveSessionId key carries sessionType, the same value the other calls pass as their
        // liveSessionId argument.
        jsonObject.addProperty("liveSessionId", sessionType)
        if (!TextUtils.isEmpty(sessionId) && sessionId.equals("1")) {
            jsonObject.addProperty("isExistingSession", 1)
        }
        jsonObject.addProperty("isAgora", isAgora)
        return jsonObject
    }

    /*
       Posts the error message when fetching the existing session fails */
    private fun onExistingSessionFailure(throwable: Throwable) {
        // A throwable that is not a RetrofitException makes exception null, so errorMessage
        // receives null.
        val exception = throwable as? RetrofitException
        errorMessage.value = exception?.errorMessage
    }

    /*
        Called to create a new session*/
    fun createSession(sessionType: Int, isAgora: Int?) {
        // Looks up session details by sessionType. Success fills existingSessionResult, the same
        // holder type the existing-session lookup returns, but it does not chain into
        // createLiveSession.
        compositeDisposable.add(
            dataManager.getSessionDetails(
                authToken = dataManager.getAccessToken(),
                liveSessionId = sessionType,
                isAgora = isAgora
            )
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { response: GetExistingSessionResponseModel ->
                        onSessionStreamSuccess(response)
                    },
                    { throwable: Throwable ->
                        onSessionStreamFailure(throwable)
                    }
                )
        )
    }

    /*
        Call back HOF for createSession API*/
    private fun onSessionStreamSuccess(response: GetExistingSessionResponseModel) {
        existingSessionResult.value = response
    }

    /*
      Call back HOF for createSession API*/
    private fun onSessionStreamFailure(throwable: Throwable) {
        // Uses the same null rule as the other failure handlers: a non-Retrofit error posts a null
        // message.
        val exception = throwable as? RetrofitException
        errorMessage.value = exception?.errorMessage
    }

    /*
       HOF - Called when session creating is successful*/
    private fun onCreateSessionSuccess(response: CreateOVLiveSessionResponseModel) {
        createSessionResult.value = response
    }

    /*
       Call back is called when createSession fails*/
    private fun onCreateSessionFailure(throwable: Throwable) {
        val exception = throwable as? RetrofitException
        errorMessage.value = exception?.errorMessage
    }

    /*
        API to create live session*/
    fun createLiveSession(sessionType: Int, isAgora: Int?) {
        // The body holds only isAgora. Success goes to liveSessionResult and failure to
        // errorResponse with code 1.
        compositeDisposable.add(
            dataManager.startLiveSession(
                authToken = dataManager.getAccessToken(),
                liveSessionId = sessionType,
                body = buildAgoraParams(isAgora)
            )
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    {
                            response: CreateOVLiveSessionResponseModel
                        ->
                        onLiveSessionSuccess(response)
                    },
                    {
                            throwable: Throwable
                        ->
                        onLiveSessionFailure(throwable)
                    }
                )
        )
    }

    /*
        Builds the parameters holding only the isAgora flag*/
    fun buildAgoraParams(isAgora: Int?): JsonObject {
        val jsonObject = JsonObject()
        jsonObject.addProperty("isAgora", isAgora)
        return jsonObject
    }

    private fun onLiveSessionSuccess(response: CreateOVLiveSessionResponseModel) {
        liveSessionResult.value = response
    }

    private fun onLiveSessionFailure(throwable: Throwable) {
        val exception = throwable as? RetrofitException
        // Kotlin's toString on a null String? returns the text "null", so the message passed to
        // ErrorResponses is never null. Code 1 marks session-start failures; join failures use 0.
        errorResponse.value = ErrorResponses(exception?.errorMessage.toString(), 1)
    }

    /**
     * Starts the timer that publishes the elapsed session time every second
     * */
    fun startTimer() {
        sessionRunning = true
        // The task runs on the Timer's own thread, not the main thread; the first tick is
        // immediate and then one follows every 1000 ms. Calling startTimer twice schedules two
        // tasks that each tick once a second.
        sessionTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                val currentSessionTime = formatElapsedTime()
                getMessageSubject().set(currentSessionTime)
                // The check comes after the text is set, so the last tick still publishes its
                // time, and the event-bus send below also runs for that tick.
                if (getSessionEnded()) {
                    sessionTimer.cancel()
                    sessionTimer.purge()
                }
                // Each tick sends the elapsed-time text on HmsManager's event bus as a
                // ChatMessageEvent. onSessionEvent has no branch for that type, so this view model
                // ignores it.
                HmsManager.getInstance().getEventBus().send(
                    ChatMessageEvent(
                        currentSessionTime
                    )
                )
            }
        }, 0, 1000)
    }

    /**
     * Returns the elapsed session time as "hh : mm: ss", or an empty string beyond 99 hours
     * */
    fun formatElapsedTime(): String {
        // Worked example: an elapsed time of 3,725,000 ms gives hours 1, remaining 125,000,
        // minutes 2 and seconds 5, which returns "01 : 02: 05".
        val elapsed = System.currentTimeMillis() - sessionStartTime
        val hours = (elapsed / 3600000).toInt()
        // A three-digit hour count, meaning 100 hours or more, returns an empty string; this also
        // covers a sessionStartTime that is still 0.
        if (hours.toString().length > 2) {
            return ""
        }
        // 3600000 * hours is Int arithmetic. It fits because hours is at most 99 here: 99 ×
        // 3,600,000 = 356,400,000, which is below Int.MAX_VALUE.
        val remaining = elapsed - 3600000 * hours
        val minutes = remaining.toInt() / 60000
        val seconds = (remaining - 60000 * minutes).toInt() / 1000
        // DecimalFormat("00") pads a single digit, so 5 becomes "05". The if checks below apply it
        // only to one-digit values.
        val formatter: NumberFormat = DecimalFormat("00")
        var secondsText = seconds.toString()
        var minutesText = minutes.toString()
        var hoursText = hours.toString()
        if (seconds.toString().length == 1) {
            secondsText = formatter.format(seconds)
        }
        if (minutes.toString().length == 1) {
            minutesText = formatter.format(minutes)
        }
        if (hours.toString().length == 1) {
            hoursText = formatter.format(hours)
        }
        return "$hoursText : $minutesText: $secondsText"
    }

    /*
       * Handles Stream key API Call*/
    fun startStreamSession(sessionType: Int, isExisting: String?, isAgora: Int?) {
        // Calls the same startLiveSession endpoint as createLiveSession, but the body also carries
        // the stream key and an optional isExisting flag. Success writes the response status into
        // eventLog.
        compositeDisposable.add(
            dataManager.startLiveSession(
                authToken = dataManager.getAccessToken(),
                liveSessionId = sessionType,
                body = buildStreamKeyParams(isExisting, isAgora)
            )
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    {
                            response: CreateOVLiveSessionResponseModel
                        ->
                        onSessionStatusSuccess(response)
                    },
                    {
                            throwable: Throwable
                        ->
                        onSessionStatusFailure(throwable)
                    }
                )
        )
    }

    /*
       * Call back HOF for Stream Key API*/
    private fun onSessionStatusSuccess(response: CreateOVLiveSessionResponseModel) {
        eventLog.setValue(response.status)
    }

    /*
      * Call back HOF for Stream Key API*/
    private fun onSessionStatusFailure(throwable: Throwable) {
        val exception = throwable as? RetrofitException
        errorResponse.value = ErrorResponses(exception?.errorMessage.toString(), 1)
    }

    /*
     *  Builds the param required to create the stream Key */
    fun buildStreamKeyParams(isExisting: String?, isAgora: Int?): JsonObject {
        val jsonObject = JsonObject()
        // isExisting is sent as the string "1" only when the argument is exactly "1"; otherwise
        // the key is omitted.
        if (!TextUtils.isEmpty(isExisting) && isExisting == "1") {
            jsonObject.addProperty("isExisting", isExisting)
        }
        // Reads the current streamKey field, so setStreamKey or onExistingSessionSuccess must run
        // first, or the initial value is sent.
        jsonObject.addProperty("streamKey", streamKey)
        jsonObject.addProperty("isAgora", isAgora)
        AppLogger.debug(
            "LiveSessionViewModel",
            "Stream Key : $streamKey"
        )
        return jsonObject
    }

    fun getParticipantCount(): LiveData<Int> {
        return participantCount
    }

    fun getViewerCount(): LiveData<Int> {
        return viewerCount
    }

    fun getHandRaiseCount(): LiveData<Int> {
        return handRaiseCount
    }

    fun getRoomParticipants() : CopyOnWriteArrayList<RoomParticipants>? {
        // Read from HmsManager on each call; this view model keeps no participant list of its own.
        return HmsManager.getInstance().getParticipants()
    }

    fun getEventLog(): EventLiveData<String> {
        return eventLog
    }

    fun getErrorResponse(): LiveData<ErrorResponses> {
        return errorResponse
    }

    fun getRecordingEnabled(): Boolean{
        return recordingEnabled
    }

    fun setRecordingEnabled(enabled: Boolean) {
        recordingEnabled = enabled
    }

    fun setSubmitPollData(pollData: ArrayList<SubmitPollData>) {
        submitPollData = pollData
    }

    fun getSubmitPollData() : ArrayList<SubmitPollData> {
        return submitPollData
    }

    fun getSessionRunning(): Boolean {
        return sessionRunning
    }

    fun getPollCount(): Int  = pollCount

    fun getLogoVisible(): Boolean {
        return logoVisible
    }

    fun setLogoVisible(visible: Boolean) {
        logoVisible = visible
    }

    fun getLogoAnimationEnabled() : Int = logoAnimationEnabled

    private fun setLogoAnimationEnabled(enabled: Int){
        logoAnimationEnabled = enabled
    }

    fun setHandRaiseEnabled(enabled: Boolean) {
        handRaiseEnabled = enabled
    }

    fun getHandRaiseEnabled(): Boolean {
        return handRaiseEnabled
    }

    fun getStreamEnabled(): Boolean {
        return streamEnabled
    }

    fun setStreamEnabled(enabled: Boolean) {
        streamEnabled = enabled
    }

    fun setUserRole(userRole: String) {
        this.userRole = userRole
    }

    fun getUserRole(): String  = userRole

    fun findStudentRole(): HMSRole? {
        // Returns null when the SDK is unavailable or no role is named "student"; when several
        // match, the first one wins.
        return HmsSdkProvider.getHmsSdk()?.roles?.filter { it.name == "student" }?.firstOrNull()
    }

    fun getAudioEnabled(): Boolean = audioEnabled

    fun setAudioEnabled(enabled: Boolean) {
        audioEnabled = enabled
    }

    fun setAudioMuteRequested(requested: Boolean) {
        audioMuteRequested = requested
    }

    fun getViewerOnly() : Boolean = viewerOnly

    fun setViewerOnly(value: Int?) {
        // Only 0 means viewer-only: 0 gives true, while 1, any other number or null gives false.
        this.viewerOnly = value == 0
    }

    fun setScreenTrack(track: HMSVideoTrack?) {
        screenTrack = track
    }

    fun getScreenTrack(): HMSVideoTrack? {
        return screenTrack
    }

    fun setLocalVideoTrack(track: HMSVideoTrack?) {
        localVideoTrack = track
    }

    fun getLocalVideoTrack(): HMSVideoTrack? {
        return localVideoTrack
    }

    fun getVideoEnabled(): Boolean {
        return videoEnabled
    }

    fun setVideoEnabled(enabled: Boolean) {
        videoEnabled = enabled
    }

    fun setScreenShareActive(active: Boolean) {
        screenShareActive = active
    }

    fun getScreenShareActive(): Boolean {
        return screenShareActive
    }

    /**
     * Broadcasts the helper's current chat flag as a CHAT_STATE message with empty text, so run it
     * after the chat events have updated the helper.
     */
    fun sendNetworkState() {
        // The same type code is used for the chat enable and disable entries in onSessionEvent.
        HmsManager.getInstance().sendMessage(networkStateHelper.isChatEnabled(), HmsManager.CHAT_STATE, "")
    }

    /**
     * The lint suppression covers onEndLiveClassFailure writing null into endClassResult, so
     * observers of getEndClassResult must treat null as failure.
     */
    @SuppressLint("NullSafeMutableLiveData")
    fun endLiveClass(sessionType: Int, isFromTeacher: Int?, isAgora: Int?) {
        compositeDisposable.add(
            dataManager.endLiveClass(
                authToken = dataManager.getAccessToken(),
                liveSessionId = sessionType,
                isFromTeacher = isFromTeacher,
                body = buildAgoraParams(isAgora)
            )
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { response: EndLiveClassResponseModel ->
                        onEndLiveClassSuccess(response)
                    },
                    { throwable: Throwable ->
                        onEndLiveClassFailure(throwable)
                    }
                )
        )
    }

    private fun onEndLiveClassSuccess(response: EndLiveClassResponseModel) {
        endClassResult.value = response
    }

    private fun onEndLiveClassFailure(throwable: Throwable) {
        // The throwable is dropped, so observers get only null, with no message or code.
        endClassResult.value = null
    }

    fun getEndClassResult(): LiveData<EndLiveClassResponseModel> {
        return endClassResult
    }

    //session Title
    fun getSessionTitle(): String  = sessionTitle

    private fun setSessionTitle(title: String) {
        sessionTitle = title
    }

    fun setSessionType(type: Int) {
        sessionType = type
    }

    fun setSessionStage(stage: Int) {
        sessionStage = stage
    }

    fun getStreamReady(): LiveData<Boolean> = streamReadyData

    //Chat

    fun getChatMessages(): ArrayList<Messages>  = HmsManager.getInstance().getChatMessages()

    fun getMessageSubject(): ObservableField<String> = messageSubject

    fun setSessionEnded(ended: Boolean) {
        sessionEnded = ended
    }

    /**
     * From start to the end of the text, this sets 80% size and the red colour; for example,
     * ("720p HD", 5) styles only "HD". start must be between 0 and the text length, or setSpan
     * throws.
     */
    fun buildHighlightedText(text: String, start: Int): Spannable {
        val spannable = SpannableString(text)
        spannable.setSpan(RelativeSizeSpan(0.8f), start, spannable.length, 0)

        // getColor with a theme needs Marshmallow or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            spannable.setSpan(
                ForegroundColorSpan(
                    getApplication<Application>().applicationContext.resources
                        .getColor(R.color.colorRed, null)
                ),
                start,
                spannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            // Uses the getColor overload without a theme, for API levels below 23.
            spannable.setSpan(
                ForegroundColorSpan(
                    getApplication<Application>().applicationContext.resources
                        .getColor(R.color.colorRed)
                ),
                start,
                spannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spannable
    }

    fun getJoinSessionResult(): LiveData<JoinHMSSessionResponseModel> = joinSessionResult

    private fun onJoinSessionSuccess(response: JoinHMSSessionResponseModel) {
        joinSessionResult.value = response
    }

    private fun onJoinSessionFailure(throwable: Throwable) {
        val exception = throwable as? RetrofitException
        errorResponse.value =
            ErrorResponses(exception?.errorMessage.toString(), 0)
    }

    // Adds the parameters to call JoinSession API
    fun buildJoinSessionBody(): JsonObject {
        // The arguments are the session id and title, the tutor flag, the user id as text, the
        // user name, an empty string, "android" and the app version code as an Int.
        val data = Data(
            sessionId,
            sessionTitle,
            isTutor,
            dataManager.getUserId().toString(),
            userName,
            "",
            "android",
            DeviceUtils.getAppVersionCode().toInt()
        )
        // Serializes with Gson and parses the result back, so the request body is a JsonObject
        // with Data's serialized field names.
        return JsonParser.parseString(Gson().toJson(data)).asJsonObject
    }

    /**
     * Joins the HMS session
     * */
    fun joinSession() {
        compositeDisposable.add(
            dataManager.joinHmsSession(
                authToken = dataManager.getAccessToken(),
                body = buildJoinSessionBody()
            )
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    {
                            response: JoinHMSSessionResponseModel
                        ->
                        onJoinSessionSuccess(response)
                    },
                    {
                            throwable: Throwable
                        ->
                        onJoinSessionFailure(throwable)
                    }
                )
        )
    }

    /**
     * Synchronized on this instance, so calls from the event handler and from the screen run one
     * at a time. Every call repeats all the steps; there is no already-ended check.
     */
    @Synchronized
    fun endSession() {
        logMessage("i", "session ended", "called")
        localLogEnabled = 0
        sessionEnded = true
        sessionRunning = false
        // Cancelling here means startTimer cannot schedule on this instance again.
        sessionTimer.cancel()
        sessionTimer.purge()
        recorder?.release()
        roomEventHandler?.release()
        HmsManager.getInstance().leaveRoom()
        // Unregisters before dropping the reference, so getNetworkMonitor returns null afterwards
        // and initNetworkState's pending check finds no monitor.
        networkMonitor?.unregister()
        networkMonitor = null
    }

    fun resetSessionState() {
        // Saves HmsManager's old messages before clearing its participants, requests, joined flag,
        // history and pending queue. A later syncSessionState with chat enabled hands this saved
        // list back.
        messages = HmsManager.getInstance().getOldMessages()

        HmsManager.getInstance().setParticipants(CopyOnWriteArrayList())
        HmsManager.getInstance().clearRequests()
        HmsManager.getInstance().setRoomJoined(false)
        HmsManager.getInstance().setChatHistory(ArrayList())
        HmsManager.getInstance().clearPendingMessages()
    }

    private fun subscribeRoomEvents() {
        // Events reach onSessionEvent on the ui scheduler, so the LiveData writes there happen on
        // the main thread. An error ends the Rx stream for good, and because listenerRegistered
        // stays true, syncSessionState does not resubscribe.
        compositeDisposable.add(HmsManager.getInstance().getEventBus().toObservable()
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(
                { event -> onSessionEvent(event) }
            ) { throwable: Throwable ->
                onSessionEventError(
                    throwable
                )
            })
        listenerRegistered = true
    }

    fun onSessionEvent(event: SessionEvent) {
        when (event) {
            is SessionEndedEvent -> {
                // A session-end event tears things down only after setLiveStarted(true); before
                // that, the event is ignored.
                if(getLiveStarted()) {
                    endSession()
                    getNetworkMonitor()?.unregister()
                }
            }
            is MessageEvent -> participantCount.value = event.count
            is MuteOffEvent -> setAudioMuteRequested(false)
            is MuteOnEvent -> setAudioMuteRequested(true)
            is VideoOffEvent -> setHandRaised(false)
            is VideoOnEvent -> setHandRaised(true)
            is ChatEnabledEvent -> {
                // The flag goes into the helper first, so a later sendNetworkState broadcasts the
                // new state.
                getNetworkStateHelper().setChatEnabled(true)
                // Adds a local chat entry stamped with the current time, type CHAT_STATE, and the flag
                // true. The disabled case below differs only in its text and the flag false.
                val currentTimeMillis = Date().time
                val timeString = DateFormatter.formatTime(currentTimeMillis, DateFormatter.TIME_FORMAT)
                // If DateFormatter returns null, the chat entry is stamped with an empty string
                // instead.
                val currentTime: String = timeString.orEmpty()
                val message: String = getApplication<Application>().applicationContext
                    .resources.getString(R.string.you_enabled_chat)
                // The entry is attributed to HmsManager's user id, with this view model's userName
                // as the sender name.
                val userId: String = HmsManager.getInstance().getUserId()
                val chatMessage = Messages(
                    userName, message, currentTime, HmsManager.CHAT_STATE, userId, true
                )
                HmsManager.getInstance().addMessage(chatMessage)
            }
            is ChatDisabledEvent -> {
                // The same steps as the enabled branch, except that the flag and the string
                // resource are for the disabled state.
                getNetworkStateHelper().setChatEnabled(false)
                val currentTimeMillis = Date().time
                val timeString = DateFormatter.formatTime(currentTimeMillis, DateFormatter.TIME_FORMAT)
                val currentTime: String = timeString.orEmpty()
                val message: String = getApplication<Application>().applicationContext
                    .resources.getString(R.string.you_disabled_chat)
                val userId: String = HmsManager.getInstance().getUserId()
                val chatMessage = Messages(
                    userName, message, currentTime, HmsManager.CHAT_STATE, userId, false
                )
                HmsManager.getInstance().addMessage(chatMessage)
            }
            is StatusEvent -> {
                logMessage(event.logType, event.tag, event.log)
            }
            is ScreenShareOnEvent -> HmsManager.getInstance().setScreenShareActive(true)

            is ScreenShareOffEvent -> HmsManager.getInstance().setScreenShareActive(false)
        }
    }


    /**
     * Only logs the error. The event-bus subscription has already ended, so no later events
     * arrive.
     */
    fun onSessionEventError(throwable: Throwable) {
        AppLogger.log(
            "LiveSessionViewModel",
            "Observer Error",
            throwable
        )
    }

    fun getDataManager(): DataManager {
        return dataManager
    }

    /**
     * Finds the first entry whose bitrate equals quality and appends a copy that selects the same
     * track, labelled with the localized auto string. If nothing matches, the list is unchanged.
     * Example: with entries "1080" and "720", addAutoQuality("720") appends a third entry, shown
     * as auto, that selects the 720 track.
     */
    fun addAutoQuality(quality: String) {
        var autoIndex = -1
        for (i in videoQualities.indices) {
            if (videoQualities[i].bitrate == quality) {
                autoIndex = i
                break
            }
        }

        if (autoIndex >= 0) {
            val item = VideoQuality(
                videoQualities[autoIndex].trackLabel,
                videoQualities[autoIndex].rendererIndex,
                videoQualities[autoIndex].selectionOverride,
                videoQualities[autoIndex].type,
                SpannableStringBuilder(
                    ClassplusApplication.context.getString(R.string.auto)
                ),
                videoQualities[autoIndex].bitrate)

            // add(size, item) appends, just like add(item).
            videoQualities.add(videoQualities.size, item)
            AppLogger.log("LiveSessionViewModel", "Added Auto: addAutoQuality")
            logMessage(
                "i",
                "addAutoQuality",
                "called, bitrate = ${videoQualities[autoIndex].bitrate}")
        }
    }

    /**
     * Visits each renderer the helper accepts, then each track group and track, keeping tracks
     * that ExoPlayer reports as FORMAT_HANDLED. Each kept track's name is reduced to a digit
     * string, given a label and appended; the list is not cleared first. At the end, the whole
     * list is reversed, including entries it held before. Any exception is caught and logged, and
     * the entries added before it stay in the list unreversed.
     */
    fun parseVideoQualities(trackSelector: DefaultTrackSelector) {
        try {
            val mappedTrackInfo = trackSelector.currentMappedTrackInfo
            if (mappedTrackInfo != null) {
                val rendererCount = mappedTrackInfo.rendererCount
                for (rendererIndex in 0 until rendererCount) {
                    if (!TrackSelectionHelper.isSupportedRenderer(
                            mappedTrackInfo,
                            rendererIndex
                        )
                    ) continue
                    val rendererType = mappedTrackInfo.getRendererType(rendererIndex)
                    val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                    for (groupIndex in 0 until trackGroups.length) {
                        for (trackIndex in 0 until trackGroups[groupIndex].length) {
                            val isTrackSupported =
                                mappedTrackInfo.getTrackSupport(
                                    rendererIndex,
                                    groupIndex,
                                    trackIndex
                                ) == C.FORMAT_HANDLED
                            // A track that fails the support check only reaches the debug log
                            // below.
                            if (isTrackSupported) {
                                val selectionOverride: DefaultTrackSelector.SelectionOverride =
                                    DefaultTrackSelector.SelectionOverride(
                                        groupIndex, trackIndex
                                    )

                                // A new name provider is built for each track; it reads the app's
                                // resources to produce localized track names.
                                val trackNameProvider = DefaultTrackNameProvider(
                                    getApplication<Application>()
                                        .applicationContext.resources
                                )
                                val trackName = trackNameProvider.getTrackName(
                                    trackGroups[groupIndex].getFormat(trackIndex)
                                )
                                // When the name is exactly "Unknown", the break leaves this
                                // group's track loop, so the rest of the group is skipped and the
                                // next group starts.
                                if (trackName == "Unknown" && trackName.any { !it.isDigit() }) break

                                // Worked example: "1280 × 720, 2.50 Mbps" splits into two parts,
                                // and the text after "×" in the first part gives "720". "1280 ×
                                // 720" with no comma takes the second branch and also gives "720".
                                // A name with two commas also takes the second branch, but it
                                // keeps its bitrate text and then fails the digits-only check
                                // below.
                                val separateData = trackName.split(",")

                                val quality = if (separateData.size == 2) {
                                    separateData[0].split("×")[1].replace(" ", "")
                                } else if (trackName.contains("×")) {
                                    trackName.split("×")[1].replace(" ", "")
                                } else {
                                    trackName.replace(" ", "")
                                }
                                // Only a non-empty, all-digit result is kept; a name without "×",
                                // such as a plain channel label, is dropped here.
                                if (quality.isNotEmpty() && quality.matches("[0-9]+".toRegex())) {

                                    //Index of an item already present for the same bitrate
                                    var found = -1
                                    for (i in videoQualities.indices) {
                                        if (quality == videoQualities[i].bitrate) {
                                            found = i
                                            break
                                        }
                                    }

                                    //Logic to Manage Special Display text for some particular videoQualities
                                    val highlightedText =
                                        if (quality.toInt() in 700..800) {
                                            // For quality 720 the prefix is "720p " (length 5), so
                                            // highlighting starts at the "HD" after it.
                                            val prefix = "${quality}p "
                                            var label = prefix + "HD"
                                            if (found != -1) {
                                                // Takes the digits after the first comma of each
                                                // name; for example, "2.50 Mbps" gives "250". The
                                                // two digit strings are compared as numbers.
                                                val foundLabel = videoQualities[found].trackLabel.split(
                                                    ","
                                                )[1].trim().filter { it.isDigit() }
                                                // Takes the digits after the comma in this track's
                                                // name; for example, " 2.50 Mbps" gives "250".
                                                val currentLabel = separateData[1].trim().filter {
                                                    it.isDigit()
                                                }
                                                val text: String
                                                // If the existing entry has the larger number,
                                                // this track shows "720p HD" and the existing
                                                // entry's text gains " HQ". Otherwise this track
                                                // shows "720p HD HQ". In both cases the existing
                                                // entry's videoBitrate is rewritten.
                                                if (foundLabel.toInt() > currentLabel.toInt()) {
                                                    text = prefix + "HD"
                                                    label = "${videoQualities[found].videoBitrate} HQ"
                                                } else {
                                                    text = prefix + "HD HQ"
                                                }
                                                // Worked example: an existing entry with digits
                                                // "120" and this track with "250". Since 120 is not
                                                // greater, this track shows "720p HD HQ", and the
                                                // existing entry's videoBitrate is rewritten to
                                                // label, which is still "720p HD".
                                                videoQualities[found].videoBitrate = SpannableStringBuilder(
                                                    buildHighlightedText(label, prefix.length)
                                                )
                                                SpannableStringBuilder(
                                                    buildHighlightedText(text, prefix.length)
                                                )
                                            } else {
                                                SpannableStringBuilder(
                                                    buildHighlightedText(prefix + "HD", prefix.length)
                                                )
                                            }
                                        } else if (quality.toInt() in 1000..1100) {
                                            // Values from 1000 to 1100 get the FHD label,
                                            // highlighted after the "p "; every other value shows
                                            // its bare digits unstyled.
                                            val prefix = "${quality}p "
                                            SpannableStringBuilder(
                                                buildHighlightedText(prefix + "FHD", prefix.length)
                                            )
                                        } else SpannableStringBuilder(quality)


                                    //Adding the list item in the list for display
                                    videoQualities.add(
                                        VideoQuality(
                                            trackName,
                                            rendererIndex,
                                            selectionOverride, rendererType, highlightedText, quality)
                                    )
                                }
                            }
                            AppLogger.debug(
                                "LiveSessionViewModel",
                                "TrackSelection: track item " + groupIndex + ": isTrackSupported: " + isTrackSupported
                            )
                        }
                    }
                }

                //Ordering the list as most recent will be first
                videoQualities.reverse()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            logMessage(
                "e",
                "getTrackSelectingInfo", "called $e${e.message}"
            )
        }
    }

    fun buildStreamUrlBody(sessionId: String, liveSessionUrl: String): JsonObject {
        // Uses the same Gson round trip as buildJoinSessionBody, turning the session id and URL
        // into a JsonObject body.
        val data = HmsStreamUrlData(sessionId, liveSessionUrl)
        return JsonParser.parseString(Gson().toJson(data)).asJsonObject
    }

    fun fetchStreamUrl(sessionID: String, url: String) {
        // Runs in viewModelScope, so the work is cancelled when the view model is cleared, and the
        // result is set on the main thread.
        viewModelScope.launch {
            try {
                val response: Response<HmsStreamUrlResponse> = getDataManager().getHmsStreamUrl(
                    authToken = getDataManager().getAccessToken(),
                    body = buildStreamUrlBody(sessionID, url)
                )
                // Retrofit's body() is null for a non-2xx response, so an HTTP error also posts
                // null.
                streamUrlResult.value = response.body()
            } catch (e: IOException) {
                // A network failure or timeout posts null too.
                streamUrlResult.value = null
            }
        }
    }

    fun getStreamUrlResult(): LiveData<HmsStreamUrlResponse> {
        return streamUrlResult
    }

    fun getNetworkStateHelper(): NetworkStateHelper {
        return networkStateHelper
    }

    fun getLiveStarted(): Boolean  = liveStarted

    fun setLiveStarted(started: Boolean) {
        liveStarted = started
    }

    fun getLiveSessionResult(): LiveData<CreateOVLiveSessionResponseModel> {
        return liveSessionResult
    }

    fun getCreateSessionResult(): LiveData<CreateOVLiveSessionResponseModel> {
        return createSessionResult
    }

    fun getNetworkDisconnected(): Boolean {
        return networkDisconnected
    }

    fun setNetworkDisconnected(disconnected: Boolean) {
        networkDisconnected = disconnected
    }

    /**
     * Starts monitoring the network and flags the loading state if still disconnected after 30 seconds
     * */
    fun initNetworkState() {
        AppLogger.debug("LiveSessionViewModel", "initNetworkState")
        // Each call builds a new monitor and registers it after the helper is initialized.
        networkMonitor = NetworkMonitor()
        networkMonitor?.init(getApplication<Application>().applicationContext)
        networkStateHelper.initialize()
        networkMonitor?.register()
        viewModelScope.launch {
            // After 30,000 ms, sets loadingState true only if the monitor exists and reports not
            // connected, and neither networkDisconnected nor networkMonitorActive is set. If
            // endSession has cleared the monitor in the meantime, the null fails the == false test
            // and nothing is posted.
            delay(30000)
            if (getNetworkMonitor()?.isConnected == false && !getNetworkDisconnected() && !getNetworkMonitorActive()) {
                loadingState.value = true
            }
        }
    }

    fun getExistingSessionResult(): LiveData<GetExistingSessionResponseModel> {
        return existingSessionResult
    }

    override fun onCleared() {
        AppLogger.log(
            "LiveSessionViewModel",
            "OnCleared mainViewModel"
        )
        // Ends the subscriptions, above all the one to HmsManager's event bus, which outlives this view model.
        compositeDisposable.clear()
        // Stops the elapsed-time ticks, which would otherwise run on after the screen is gone.
        sessionTimer.cancel()
        super.onCleared()
    }

    fun getErrorMessage(): LiveData<String> {
        return errorMessage
    }

    fun getLoadingState(): LiveData<Boolean> = loadingState

    fun getNetworkMonitor() : NetworkMonitor? {
        return networkMonitor
    }

    /**
     * Sets whether the hand raise is active.
     */
    private fun setHandRaised(raised: Boolean) {
        handRaised = raised
    }

    /**
     * Returns whether the hand raise is active.
     */
    fun getHandRaised() : Boolean {
        return handRaised
    }

    // Logger Util functions

    fun logAnalyticsEvent(context: Context, eventType: String, bundle: Bundle) {
        // Adds the user id and phone to the caller's own bundle, so the caller sees these keys
        // afterwards.
        bundle.putString("user_id", dataManager.getUserId().toString())
        bundle.putString("phone", dataManager.getUserPhone().toString())

        // Asks Crashlytics to upload any queued crash reports, on every event logged.
        FirebaseCrashlytics.getInstance().sendUnsentReports()

        for (key in bundle.keySet()) {
            // Copies each bundle entry as a Crashlytics custom key in text form; a null value
            // becomes the text "null".
            FirebaseCrashlytics.getInstance().setCustomKey(key, bundle.get(key).toString())
        }
        FirebaseCrashlytics.getInstance().log("liveSessionActivity_$eventType")

        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // The event name is "liveSessionActivity_" followed by eventType, the same text as the
        // Crashlytics breadcrumb above.
        firebaseAnalytics.logEvent("liveSessionActivity_$eventType", bundle)
    }

    fun initLogger() {
        // Uses the application-wide context rather than a caller's context for every logged event.
        logCallback = {eventType, bundle ->    logAnalyticsEvent(ClassplusApplication.context, eventType, bundle) }
    }

    /**
     * Hook for session logs; currently it does nothing with them.
     * */
    fun logMessage(logType: String, tag: String, log: String) {
    }

    fun updateHandRaiseStatus(handraiseStatus : HandRaiseStatus) {
        AppLogger.debug("LiveSessionViewModel",
            "updateHandRaiseStatus: handraiseStatus: ${handraiseStatus.name}")
        // Sends the given status name with platform "android". If the SDK provider returns null,
        // nothing is sent and no listener fires.
        val data = HMSMetaData(
            handraiseStatus = handraiseStatus.name,
            platform = "android",
        )

        HmsSdkProvider.getHmsSdk()?.let {
            val metadata = Gson().toJson(data)
            it.changeMetadata(metadata, HandRaiseMetaDataListener())
        }
    }

    fun sendMuteMessage(muted: Boolean) {
        HmsManager.getInstance().sendMessage(muted, HmsManager.MUTE, "")
    }

    /**
     * Users who are not viewer-only change their own peer metadata. On withdraw, HR_ACC becomes
     * HR_REQ_ACC_WITHDRAW, HR_REQ becomes HR_REQ_WITHDRAW and any other status becomes HR_NONE; on
     * raise, the status becomes HR_REQ. Viewer-only users instead send a hand-raise message with
     * their user id through HmsManager.
     */
    fun handleHandRaise(raise: Boolean) {
        AppLogger.debug(
            "LiveSessionViewModel", "handRaiseRequest: "
        )
        if (!viewerOnly) {
            if (!raise) {
                // The local peer's current metadata JSON decides which withdraw status is sent.
                val metaData: String? = HmsSdkProvider.getHmsSdk()?.localPeer?.metadata
                val hmsStudentMetaData =
                    GsonBuilder().create().fromJson(
                        metaData,
                        HmsStudentMetaData::class.java
                    )
                val data = if (hmsStudentMetaData.handraiseStatus == HandRaiseStatus.HR_ACC.name) {
                    HMSMetaData(
                        handraiseStatus = HandRaiseStatus.HR_REQ_ACC_WITHDRAW.name,
                        platform = "android",)
                } else if (hmsStudentMetaData.handraiseStatus == HandRaiseStatus.HR_REQ.name) {
                    HMSMetaData(
                        handraiseStatus = HandRaiseStatus.HR_REQ_WITHDRAW.name,
                        platform = "android",
                    )
                } else {
                    HMSMetaData(
                        handraiseStatus = HandRaiseStatus.HR_NONE.name,
                        platform = "android",)
                }
                HmsSdkProvider.getHmsSdk()?.let {
                    val changedMetaData = Gson().toJson(data)
                    it.changeMetadata(changedMetaData, MetaDataUpdateListener())
                }
            } else {
                val handRaise: HandRaiseStatus = if (raise)
                    HandRaiseStatus.HR_REQ
                else HandRaiseStatus.HR_REQ_WITHDRAW
                val data = HMSMetaData(
                    handraiseStatus = handRaise.name,
                    platform = "android"
                )
                HmsSdkProvider.getHmsSdk()?.let {
                    val metadata = Gson().toJson(data)
                    it.changeMetadata(metadata, MetaDataRequestListener())
                }
            }
        } else {
            HmsManager.getInstance().sendHandRaise(
                HmsManager.getInstance().getUserId(), raise
            )
        }
    }

    // LoginContract Implementation
    override fun handleError(exception: RetrofitException?, bundle: Bundle?, requestTag: String?) {
        // Forwards to baseView unchanged.
        baseView.handleError(exception, bundle, requestTag)
    }

    /**
     * Forwards to baseView unchanged.
     */
    override fun retryApiCall(bundle: Bundle?, requestTag: String?) {
        baseView.retryApiCall(bundle, requestTag)
    }

    /**
     * Used by handleHandRaise for withdrawals. It only logs, so the result of the metadata change
     * reaches no LiveData.
     */
    class MetaDataUpdateListener : HMSActionResultListener {
        override fun onError(error: HMSException) {
            AppLogger.debug("LiveSessionViewModel",
                "changeMetaData: onError: ")
        }

        override fun onSuccess() {
            AppLogger.debug("LiveSessionViewModel",
                "changeMetaData: onSuccess: ")
        }
    }

    /**
     * Used by handleHandRaise for raise requests. It only logs, just like the withdrawal listener.
     */
    class MetaDataRequestListener : HMSActionResultListener {
        override fun onError(error: HMSException) {
            AppLogger.debug("LiveSessionViewModel",
                "changeMetaData: onError: ")
        }

        override fun onSuccess() {
            AppLogger.debug("LiveSessionViewModel",
                "changeMetaData: onSuccess: ")
        }
    }

    /**
     * Used by updateHandRaiseStatus. It only logs, and its success text differs slightly from the
     * other two listeners.
     */
    class HandRaiseMetaDataListener : HMSActionResultListener {
        override fun onError(error: HMSException) {
            AppLogger.debug("LiveSessionViewModel",
                "changeMetaData: onError: ")
        }

        override fun onSuccess() {
            AppLogger.debug("LiveSessionViewModel",
                "changed MetaData: onSuccess: ")
        }
    }
}
