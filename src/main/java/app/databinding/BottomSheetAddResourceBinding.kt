/*
 * Looks up the header, the two option rows and cancel once, when the binding is built, so callers
 * reach them as fields.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import co.thor.app.R

/** View binding for layout/bottom_sheet_add_resource.xml. */
class BottomSheetAddResourceBinding(val root: View) {
    val llHeader: View = root.findViewById(R.id.ll_header)
    val tvOption1: TextView = root.findViewById(R.id.tv_option_1)
    val tvOption2: TextView = root.findViewById(R.id.tv_option_2)
    val tvCancel: TextView = root.findViewById(R.id.tv_cancel)

    companion object {
        // Inflated with no parent, so the layout_* attributes on the XML root are not applied to
        // the root view.
        fun inflate(inflater: LayoutInflater) = BottomSheetAddResourceBinding(inflater.inflate(R.layout.bottom_sheet_add_resource, null))
    }
}
