/*
 * Holds one resources screen's state and runs its server calls through call. call posts loading,
 * then success or a ResourceError, to the LiveData the screen observes. A batch screen starts with
 * loadBatchDetails, which swaps the batch id for the top folder before paging, while a
 * free-resources screen pages straight away. offset and morePages persist across loadResources
 * calls, so resetItems must run before a fresh first page. Sort, folder, search and selected tags
 * are read at each page request, and every subscription goes into one CompositeDisposable cleared
 * with the ViewModel.
 */
package app.ui.batch.resources

import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.client.core.data.DataManager
import app.client.core.ui.base.BaseView
import app.client.core.ui.base.Resource
import app.client.core.utils.rx.SchedulerProvider
import app.ui.base.BaseFragment
import app.ui.base.ResourceError
import app.utils.AppConstants
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.base.BatchBaseModel
import co.classplus.app.data.model.base.NameId
import co.classplus.app.data.model.batch.list.BatchCoownerSettings
import co.classplus.app.data.model.resources.FreeResourceV2ApiModel
import co.classplus.app.data.model.resources.HelpVideo
import co.classplus.app.data.model.resources.ResourceRenameModel
import co.classplus.app.data.network.retrofit.RetrofitException
import com.google.gson.Gson
import com.google.gson.JsonObject
import core.model.Item
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/** The resources screen's state and calls: the current folder, paging, sort, search, tags, and a tutor's changes. */
class ResourcesViewModel @Inject constructor(
    private val dataManager: DataManager, private val compositeDisposable: CompositeDisposable,
    private val schedulerProvider: SchedulerProvider, private val view: BaseView
) : ViewModel() {

    /**
     * The screen pushes each change of search text here, and init debounces it.
     */
    val searchSubject: PublishSubject<String> = PublishSubject.create()
    /**
     * Set when debounced search text changes, signalling the screen to reload.
     */
    val refreshTrigger = MutableLiveData<Unit>()
    /**
     * Receives loading and errors from the batch-details call and from each page, and success for
     * each page.
     */
    val freeResourcesData = MutableLiveData<Resource<FreeResourceV2ApiModel>>()
    val renameData = MutableLiveData<Resource<ResourceRenameModel>>()
    /**
     * Carries the tags response that retry loads.
     */
    val folderListData = MutableLiveData<Resource<JsonObject>>()
    /**
     * Shared by all three delete calls, which post true on success.
     */
    val deleteData = MutableLiveData<Resource<Boolean>>()
    val toggleActiveData = MutableLiveData<Resource<Boolean>>()
    val deactivateData = MutableLiveData<Resource<Boolean>>()
    /**
     * Posted only when a page's help video URL differs from the previous page's.
     */
    val helpVideoData = MutableLiveData<HelpVideo?>()

    private var batchDetails: BatchBaseModel? = null
    private var coOwnerSettings: BatchCoownerSettings? = null
    private var freeResource = false
    /**
     * Holds the batch id until batch details arrive, then the current folder id, with 0 for the
     * top folder.
     */
    private var resourceId = 0
    private var sortOrder = AppConstants.SortType.CREATED_AT.value
    private var searchText: String? = null
    private var selectedTags = ArrayList<NameId>()
    private var filterActive = false
    private var addDialogVisible = false
    /**
     * The offset of the next page to request, raised by PAGE_SIZE after each successful page.
     */
    private var offset = 0
    private var morePages = true
    /**
     * True while a page request runs. It is cleared on that page's success or on any call's error.
     */
    private var pageLoading = false
    private var currentVideoId = 0
    /**
     * The last page's data, which supplies the help video, share data, org details and edit flag.
     */
    private var pageInfo: FreeResourceV2ApiModel.Data? = null

    init {
        // Text passes only after 500 ms without new input, and distinctUntilChanged then drops a
        // repeat. Typing "ab", pausing, then deleting and retyping "b" emits "ab" again, which is
        // dropped, so no reload happens.
        compositeDisposable.add(searchSubject.debounce(SEARCH_PAUSE_MS, TimeUnit.MILLISECONDS).distinctUntilChanged()
            .observeOn(schedulerProvider.ui()).subscribe {
                searchText = it
                refreshTrigger.value = Unit
            })
    }

    /**
     * clear disposes every subscription, so no result is posted after the ViewModel is gone.
     */
    override fun onCleared() = compositeDisposable.clear()

    /**
     * Posts loading, runs source on the io scheduler and delivers on the ui scheduler. onData must
     * post success itself. Any error clears pageLoading and is wrapped, with apiError set only
     * when isApiError holds.
     */
    private fun <T : Any, R> call(source: Observable<T>, target: MutableLiveData<Resource<R>>, onData: (T) -> Unit) {
        target.value = Resource.loading()
        compositeDisposable.add(source.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe(onData) {
            pageLoading = false
            val error = RetrofitException.from(it)
            target.value = Resource.error(ResourceError(error.takeIf { e -> e.isApiError }, error))
        })
    }

    /** A batch screen's id is the batch's until its details come; then it shows the batch's top folder (0). */
    fun loadBatchDetails() {
        // A parent view loads nothing here.
        if (isParentView()) return
        // Free resources have no batch to fetch, so the current folder loads directly.
        if (freeResource) return loadResources()
        call(dataManager.getBatchDetails(resourceId), freeResourcesData) {
            // Both models are parsed out of the response's data object before resourceId is
            // switched to the top folder.
            val data = it.getAsJsonObject("data")
            batchDetails = Gson().fromJson(data.get("batch"), BatchBaseModel::class.java)
            coOwnerSettings = Gson().fromJson(data.get("coOwnerSettings"), BatchCoownerSettings::class.java)
            resourceId = 0
            loadResources()
        }
    }

    fun loadTutorResources() = loadResources()

    fun loadStudentResources() = loadResources()

    private fun loadResources() {
        // Set before the request, so isPageLoading reports it at once.
        pageLoading = true
        // Joins the ids of selected tags with commas, so ids 4 and 9 give "4,9". None selected
        // gives null.
        val tags = selectedTags.filter { it.isSelected }.joinToString(",") { it.id.toString() }.ifEmpty { null }
        // Free resources have no batchDetails, so batch id 0 is sent.
        call(dataManager.getResources(batchDetails?.batchId ?: 0, resourceId, offset, PAGE_SIZE, sortOrder, searchText, tags),
            freeResourcesData) {
            val data = it.data
            pageLoading = false
            offset += PAGE_SIZE
            // With 45 items in total, offset 20 and 40 leave more pages, and offset 60 ends
            // paging.
            morePages = data != null && offset < data.foldersCount + data.videoCount
            // On the first page pageInfo is null, so a page whose help video has a URL is posted.
            val helpVideoChanged = pageInfo?.helpVideo?.url != data?.helpVideo?.url
            pageInfo = data
            if (helpVideoChanged) helpVideoData.value = data?.helpVideo
            freeResourcesData.value = Resource.success(it)
        }
    }

    fun resetItems() {
        // Only paging restarts. The folder, sort, search and tags stay as they are.
        offset = 0
        morePages = true
    }

    /** Loads the folders and tags; the tags keep their selection. */
    fun retry() = call(dataManager.getResourceTags(batchDetails?.batchId ?: 0), folderListData) {
        val tags = Gson().fromJson(it.getAsJsonObject("data").get("tags"), Array<NameId>::class.java)
        // A tag stays selected only if a selected tag with the same id existed before. Ids missing
        // from the new list drop out.
        tags.forEach { tag -> tag.isSelected = selectedTags.any { s -> s.id == tag.id && s.isSelected } }
        selectedTags = ArrayList(tags.asList())
        folderListData.value = Resource.success(it)
    }

    /**
     * Videos use the free-video rename call.
     */
    fun renameVideo(id: Int, name: String, position: Int) = rename(dataManager.renameFreeVideo(id, name), name, position)

    /** A batch's folders and videos share one id sequence: the batch call renames either. */
    fun renameFolder(id: Int, name: String, position: Int) = rename(dataManager.renameBatchResource(id, name), name, position)

    private fun rename(source: Observable<JsonObject>, name: String, position: Int) = call(source, renameData) {
        // Carries the name and position back with the server's optional message.
        renameData.value = Resource.success(ResourceRenameModel(name, position, it.getAsJsonObject("data")?.get("message")?.asString))
    }

    fun setResourceActive(id: Int, active: Boolean) = call(dataManager.setVideoActive(id, active), toggleActiveData) {
        // Posts the requested state, not a value read from the response.
        toggleActiveData.value = Resource.success(active)
    }

    fun deleteVideo(id: Int) = delete(dataManager.deleteVideo(id))
    fun deleteFreeFolder(id: Int, deleteContents: Boolean) = delete(dataManager.deleteFreeFolder(id, deleteContents))
    fun deleteBatchFolder(id: Int) = delete(dataManager.deleteBatchFolder(id))
    private fun delete(source: Observable<JsonObject>) = call(source, deleteData) { deleteData.value = Resource.success(true) }

    fun markVideoShared(id: Int) {
        currentVideoId = id
        // Fire-and-forget: the result and any error are ignored, and nothing is posted.
        compositeDisposable.add(dataManager.markVideoShared(id).subscribeOn(schedulerProvider.io()).subscribe({}, {}))
    }

    fun buildShareUrl(shareId: String?, title: String?, key: String?) =
        "${getShareData()?.baseUrl}/$shareId?v=${Uri.encode(key)}&t=${Uri.encode(title)}"

    fun checkPermissions(vararg permissions: String): Array<Item?> = permissions.map<String, Item?> {
        // Checked against the application context and stored as GRANTED or "denied", the values
        // isAllowed compares.
        val granted = ContextCompat.checkSelfPermission(ClassplusApplication.context, it) == PackageManager.PERMISSION_GRANTED
        Item(it, if (granted) BaseFragment.GRANTED else "denied")
    }.toTypedArray()

    /** Seconds as m:ss or h:mm:ss; anything else as it is. */
    fun formatDuration(duration: String): String {
        val seconds = duration.toLongOrNull() ?: return duration
        val minutes = "%d:%02d".format(seconds / 60 % 60, seconds % 60)
        // For example, "125" gives "2:05", "3725" gives "1:02:05", and "abc" is returned
        // unchanged.
        return if (seconds >= 3600) "${seconds / 3600}:" + minutes.padStart(5, '0') else minutes
    }

    fun getBatchDetails() = batchDetails
    fun setBatchDetails(details: BatchBaseModel?) { batchDetails = details }
    fun getCoOwnerSettings() = coOwnerSettings
    fun setCoOwnerSettings(settings: BatchCoownerSettings?) { coOwnerSettings = settings }
    fun isFreeResource() = freeResource
    fun setFreeResource(free: Boolean) { freeResource = free }
    fun setResourceId(id: Int) { resourceId = id }
    fun getParentFolderId() = resourceId
    fun setSortOrder(order: String) { sortOrder = order }
    fun getSearchText() = searchText
    fun getSelectedTags() = selectedTags
    fun setSelectedTags(tags: ArrayList<NameId>) { selectedTags = tags }
    fun isFilterActive() = filterActive
    fun setFilterActive(active: Boolean) { filterActive = active }
    fun isAddDialogVisible() = addDialogVisible
    fun setAddDialogVisible(visible: Boolean) { addDialogVisible = visible }
    fun isPageLoading() = pageLoading
    fun hasMorePages() = morePages
    fun getCurrentVideoId() = currentVideoId
    fun getHelpVideo() = pageInfo?.helpVideo
    fun getShareData() = pageInfo?.shareData
    fun getOrgDetails() = pageInfo?.orgDetails
    /**
     * Allowed only when the last page's flag is YES (1), and false before any page loads.
     */
    fun isEditAllowed() = pageInfo?.isEditAllowed == AppConstants.YesNo.YES.value

    fun isTutorView() = view.isTutorUser()
    fun isStudentView() = view.isStudentUser()
    fun isParentView() = view.isParentUser()
    fun isGuestUser() = view.isGuestUser()
    fun getUser() = NameId(dataManager.getUserId(), dataManager.getUserName())
    /**
     * Unlike getUser, this uses the type user id, with the same user name.
     */
    fun getStudent() = NameId(dataManager.getTypeUserId(), dataManager.getUserName())

    /**
     * Only a tutor whose type user id equals ownerId is the owner.
     */
    fun isOwner(ownerId: Int) = isTutorView() && dataManager.getTypeUserId() == ownerId

    companion object {
        /**
         * Serves both as the page limit and as the offset step.
         */
        const val PAGE_SIZE = 20
        const val SEARCH_PAUSE_MS = 500L
    }
}
