/*
 * One form handles both creating and renaming a folder. PARAM_TYPE switches the title, the
 * prefilled name and the API call, the second field stays hidden, and a successful call ends the
 * screen with RESULT_OK.
 */
package co.classplus.app.ui.common.freeresources.studymaterial.newfolder

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.utils.dataManager
import app.utils.request
import co.classplus.app.data.model.base.NameId
import co.thor.app.R

/** PARAM_TYPE 2 and 3 create a folder in PARAM_PARENT_FOLDER (3: of batch PARAM_BATCH_RESOURCE); 5 and 6 rename folder PARAM_ID. */
class NewFolderActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form)
        // A type of 5 or more means rename, and a missing type defaults to 2, which creates; for
        // example, 3 creates and 6 renames.
        val edit = intent.getIntExtra("PARAM_TYPE", 2) >= 5
        setTitle(if (edit) R.string.edit_folder else R.string.new_folder)
        val name = findViewById<EditText>(R.id.et_one)
        name.setHint(R.string.folder_name)
        if (edit) name.setText(intent.getStringExtra("PARAM_NAME"))
        findViewById<View>(R.id.et_two).visibility = View.GONE
        findViewById<View>(R.id.btn_save).setOnClickListener {
            val text = name.text.toString().trim()
            val call = if (edit) {
                // Renaming resends the folder's tag ids, or null when no PARAM_TAGS came.
                val tags = intent.getParcelableArrayListExtra<NameId>("PARAM_TAGS")?.map { it.id }
                dataManager().editFolder(intent.getIntExtra("PARAM_ID", 0), text, tags)
            } else {
                dataManager().createFolder(text, intent.getIntExtra("PARAM_PARENT_FOLDER", 0), intent.getStringExtra("PARAM_BATCH_RESOURCE"))
            }
            // On failure, request only shows a toast, so the form stays open for another try.
            request(call) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
