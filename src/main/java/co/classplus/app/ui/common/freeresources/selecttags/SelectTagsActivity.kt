/*
 * Builds its screen in code: one check box per tag, then a button. Each box writes straight into
 * its NameId, so the list returned on Done already holds every change, added to the incoming
 * intent.
 */
package co.classplus.app.ui.common.freeresources.selecttags

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import co.classplus.app.data.model.base.NameId
import co.thor.app.R

/** Ticks tags from param_selectable_list; Done returns them, with their new state, as PARAM_ITEMS. */
class SelectTagsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.select_tags)
        // A missing extra gives an empty list, so the screen shows only the button.
        val tags = intent.getParcelableArrayListExtra<NameId>("param_selectable_list") ?: arrayListOf()
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        tags.forEach { tag ->
            layout.addView(CheckBox(this).apply {
                text = tag.name
                isChecked = tag.isSelected
                setOnCheckedChangeListener { _, checked -> tag.isSelected = checked }
            })
        }
        layout.addView(Button(this).apply {
            setText(R.string.done)
            setOnClickListener {
                // Leaving by Back skips this, so the caller gets RESULT_CANCELED and the ticks are
                // dropped.
                setResult(RESULT_OK, intent.putParcelableArrayListExtra("PARAM_ITEMS", tags))
                finish()
            }
        })
        setContentView(layout)
    }
}
