/*
 * Shows the loaded folders, then the loaded videos, in one RecyclerView. Position p is folders[p]
 * when p is below folders.size, else videos[p − folders.size]. The lists are the ArrayLists passed
 * in. addFolders and addVideos grow them as pages arrive, and clearItems empties them. Each bind
 * asks the Listener for role and search state and routes every tap back to it.
 */
package app.ui.batch.resources

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.utils.AppConstants
import co.classplus.app.data.model.freeresources.FolderModel
import co.classplus.app.data.model.resources.ResourceItem
import co.thor.app.R

/** The folders, then the videos, of the loaded pages; managers see the change actions and rename a video by tapping it. */
class ResourcesAdapter(
    private val folders: ArrayList<FolderModel>,
    private val videos: ArrayList<ResourceItem>,
    private val listener: Listener,
    private val showTags: Boolean,
    private val canManage: Boolean
) : RecyclerView.Adapter<ResourcesAdapter.Holder>() {

    /**
     * The screen supplies this Listener. It is queried on every bind, so a change of role or
     * search text shows at the next bind.
     */
    interface Listener {
        fun hasShareData(): Boolean
        fun isTutorView(): Boolean
        fun canEdit(): Boolean
        fun hasEditPermission(): Boolean
        fun getSearchText(): String?
        fun formatDuration(duration: String): String
        fun onVideoPlay(resourceItem: ResourceItem)
        fun onVideoShare(resourceItem: ResourceItem)
        fun onVideoDeleteRequest(resourceItem: ResourceItem)
        fun onVideoItemAction(resourceItem: ResourceItem)
        fun onFolderOpen(folderModel: FolderModel)
        fun onFolderEdit(folderModel: FolderModel)
        fun onFolderDelete(folderModel: FolderModel)
        fun onItemClick(resourceItem: ResourceItem, position: Int)
        fun onResourceDeleted()
    }

    /**
     * Caches the item_resource views once per holder, so binding does no view lookups.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_title)
        val info: TextView = view.findViewById(R.id.tv_info)
        val play: View = view.findViewById(R.id.tv_play)
        val share: View = view.findViewById(R.id.tv_share)
        val active: TextView = view.findViewById(R.id.tv_active)
        val edit: View = view.findViewById(R.id.tv_edit)
        val delete: View = view.findViewById(R.id.tv_delete)
    }

    override fun getItemCount() = folders.size + videos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_resource, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // For example, with canManage false, a tutor view with edit permission manages, and a
        // student view does not.
        val manage = canManage || listener.isTutorView() && (listener.canEdit() || listener.hasEditPermission())
        val folder = folders.getOrNull(position)
        // Visibility is set both ways on every bind because a recycled holder can move between
        // folder and video rows.
        holder.edit.isVisible = folder != null && manage
        holder.play.isVisible = folder == null
        holder.share.isVisible = folder == null && listener.hasShareData()
        holder.active.isVisible = folder == null && manage
        // Anyone may ask to delete a video (a guest is led to login); folders only managers.
        holder.delete.isVisible = manage || folder == null && !listener.isTutorView()
        if (folder != null) {
            holder.title.text = highlight(folder.name)
            holder.info.text = if (showTags) folder.tags?.joinToString { it.name ?: "" } else null
            // Click listeners are likewise replaced on each bind, so no tap reaches the item the
            // holder showed before.
            holder.itemView.setOnClickListener { listener.onFolderOpen(folder) }
            holder.edit.setOnClickListener { listener.onFolderEdit(folder) }
            holder.delete.setOnClickListener { listener.onFolderDelete(folder) }
            // Returning here keeps folder rows out of the video setup below.
            return
        }
        // For example, with 3 folders, position 5 shows videos[2].
        val video = videos[position - folders.size]
        // A video counts as active when isHidden equals NO (0).
        val active = video.isHidden == AppConstants.YesNo.NO.value
        holder.title.text = highlight(video.title)
        // The formatted duration, followed by a separator and the inactive label for hidden
        // videos.
        holder.info.text = listener.formatDuration(video.duration ?: "") +
            if (active) "" else " · " + holder.itemView.context.getString(R.string.inactive)
        holder.active.setText(if (active) R.string.make_inactive else R.string.make_active)
        holder.itemView.setOnClickListener {
            // bindingAdapterPosition is read at tap time, so it is still current if rows above
            // have shifted since binding.
            if (manage) listener.onItemClick(video, holder.bindingAdapterPosition) else listener.onVideoPlay(video)
        }
        holder.play.setOnClickListener { listener.onVideoPlay(video) }
        holder.share.setOnClickListener { listener.onVideoShare(video) }
        holder.active.setOnClickListener { listener.onVideoItemAction(video) }
        holder.delete.setOnClickListener { listener.onVideoDeleteRequest(video) }
    }

    /**
     * Bolds only the first case-insensitive match. For example, "Algebra Basics" with search "bas"
     * bolds characters 8 to 11.
     */
    private fun highlight(text: String?): CharSequence {
        val result = SpannableString(text ?: "")
        val search = listener.getSearchText()
        // A null or empty search leaves the text plain, and no match gives -1 and no span.
        val start = if (search.isNullOrEmpty()) -1 else result.indexOf(search, ignoreCase = true)
        if (start >= 0) result.setSpan(StyleSpan(Typeface.BOLD), start, start + search!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return result
    }

    fun addFolders(items: List<FolderModel>) {
        folders.addAll(items)
        // Appended folders shift every video's position, so the whole list is rebound.
        notifyDataSetChanged()
    }

    fun addVideos(items: List<ResourceItem>) {
        videos.addAll(items)
        notifyDataSetChanged()
    }

    fun clearItems() {
        folders.clear()
        videos.clear()
        notifyDataSetChanged()
    }

    fun updateItemName(name: String, position: Int) {
        // Turns an adapter position into a video index. A folder position gives a negative index,
        // which getOrNull ignores, but notifyItemChanged still runs.
        videos.getOrNull(position - folders.size)?.title = name
        notifyItemChanged(position)
    }
}
