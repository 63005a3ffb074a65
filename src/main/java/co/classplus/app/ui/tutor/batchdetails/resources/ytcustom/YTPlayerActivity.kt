/*
 * Plays a YouTube video by key in a WebView with JavaScript enabled, placed under showPlayer's
 * title. It builds the embed URL from PARAM_VIDEO_KEY and either loads that page directly or wraps
 * it in a full-size iframe inside inline HTML. createIntent packs the extras that this screen and
 * showPlayer read, along with speed control, source and share data.
 */
package co.classplus.app.ui.tutor.batchdetails.resources.ytcustom

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import co.classplus.app.ui.common.appSharability.data.AppSharingData
import co.classplus.app.ui.tutor.batchdetails.resources.playvideo.showPlayer

/** Plays YouTube video PARAM_VIDEO_KEY in a web view (its embed page, or an iframe when PARAM_IS_HTML). */
class YTPlayerActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        // The embed page's player runs on JavaScript, so it must be enabled before loading.
        web.settings.javaScriptEnabled = true
        showPlayer(web)
        // A null key is appended as the text null.
        val embed = "https://www.youtube.com/embed/" + intent.getStringExtra("PARAM_VIDEO_KEY")
        if (intent.getBooleanExtra("PARAM_IS_HTML", false)) {
            web.loadData("<iframe width=\"100%\" height=\"100%\" src=\"$embed\" allowfullscreen></iframe>", "text/html", "utf-8")
        } else {
            web.loadUrl(embed)
        }
    }

    companion object {
        fun createIntent(context: Context, isHtml: Boolean, speedControl: Boolean, key: String?, sourceId: String?,
                         source: String?, resourceId: Int, shareData: AppSharingData?): Intent =
            Intent(context, YTPlayerActivity::class.java).putExtra("PARAM_IS_HTML", isHtml)
                .putExtra("PARAM_SPEED_CONTROL", speedControl).putExtra("PARAM_VIDEO_KEY", key)
                .putExtra("PARAM_SOURCE_ID", sourceId).putExtra("PARAM_SOURCE", source)
                .putExtra("PARAM_VIDEO_RESOURCE_ID", resourceId).putExtra("PARAM_SHAREABILITY_DATA", shareData)
    }
}
