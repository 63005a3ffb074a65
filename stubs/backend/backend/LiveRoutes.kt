// Part of the stand-in for the app's server (see Backend.kt).
package backend

import java.util.concurrent.atomic.AtomicInteger

/** Live sessions in memory; each is scheduled, live or ended. */
class LiveRoutes(private val backend: Backend) {

    class Session(val id: Int, val tutorId: Int, val entityId: Int, val entityType: Int, val title: String) {
        val streamKey = "sk-$id-${id * 7919 % 10000}"
        var status = "scheduled"
        var streaming = false
        val participants = mutableSetOf<Int>()
    }

    private val ids = AtomicInteger(11)
    private val noLogin = fail(401, "Please log in again")
    private val notTutor = fail(403, "Only the session's tutor can do this")
    val sessions = mutableMapOf(11 to Session(11, 1, 5, 1, "Algebra live"))

    init {
        backend.route("POST", "v2/live/existing") { r ->
            tutorSession(r, r.int("liveSessionId")) { s ->
                if (s.status == "live" && r.int("isExistingSession") != 1) fail(409, "Session is already live")
                else ok(details(s))
            }
        }
        backend.route("GET", "v2/live/{id}") { r -> tutorSession(r, r.int("id")) { ok(details(it)) } }
        backend.route("POST", "v2/live/create") { r -> create(r) }
        backend.route("POST", "v2/live/{id}/start") { r -> tutorSession(r, r.int("id")) { start(r, it) } }
        backend.route("POST", "v2/live/{id}/end") { r -> inSession(r, r.int("id")) { user, s -> end(r, user, s) } }
        backend.route("POST", "v2/live/join") { r ->
            inSession(r, r.str("sessionId")?.toIntOrNull()) { user, s -> join(r, user, s) }
        }
        backend.route("POST", "v2/live/stream-url") { r ->
            inSession(r, r.str("sessionId")?.toIntOrNull()) { _, s ->
                val base = r.str("liveSessionUrl")?.trimEnd('/')
                when {
                    !s.streaming -> fail(400, "The stream has not started")
                    base.isNullOrEmpty() -> fail(400, "liveSessionUrl is required")
                    else -> ok(mapOf("url" to "$base/${s.id}/${s.streamKey}/index.m3u8"))
                }
            }
        }
    }

    private fun details(s: Session) = mapOf("title" to s.title, "streamKey" to s.streamKey,
        "isTextAnimationEnabled" to 1, "isLogoAnimationEnabled" to 0, "isLocalLogEnabled" to 1)

    private fun status(status: String, s: Session) = Reply(200, mapOf("status" to status, "data" to details(s)))

    private fun inSession(r: Request, id: Int?, then: (LoginRoutes.User, Session) -> Reply): Reply {
        val user = backend.login.userFor(r.token) ?: return noLogin
        return then(user, sessions[id] ?: return fail(404, "Live session not found"))
    }

    private fun tutorSession(r: Request, id: Int?, then: (Session) -> Reply) =
        inSession(r, id) { user, s -> if (s.tutorId != user.id) notTutor else then(s) }

    /** isExistingSession 1 takes the entity's session that has not ended. */
    private fun create(r: Request): Reply {
        val user = backend.login.userFor(r.token) ?: return noLogin
        if (user.type != 1) return fail(403, "Only tutors can create live sessions")
        val entityId = r.int("entityId") ?: return fail(400, "entityId is required")
        val type = r.int("type") ?: 0
        val title = r.str("title")
        if (title.isNullOrBlank()) return fail(400, "Title is required")
        val running = sessions.values.firstOrNull { it.entityId == entityId && it.entityType == type && it.status != "ended" }
        if (running != null) {
            return if (r.int("isExistingSession") == 1) status("existing", running)
            else fail(409, "A live session already exists for this batch")
        }
        val s = Session(ids.incrementAndGet(), user.id, entityId, type, title)
        sessions[s.id] = s
        return status("created", s)
    }

    /** Without a stream key the session goes live; with it the stream starts (isExisting "1" resumes). */
    private fun start(r: Request, s: Session): Reply {
        if (s.status == "ended") return fail(400, "Session has ended")
        val key = r.str("streamKey")
        if (key == null) {
            s.status = "live"
            return status("live", s)
        }
        return when {
            key != s.streamKey -> fail(400, "Invalid stream key")
            s.status != "live" -> fail(400, "Session is not live")
            s.streaming && r.str("isExisting") != "1" -> fail(409, "Stream is already running")
            else -> status(if (s.streaming) "stream_resumed" else "stream_started", s).also { s.streaming = true }
        }
    }

    /** The tutor (isFromTeacher 1) ends the session; anyone else leaves it. */
    private fun end(r: Request, user: LoginRoutes.User, s: Session): Reply {
        if (r.int("isFromTeacher") != 1) {
            return if (s.participants.remove(user.id)) status("left", s)
            else fail(400, "You are not in this session")
        }
        if (s.tutorId != user.id) return notTutor
        s.status = "ended"
        s.streaming = false
        s.participants.clear()
        return status("ended", s)
    }

    private fun join(r: Request, user: LoginRoutes.User, s: Session): Reply {
        if (r.str("userId") != user.id.toString()) return fail(400, "userId does not match the login")
        if (s.status != "live") return fail(400, "The session has not started yet")
        s.participants += user.id
        return ok(mapOf("sessionId" to s.id, "role" to if (user.id == s.tutorId) "teacher" else "student"))
    }
}
