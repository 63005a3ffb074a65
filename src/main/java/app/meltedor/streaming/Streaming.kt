package app.meltedor.streaming

/** Records the session's stream; released when the session ends. */
interface StreamRecorder {
    fun release()
}

/** Handles the room's events for a stream; released when the session ends. */
interface RoomEventHandler {
    fun release()
}
