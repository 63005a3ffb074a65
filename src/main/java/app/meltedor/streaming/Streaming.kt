/*
 * Two interfaces, each with only a release call for its holder.
 */
package app.meltedor.streaming

interface StreamRecorder {
    fun release()
}

interface RoomEventHandler {
    fun release()
}
