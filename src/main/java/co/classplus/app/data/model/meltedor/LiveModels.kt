package co.classplus.app.data.model.meltedor

import android.text.SpannableStringBuilder
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

/** A failed live session call: the server's message; code 1 for starting, 0 for joining. */
data class ErrorResponses(val message: String, val code: Int)

/** chatEnabled is false on the "chat disabled" entry. */
class Messages(val userName: String, val message: String, val time: String, val type: Int, val userId: String,
               val chatEnabled: Boolean)

class RoomParticipants(val peerId: String, val name: String)

class SubmitPollData

/** One entry of the video quality list: the track, its label (videoBitrate) and its height (bitrate). */
class VideoQuality(val trackLabel: String, val rendererIndex: Int, val selectionOverride: DefaultTrackSelector.SelectionOverride,
                   val type: Int, var videoBitrate: SpannableStringBuilder, val bitrate: String)
