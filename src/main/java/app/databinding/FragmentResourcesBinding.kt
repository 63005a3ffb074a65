/*
 * Binds the resources screen by finding each view by id once, when the binding is built. The four
 * nested groups each search the same whole root rather than a sub-view. Each id must therefore be
 * present, or the non-null field throws at construction. An id repeated in the layout yields the
 * first match found. inflate builds the view without attaching it, and adds it to the parent only
 * when asked.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.thor.app.R

/** View binding for layout/fragment_resources.xml. */
class FragmentResourcesBinding(val root: View) {
    val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.swipe_refresh)
    val nestedScroll: NestedScrollView = root.findViewById(R.id.nested_scroll)
    val rvResources: RecyclerView = root.findViewById(R.id.rv_resources)
    val llNoResources: View = root.findViewById(R.id.ll_no_resources)
    val tvEmptyMsg: TextView = root.findViewById(R.id.tv_empty_msg)
    val tvEmptySubMsg: TextView = root.findViewById(R.id.tv_empty_sub_msg)
    /**
     * The groups are built after the top-level fields, in declaration order, and each one takes
     * the whole root.
     */
    val layoutSection = LayoutSection(root)
    val llCommonSearchView = CommonSearchView(root)
    val layoutHeader = LayoutHeader(root)
    val llHelpVideos = HelpVideos(root)

    /**
     * Searches the whole root, not a section view, so these ids must not also appear elsewhere in
     * the layout.
     */
    class LayoutSection(root: View) {
        val banner: View = root.findViewById(R.id.banner)
        val tvTotal: TextView = root.findViewById(R.id.tv_total)
        val tvSortLabel: TextView = root.findViewById(R.id.tv_sort_label)
        val tvSort: TextView = root.findViewById(R.id.tv_sort)
        val llFilter: View = root.findViewById(R.id.ll_filter)
        val ivFilterDot: ImageView = root.findViewById(R.id.iv_filter_dot)
    }

    class CommonSearchView(root: View) {
        val layoutSearchContainer: View = root.findViewById(R.id.layout_search_container)
        val searchView: SearchView = root.findViewById(R.id.search_view)
        val tvSearch: TextView = root.findViewById(R.id.tv_search)
        val searchIcon: View = root.findViewById(R.id.search_icon)
    }

    class LayoutHeader(root: View) {
        val llItemAnnouncementsHeader: View = root.findViewById(R.id.ll_item_announcements_header)
        val tvHeaderText: TextView = root.findViewById(R.id.tv_header_text)
        val btnAdd: View = root.findViewById(R.id.btn_add)
    }

    class HelpVideos(root: View) {
        val llHelpVideoContainer: View = root.findViewById(R.id.ll_help_video_container)
        val tvHelpVideo: TextView = root.findViewById(R.id.tv_help_video)
    }

    /**
     * Inflating against the parent with attach set to false lets the parent's layout params apply
     * to the root. The view is then added by hand only when attachToParent is true. With a null
     * parent, attachToParent has no effect.
     */
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentResourcesBinding(inflater.inflate(R.layout.fragment_resources, parent, false).also {
                if (attachToParent) parent?.addView(it)
            })
    }
}
