/*
 * Runs the live-session screen. onCreate passes the intent extras into LiveSessionViewModel, wires
 * the chat list, timer text, participant count and error text to it, and subscribes to
 * HmsManager's event bus. A tutor then starts or creates the session, and a student joins it. Any
 * matching result LiveData calls onSessionStarted, which runs the start sequence once, guarded by
 * the view model's live-started flag. The screen closes on the end-class result or when a bus
 * event finds the session ended, and onDestroy drops the bus subscription and the timer callback.
 */
package app.meltedor.session

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.Observable
import androidx.lifecycle.ViewModelProvider
import app.meltedor.session.room.HmsManager
import app.meltedor.session.viewmodel.LiveSessionViewModel
import app.utils.AppConstants
import co.classplus.app.ClassplusApplication
import co.thor.app.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/** The live session: a tutor starts (or creates) it, a student joins it. */
class LiveSessionActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any observer or listener can read it.
     */
    lateinit var viewModel: LiveSessionViewModel
    private lateinit var chat: ArrayAdapter<String>
    /**
     * Holds the bus subscription. It is cleared in onDestroy so the singleton bus stops calling
     * into a finished activity.
     */
    private val roomEvents = CompositeDisposable()
    /**
     * Each tap flips its flag and passes the new state to the view model, so the first tap raises
     * the hand or mutes.
     */
    private var handRaised = false
    private var muted = false

    /**
     * runOnUiThread puts the text update on the main thread, whichever thread fires the callback.
     * It reads the field's current value and ignores propertyId.
     */
    private val timeCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) = runOnUiThread {
            findViewById<TextView>(R.id.tv_live_time).text = viewModel.getMessageSubject().get()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_session)
        // The cast throws ClassCastException if the application is of another type.
        viewModel = ViewModelProvider(this, (application as ClassplusApplication).appComponent.viewModelFactory())
            .get(LiveSessionViewModel::class.java)
        // Extras missing from the intent give 0 for session type and isAgora, -1 for viewer-only
        // and entity id, and empty strings for the names and title.
        val sessionType = intent.getIntExtra(EXTRA_SESSION_TYPE, 0)
        val isAgora = intent.getIntExtra(EXTRA_IS_AGORA, 0)
        // Decided once from the stored user type. It fixes which start path runs and which end
        // flag is sent.
        val tutor = viewModel.getDataManager().getUserType() == AppConstants.UserType.TUTOR.value
        viewModel.setSessionType(sessionType)
        viewModel.setSessionId(sessionType.toString())
        viewModel.setUserName(intent.getStringExtra(EXTRA_USER_NAME).orEmpty())
        viewModel.setBatchName(intent.getStringExtra(EXTRA_BATCH_NAME).orEmpty())
        viewModel.setViewerOnly(intent.getIntExtra(EXTRA_VIEWER_ONLY, -1))
        viewModel.initLogger()
        val message = findViewById<TextView>(R.id.tv_live_message)
        val participants = findViewById<TextView>(R.id.tv_live_participants)
        chat = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        findViewById<ListView>(R.id.lv_live_chat).adapter = chat
        // Registered before the session starts so the first timer tick is shown, and removed in
        // onDestroy.
        viewModel.getMessageSubject().addOnPropertyChangedCallback(timeCallback)
        viewModel.getParticipantCount().observe(this) { participants.text = getString(R.string.live_participants, it) }
        viewModel.getErrorMessage().observe(this) { message.text = it }
        viewModel.getErrorResponse().observe(this) { message.text = it.message }
        // Any end-class result closes the screen; the value itself is not read.
        viewModel.getEndClassResult().observe(this) { finish() }
        // the chat again after each room event, once the view model has handled it
        roomEvents.add(HmsManager.getInstance().getEventBus().toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { message.post { showChat(); if (viewModel.getSessionEnded()) finish() } })
        findViewById<TextView>(R.id.btn_raise_hand).setOnClickListener {
            // Taps are ignored until onSessionStarted sets live-started, so the flag cannot flip
            // before the session starts.
            if (!viewModel.getLiveStarted()) return@setOnClickListener
            handRaised = !handRaised
            viewModel.handleHandRaise(handRaised)
        }
        findViewById<TextView>(R.id.btn_mute).setOnClickListener {
            muted = !muted
            viewModel.sendMuteMessage(muted)
        }
        findViewById<TextView>(R.id.btn_end).setOnClickListener {
            // Passes 1 for a tutor and 0 otherwise. The server call comes before endSession, and
            // the screen closes once getEndClassResult posts.
            viewModel.endLiveClass(sessionType, if (tutor) 1 else 0, isAgora)
            viewModel.endSession()
        }
        if (tutor) {
            // All three results lead to onSessionStarted, whichever path startOrCreateSession
            // takes. Its live-started check turns a second result into a no-op.
            viewModel.getLiveSessionResult().observe(this) { onSessionStarted() }
            viewModel.getExistingSessionResult().observe(this) { onSessionStarted() }
            viewModel.getCreateSessionResult().observe(this) { onSessionStarted() }
            // A missing is_existing extra counts as false, that is, a new session.
            viewModel.startOrCreateSession(sessionType, intent.getBooleanExtra(EXTRA_IS_EXISTING, false),
                intent.getStringExtra(EXTRA_SESSION_ID), intent.getIntExtra(EXTRA_ENTITY_ID, -1),
                intent.getIntExtra(EXTRA_ENTITY_TYPE, 0), intent.getStringExtra(EXTRA_TITLE).orEmpty(), isAgora)
        } else {
            viewModel.getJoinSessionResult().observe(this) { onSessionStarted() }
            viewModel.joinSession()
        }
    }

    private fun onSessionStarted() {
        // Because the view model outlives a rotation, a recreated activity gets the last result
        // again from its observers. This check stops the timer and the start mark from running
        // twice. The flag is set only after the timer starts.
        if (viewModel.getLiveStarted()) return
        // Clears any error text shown before the start.
        findViewById<TextView>(R.id.tv_live_message).text = ""
        viewModel.setUserSession()
        viewModel.markSessionStart()
        viewModel.startTimer()
        viewModel.setLiveStarted(true)
        viewModel.initNetworkState()
    }

    private fun showChat() {
        chat.clear()
        // Each entry is "name: text"; for example, a message "hi" from user "Tutor" shows as
        // "Tutor: hi".
        chat.addAll(viewModel.getChatMessages().map { "${it.userName}: ${it.message}" })
    }

    override fun onDestroy() {
        // clear rather than dispose, so the container can still take subscriptions. Either way,
        // the bus stops delivering to this activity.
        roomEvents.clear()
        viewModel.getMessageSubject().removeOnPropertyChangedCallback(timeCallback)
        super.onDestroy()
    }

    companion object {
        /** The session's id on the server (the view model's session type); names its room. */
        const val EXTRA_SESSION_TYPE = "session_type"
        /** "1" to carry on the entity's existing session. */
        const val EXTRA_SESSION_ID = "session_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_ENTITY_ID = "entity_id"
        const val EXTRA_ENTITY_TYPE = "entity_type"
        const val EXTRA_IS_EXISTING = "is_existing"
        const val EXTRA_IS_AGORA = "is_agora"
        const val EXTRA_USER_NAME = "user_name"
        const val EXTRA_BATCH_NAME = "batch_name"
        /** 0 for a viewer-only user. */
        const val EXTRA_VIEWER_ONLY = "viewer_only"

        /**
         * Puts every extra that onCreate reads. A null sessionId is read back as null.
         */
        fun createIntent(context: Context, sessionType: Int, sessionId: String?, title: String, entityId: Int,
                         entityType: Int, isExisting: Boolean, isAgora: Int, userName: String, batchName: String,
                         viewerOnly: Int): Intent = Intent(context, LiveSessionActivity::class.java)
            .putExtra(EXTRA_SESSION_TYPE, sessionType).putExtra(EXTRA_SESSION_ID, sessionId).putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_ENTITY_ID, entityId).putExtra(EXTRA_ENTITY_TYPE, entityType)
            .putExtra(EXTRA_IS_EXISTING, isExisting).putExtra(EXTRA_IS_AGORA, isAgora)
            .putExtra(EXTRA_USER_NAME, userName).putExtra(EXTRA_BATCH_NAME, batchName)
            .putExtra(EXTRA_VIEWER_ONLY, viewerOnly)
    }
}
