package app.meltedor.events

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** What happens in the live room, carried by HmsManager's event bus. */
abstract class SessionEvent

/** The room's participant count changed. */
class MessageEvent(val count: Int) : SessionEvent()

/** A chat message arrived, or the session timer ticked (message is then the elapsed time). */
class ChatMessageEvent(val message: String) : SessionEvent()

class StatusEvent(val logType: String, val tag: String, val log: String) : SessionEvent()

object MuteOnEvent : SessionEvent()
object MuteOffEvent : SessionEvent()

/** An accepted hand raise (the student is on video), or its withdrawal. */
object VideoOnEvent : SessionEvent()
object VideoOffEvent : SessionEvent()

object ChatEnabledEvent : SessionEvent()
object ChatDisabledEvent : SessionEvent()
object ScreenShareOnEvent : SessionEvent()
object ScreenShareOffEvent : SessionEvent()
object SessionEndedEvent : SessionEvent()

/** Any thread may send. */
class SessionEventBus {
    private val subject = PublishSubject.create<SessionEvent>().toSerialized()

    fun send(event: SessionEvent) = subject.onNext(event)

    fun toObservable(): Observable<SessionEvent> = subject
}
