/*
 * A two-field form whose save sends the trimmed title and link to addVideo. On success it parses
 * shareData from the answer's data object and returns it as a Parcelable extra with RESULT_OK.
 */
package co.classplus.app.ui.tutor.batchdetails.resources.addresource

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.utils.dataManager
import app.utils.request
import co.classplus.app.data.model.base.BatchBaseModel
import co.classplus.app.ui.common.appSharability.data.AppSharingData
import co.thor.app.R
import com.google.gson.Gson

/** Adds a video to folder PARENT_FOLDER_ID; returns the server's share data as SHAREABILITY_DIALOG_DATA. */
class AddResourceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form)
        setTitle(R.string.new_video)
        val title = findViewById<EditText>(R.id.et_one)
        title.setHint(R.string.video_title)
        val link = findViewById<EditText>(R.id.et_two)
        findViewById<View>(R.id.btn_save).setOnClickListener {
            val batch = intent.getParcelableExtra<BatchBaseModel>("param_batch_details")
            // Free resources always send batch id 0; otherwise the batch's id is sent, or 0 when
            // no batch extra came.
            val batchId = if (intent.getBooleanExtra("PARAM_FREE_RESOURCE", false)) 0 else batch?.batchId ?: 0
            request(dataManager().addVideo(title.text.toString().trim(), link.text.toString().trim(),
                intent.getIntExtra("PARENT_FOLDER_ID", 0), batchId)) {
                // Expects the answer to have a data object; when shareData is absent, Gson returns
                // null and the extra carries null.
                val share = Gson().fromJson(it.getAsJsonObject("data").get("shareData"), AppSharingData::class.java)
                setResult(RESULT_OK, Intent().putExtra("SHAREABILITY_DIALOG_DATA", share))
                finish()
            }
        }
    }
}
