package app.player

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.trackselection.MappingTrackSelector

object TrackSelectionHelper {
    /** The quality list offers a video renderer's tracks, if it has any. */
    fun isSupportedRenderer(info: MappingTrackSelector.MappedTrackInfo, rendererIndex: Int) =
        info.getTrackGroups(rendererIndex).length > 0 && info.getRendererType(rendererIndex) == C.TRACK_TYPE_VIDEO
}
