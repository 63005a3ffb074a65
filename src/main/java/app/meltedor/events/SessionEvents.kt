package app.meltedor.events

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** What happens in the live room, as HmsManager's event bus carries it to the view model. */
abstract class SessionEvent

/** The room's participant count changed. */
class MessageEvent(val count: Int) : SessionEvent()

/** A chat message arrived, or the session timer ticked (message is then the elapsed time). */
class ChatMessageEvent(val message: String) : SessionEvent()

/** A room log entry. */
class StatusEvent(val logType: String, val tag: String, val log: String) : SessionEvent()

object MuteOnEvent : SessionEvent()
object MuteOffEvent : SessionEvent()

/** A hand raise was accepted (the student is on video), or the accepted hand raise was withdrawn. */
object VideoOnEvent : SessionEvent()
object VideoOffEvent : SessionEvent()

object ChatEnabledEvent : SessionEvent()
object ChatDisabledEvent : SessionEvent()
object ScreenShareOnEvent : SessionEvent()
object ScreenShareOffEvent : SessionEvent()
object SessionEndedEvent : SessionEvent()

/** Any thread may send; each observer gets the events sent while it is subscribed. */
class SessionEventBus {
    private val subject = PublishSubject.create<SessionEvent>().toSerialized()

    fun send(event: SessionEvent) = subject.onNext(event)

    fun toObservable(): Observable<SessionEvent> = subject
}
