package co.classplus.app.ui.tutor.batchdetails.resources.playvideo

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.utils.dataManager
import app.utils.request
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

/** Plays the video file at PARAM_VIDEO_ID (its URL) under the title of video PARAM_VIDEO_RESOURCE_ID. */
class PlayVideoActivity : AppCompatActivity() {

    private lateinit var player: SimpleExoPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = TextView(this)
        player = SimpleExoPlayer.Builder(this).build()
        val playerView = PlayerView(this).also { it.player = player }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(playerView)
        })
        showVideoTitle(this, intent.getIntExtra("PARAM_VIDEO_RESOURCE_ID", 0), title)
        player.setMediaItem(MediaItem.fromUri(intent.getStringExtra("PARAM_VIDEO_ID") ?: ""))
        player.prepare()
        player.playWhenReady = true
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}

/** Shows the server's title of the video with this id in view, and as the screen's title. */
fun showVideoTitle(activity: AppCompatActivity, id: Int, view: TextView) =
    activity.request(dataManager().getVideo(id)) {
        view.text = it.getAsJsonObject("data").get("title").asString
        activity.title = view.text
    }
