/*
 * showPlayer serves two video screens: it puts a title view above any player view as the content.
 * Once getVideo succeeds, it fills that title and the activity's title. PlayVideoActivity gives it
 * an ExoPlayer view and streams the URL passed in PARAM_VIDEO_ID.
 */
package co.classplus.app.ui.tutor.batchdetails.resources.playvideo

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.utils.dataManager
import app.utils.request
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

/** Plays the video file at PARAM_VIDEO_ID (its URL). */
class PlayVideoActivity : AppCompatActivity() {

    private lateinit var player: SimpleExoPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        player = SimpleExoPlayer.Builder(this).build()
        showPlayer(PlayerView(this).also { it.player = player })
        player.setMediaItem(MediaItem.fromUri(intent.getStringExtra("PARAM_VIDEO_ID") ?: ""))
        // prepare starts loading, and playWhenReady starts playback as soon as enough has
        // buffered.
        player.prepare()
        player.playWhenReady = true
    }

    override fun onDestroy() {
        // Releasing in onDestroy frees the decoders and network resources the player holds.
        player.release()
        super.onDestroy()
    }
}

/** Shows the player under the server's title of video PARAM_VIDEO_RESOURCE_ID. */
fun AppCompatActivity.showPlayer(player: View) {
    val title = TextView(this)
    setContentView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(title)
        addView(player)
    })
    request(dataManager().getVideo(intent.getIntExtra("PARAM_VIDEO_RESOURCE_ID", 0))) {
        title.text = it.getAsJsonObject("data").get("title").asString
        this.title = title.text
    }
}
