/*
 * Shows a paged, searchable and sortable list of resource folders and videos, for either a batch
 * or free resources, and sends each user action to the view model or to another screen.
 * onViewReady copies the newInstance arguments into the view model, then wires the views,
 * registers the LiveData observers and loads data. Full reloads go through refreshList, which
 * clears the adapter and the view model's items before loading again. Results from child screens
 * arrive in onActivityResult and mostly end in refreshList. Add, edit and delete actions are gated
 * by the host's isBatchEnabled and by hasEditPermission.
 */
package app.ui.batch.resources

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.createViewModelLazy
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog

import co.thor.uahjh.R

import co.classplus.app.data.model.base.BatchBaseModel
import co.classplus.app.data.model.base.NameId
import co.classplus.app.data.model.batch.list.BatchCoownerSettings
import co.classplus.app.data.model.common.deeplink.DeeplinkModel
import co.classplus.app.data.model.freeresources.FolderModel
import co.classplus.app.data.model.login_signup_otp.OrganizationDetails
import co.classplus.app.data.model.resources.FreeResourceV2ApiModel
import co.classplus.app.data.model.resources.ResourceItem
import co.classplus.app.data.model.resources.ResourceRenameModel
import co.classplus.app.ui.common.appSharability.data.AnalyticsEventData
import co.classplus.app.ui.common.appSharability.data.AppSharingData
import co.classplus.app.ui.common.freeresources.multilevelFolderDetails.MultilevelFolderDetailsActivity
import co.classplus.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.classplus.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity
import co.classplus.app.ui.tutor.batchdetails.resources.addresource.AddResourceActivity
import co.classplus.app.ui.tutor.batchdetails.resources.playvideo.PlayVideoActivity
import co.classplus.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerActivity

import app.databinding.BottomSheetAddResourceBinding
import app.databinding.FragmentResourcesBinding
import app.ui.base.BaseFragment
import app.ui.base.ResourceError
import app.ui.base.ResourceStatus
import app.login.organization.OrganizationService
import app.ui.common.sharing.dialog.ShareDialog
import app.ui.common.utils.ValidationUtils
import app.ui.common.utils.dialogs.ConfirmDialog
import app.ui.common.utils.dialogs.RenameDialog
import app.ui.common.utils.dialogs.ToggleActiveDialog
import app.utils.AppConstants
import app.utils.ErrorLogger
import app.utils.Navigator
import app.utils.ResourceTypes
import app.data.analytics.ActionLogger
import app.data.analytics.events.EventLogger
import analytics.tracking.screen.ScreenTracker

import java.util.ArrayList
import java.util.HashMap

/**
 * Receives the adapter's row callbacks (play, share, delete, toggle, folder open, edit and delete,
 * rename taps), and answers OrganizationService from the view model's organization details.
 */
class ResourcesFragment : BaseFragment(), ResourcesAdapter.Listener, OrganizationService {

    /**
     * Optional callback into the activity. When the activity doesn't implement it, host stays
     * null, so every isBatchEnabled check compares null to true and most add, edit and delete
     * actions do nothing.
     */
    interface ResourcesHost {
        fun isBatchEnabled(): Boolean

        fun onDataChanged()

        fun updateFilterState(active: Boolean)
    }

    companion object {
        /**
         * Stores the four values under the keys that onViewReady reads back. A null batchDetails
         * later makes loadData fetch batch details before anything else.
         */
        fun newInstance(
            batchDetails: BatchBaseModel?,
            batchCoownerSettings: BatchCoownerSettings?,
            isFreeResource: Boolean,
            id: Int
        ): ResourcesFragment {
            val fragment = ResourcesFragment()
            val args = Bundle()
            args.putParcelable("PARAM_BATCH_DETAILS", batchDetails)
            args.putParcelable("PARAM_CO_OWNER_SETTINGS", batchCoownerSettings)
            args.putBoolean("PARAM_FREE_RESOURCE", isFreeResource)
            args.putInt("PARAM_ID", id)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var binding: FragmentResourcesBinding

    /**
     * Scoped to this fragment's own ViewModelStore through ViewModelStoreProvider, so it lives as
     * long as the fragment rather than the activity. It is public because RenameDialogListener and
     * ToggleActiveListener call it directly.
     */
    val viewModel: ResourcesViewModel by createViewModelLazy(
        ResourcesViewModel::class,
        ViewModelStoreProvider { this },
        { vmFactory }
    )

    /**
     * Lazy, so the sheet and its listeners are built on the first show and reused after that.
     */
    private val addResourceDialog: BottomSheetDialog by lazy { buildAddResourceDialog() }

    /**
     * Lazy, so its constructor arguments are read only when setupRecyclerView first touches it,
     * after onViewReady has stored the arguments. The canManageResources value is fixed at that
     * moment; later updateCoOwnerSettings calls don't change it.
     */
    private val adapter: ResourcesAdapter by lazy {
        ResourcesAdapter(
            arrayListOf(),
            arrayListOf(),
            this,
            viewModel.getBatchDetails() == null,
            canManageResources()
        )
    }

    /**
     * Created in setupSortMenu and anchored to the sort label. The sort text's click listener
     * shows it.
     */
    private var sortMenu: PopupMenu? = null
    private var host: ResourcesHost? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ResourcesHost) {
            host = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentResourcesBinding.inflate(inflater, container, false)
        activityComponent.inject(this)
        return binding.root
    }

    /**
     * Dispatches on the request codes this fragment launches with: 123 from every openFolderScreen
     * branch, 1234 from openTagSelector, and 4400 from the add-video option. Code 123 reloads
     * whatever the result code is, so a cancelled folder screen still reloads the list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == 123 -> {
                refreshList()
            }

            // A missing PARAM_ITEMS list skips the tag update, but the filter flag below is still
            // recomputed from the tags the view model already holds.
            requestCode == 1234 && resultCode == Activity.RESULT_OK && data != null -> {
                val selectedList = data.getParcelableArrayListExtra<NameId>("PARAM_ITEMS")
                if (selectedList != null) {
                    viewModel.setSelectedTags(selectedList)
                    setSelectedTags(selectedList)
                    refreshList()
                }
                // The filter is active when at least one tag is selected. The flag is reset to
                // false, and the first selected tag sets it to true and ends the loop. Example:
                // tags [A unselected, B selected] give true; an empty list gives false.
                viewModel.setFilterActive(false)
                for (nameId in viewModel.getSelectedTags()) {
                    if (nameId.isSelected) {
                        viewModel.setFilterActive(true)
                        break
                    }
                }

                // The dot icon mirrors the flag, and the host receives the same value.
                if (viewModel.isFilterActive()) {
                    binding.layoutSection.ivFilterDot.setBackgroundResource(R.drawable.ic_filter_green_dot_color_stroke)
                } else {
                    binding.layoutSection.ivFilterDot.setBackgroundResource(R.drawable.ic_filter_outline)
                }
                host?.updateFilterState(viewModel.isFilterActive())
            }

            // Only a successful add counts. Batch resources also track the video-added event
            // before the reload.
            requestCode == 4400 -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (!viewModel.isFreeResource()) {
                        logBatchVideoAdded()
                    }
                    refreshList()

                    // When the add screen returns sharing data, it is tagged with the video-added
                    // analytics event, with no parameters, and shown in the share dialog at once.
                    val shareabilityData = data?.getParcelableExtra<AppSharingData?>("SHAREABILITY_DIALOG_DATA")
                    shareabilityData?.let {
                        it.analyticsEvent = AnalyticsEventData(
                            "BATCH_VIDEO_ADDED",
                            null
                        )
                        showShareDialog(it)
                    }
                }
            }
        }
    }

    /**
     * Starts the parameters from the view model's current video id. It adds the student id in
     * student view and picks the screen name by resource kind. Any exception is logged instead of
     * thrown, including the one requireContext raises when the fragment is detached.
     */
    fun logVideoEvent(eventName: String) {
        try {
            val map: HashMap<String, Any> = hashMapOf(
                "video_id" to viewModel.getCurrentVideoId()
            )

            if (viewModel.isStudentView()) {
                map["student_id"] = viewModel.getStudent().id
            }

            if (viewModel.isFreeResource()) {
                map["screen_name"] = "free_study_material_screen"
            } else {
                map["screen_name"] = "batch_videos_screen"
            }

            EventLogger.logEvent(eventName, map, requireContext())

        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }

    /**
     * Picks one fetch by role. Without batch details it loads those first; tutors load tutor
     * resources; parents fetch nothing and only stop the progress and refresh indicators; everyone
     * else loads student resources. setLoading(true) runs in every branch, including the parent
     * one. The scroll listener also calls this method to load further pages.
     */
    override fun loadData() {
        ScreenTracker.track("SCREEN_REPORTS")
        if (viewModel.getBatchDetails() == null) {
            viewModel.loadBatchDetails()
        } else if (isTutorView()) {
            viewModel.loadTutorResources()
        } else if (viewModel.isParentView()) {
            hideProgress()
            binding.swipeRefresh.isRefreshing = false
        } else {
            viewModel.loadStudentResources()
        }

        setLoading(true)
    }

    /**
     * Runs from onViewReady and again on each helpVideoData emission, so the container only shows
     * for tutors when a help video exists. The click handler reads the help video at tap time and
     * does nothing when it is null.
     */
    private fun setupHelpVideos() {
        if (viewModel.getHelpVideo() != null && isTutorView()) {
            ValidationUtils.show(binding.llHelpVideos.llHelpVideoContainer)
            binding.llHelpVideos.tvHelpVideo.text = viewModel.getHelpVideo()?.buttonText
        } else {
            ValidationUtils.hide(binding.llHelpVideos.llHelpVideoContainer)
        }

        binding.llHelpVideos.llHelpVideoContainer.setOnClickListener {
            viewModel.getHelpVideo()?.let { helpVideo ->
                Navigator.showHelpVideo(requireActivity(), helpVideo)
            }
        }
    }

    override fun getOrganizationDetails(): OrganizationDetails? {
        return viewModel.getOrgDetails()
    }

    override fun onRetry() {
        viewModel.retry()
    }

    /**
     * Order matters: the arguments must reach the view model before anything reads isFreeResource,
     * batch details or permissions, including the lazy adapter built in setupRecyclerView. Missing
     * arguments default to no batch details, not free, and id 0.
     */
    override fun onViewReady(view: View) {
        // Read arguments
        viewModel.setBatchDetails(arguments?.getParcelable("PARAM_BATCH_DETAILS"))
        viewModel.setCoOwnerSettings(arguments?.getParcelable("PARAM_CO_OWNER_SETTINGS"))
        viewModel.setFreeResource(arguments?.getBoolean("PARAM_FREE_RESOURCE", false) ?: false)
        viewModel.setResourceId(arguments?.getInt("PARAM_ID", 0) ?: 0)
        binding.layoutSection.tvSortLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondaryText))
        setupSortMenu()
        setupSearch()

        // Gating
        val hasAccess = if (viewModel.isFreeResource()) {
            isTutorView() && viewModel.isEditAllowed()
        } else {
            isTutorView()
        }

        if (hasAccess) {
            ValidationUtils.show(binding.layoutHeader.llItemAnnouncementsHeader)
            ValidationUtils.show(binding.tvEmptySubMsg)
        } else {
            // Parents see the empty state with a message that the content is only available on the
            // child's account, and the banner and search are hidden.
            if (viewModel.isParentView()) {
                ValidationUtils.show(binding.llNoResources)
                ValidationUtils.hide(binding.layoutSection.banner)
                ValidationUtils.hide(binding.llCommonSearchView.layoutSearchContainer)
                binding.tvEmptyMsg.setText(R.string.this_will_only_accessible_by_your_childs_account)
            }

            ValidationUtils.hide(binding.tvEmptySubMsg)
            ValidationUtils.hide(binding.layoutHeader.llItemAnnouncementsHeader)
        }

        if (!viewModel.isFreeResource()) {
            binding.layoutHeader.tvHeaderText.setText(R.string.file_will_be_visible_all_students_in_batch)
        }

        // Infinite scroll: diff is how far the list's bottom sits below the visible bottom of the
        // scroll view. Example: rvResources.bottom 2400, nestedScroll height 800 and scrollY 1600
        // give 0, so the next page loads unless a page is already loading or no pages remain. Only
        // an exact 0 triggers a load.
        binding.nestedScroll.viewTreeObserver.addOnScrollChangedListener {
            val diff = binding.rvResources.bottom - (binding.nestedScroll.height + binding.nestedScroll.scrollY)
            if (diff == 0 && !viewModel.isPageLoading() && viewModel.hasMorePages()) {
                loadData()
            }
        }

        // A pull while a request is in flight is ignored. Otherwise the list is cleared and
        // reloaded from the start through refreshList.
        binding.swipeRefresh.setOnRefreshListener {
            if (!isRequestInFlight()) {
                binding.swipeRefresh.isRefreshing = true
                reload()
            }
        }

        // The default sort matches the menu's recently-added option.
        viewModel.setSortOrder(AppConstants.SortType.CREATED_AT.value)
        binding.layoutSection.tvTotal.setText(R.string.total)

        if (viewModel.isFreeResource()) {
            ValidationUtils.hide(binding.layoutSection.llFilter)
        }

        // These run after the arguments and views are in place. host is told about the change
        // last, once everything is wired.
        setupHelpVideos()
        setupRecyclerView()
        setupClickListeners()
        host?.onDataChanged()
    }

    private fun setupSearch() {
        // Paints the SearchView's inner search plate white.
        binding.llCommonSearchView.searchView.findViewById<View>(com.draw.vj.R.id.search_plate).setBackgroundColor(resources.getColor(R.color.white))

        // Closing shows the hint label again. Returning false keeps the SearchView's own close
        // handling.
        binding.llCommonSearchView.searchView.setOnCloseListener {
            ValidationUtils.show(binding.llCommonSearchView.tvSearch)
            false
        }

        binding.llCommonSearchView.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Each keystroke goes to the view model's searchSubject rather than being filtered
            // here. Submit returns false so the SearchView's default submit handling runs.
            override fun onQueryTextChange(newText: String): Boolean {
                viewModel.searchSubject.onNext(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean = false
        })
        binding.llCommonSearchView.searchView.setOnSearchClickListener {
            ValidationUtils.hide(binding.llCommonSearchView.tvSearch)
        }

        // Losing focus with an empty query collapses the view and brings back the hint label. A
        // non-empty query stays expanded.
        binding.llCommonSearchView.searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                if (binding.llCommonSearchView.searchView.query.toString().isEmpty()) {
                    binding.llCommonSearchView.searchView.onActionViewCollapsed()
                    ValidationUtils.show(binding.llCommonSearchView.tvSearch)
                }
            }
        }
    }

    /**
     * Besides the click handlers, this registers every LiveData observer, each tied to
     * viewLifecycleOwner so it stops when the view is destroyed. The six result observers share
     * one pattern. LOADING shows progress. SUCCESS hides progress and applies the data. ERROR
     * hides progress and shows the message only when the error is a ResourceError with an
     * apiError. Any other status is ignored.
     */
    private fun setupClickListeners() {
        binding.layoutSection.tvSort.setOnClickListener { sortMenu?.show() }
        binding.layoutSection.llFilter.setOnClickListener { viewModel.retry() }
        binding.layoutHeader.btnAdd.setOnClickListener {
            // With no host, or a disabled batch, the add button does nothing.
            if (host?.isBatchEnabled() == true) {
                addResourceDialog.show()
            }
        }
        binding.llCommonSearchView.searchIcon.setOnClickListener {
            // Expands a collapsed search view and hides the hint label. An already expanded view
            // is left alone.
            if (binding.llCommonSearchView.searchView.isIconified) {
                ValidationUtils.hide(binding.llCommonSearchView.tvSearch)
                binding.llCommonSearchView.searchView.isIconified = false
            }
        }

        viewModel.refreshTrigger.observe(viewLifecycleOwner) { refreshList() }
        viewModel.helpVideoData.observe(viewLifecycleOwner) { setupHelpVideos() }

        viewModel.freeResourcesData.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showProgress()

                ResourceStatus.SUCCESS -> {
                    hideProgress()
                    binding.swipeRefresh.isRefreshing = false
                    // A SUCCESS whose data is not a FreeResourceV2ApiModel only stops the
                    // indicators. Rendering appends to the adapter, so pages accumulate until
                    // refreshList clears it.
                    val response = resource.data as? FreeResourceV2ApiModel
                    if (response != null) renderFreeResources(response)
                }

                ResourceStatus.ERROR -> {
                    hideProgress()
                    binding.swipeRefresh.isRefreshing = false
                    (resource.error as? ResourceError)?.apiError?.let {
                        showErrorMessage(it.message)
                    }
                }

                else -> {}
            }
        }

        viewModel.renameData.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showProgress()

                ResourceStatus.SUCCESS -> {
                    hideProgress()
                    val rename = resource.data as? ResourceRenameModel
                    if (rename != null) {
                        // Only the row at the position where the rename started is updated; the
                        // list is not reloaded.
                        adapter.updateItemName(rename.updatedName, rename.renamedItemPosition)
                        showMessage(rename.responseMessage)
                    }
                }

                ResourceStatus.ERROR -> {
                    hideProgress()
                    (resource.error as? ResourceError)?.apiError?.let {
                        showErrorMessage(it.message)
                    }
                }

                else -> {}
            }
        }

        viewModel.folderListData.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showProgress()

                ResourceStatus.SUCCESS -> {
                    hideProgress()
                    // The folder list is a step before tag selection: a non-null result opens the
                    // selector, whose answer returns with request code 1234.
                    if (resource.data != null) openTagSelector()
                }

                ResourceStatus.ERROR -> {
                    hideProgress()
                    (resource.error as? ResourceError)?.apiError?.let {
                        showErrorMessage(it.message)
                    }
                }

                else -> {}
            }
        }

        viewModel.deleteData.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showProgress()

                ResourceStatus.SUCCESS -> {
                    hideProgress()
                    showToast(R.string.deleted_successfully)
                    // Reloads the list first, then tracks the delete event.
                    refreshList()
                    onResourceDeleted()
                }

                ResourceStatus.ERROR -> {
                    hideProgress()
                    (resource.error as? ResourceError)?.apiError?.let {
                        showErrorMessage(it.message)
                    }
                }

                else -> {}
            }
        }

        viewModel.toggleActiveData.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showProgress()

                ResourceStatus.SUCCESS -> {
                    hideProgress()
                    // Data that is not a Boolean counts as false, which reports the resource as
                    // made inactive.
                    val isActivated = resource.data as? Boolean ?: false
                    onToggleResult(isActivated)
                }

                ResourceStatus.ERROR -> {
                    hideProgress()
                    (resource.error as? ResourceError)?.apiError?.let {
                        showErrorMessage(it.message)
                    }
                }

                else -> {}
            }
        }

        viewModel.deactivateData.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showProgress()

                ResourceStatus.SUCCESS -> {
                    hideProgress()
                    // Only an explicit true reloads. False or null just hides progress.
                    if (resource.data == true) reload()
                }

                ResourceStatus.ERROR -> {
                    hideProgress()
                    (resource.error as? ResourceError)?.apiError?.let {
                        showErrorMessage(it.message)
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Both options store a sort order and reload from the first page. Name sorting uses NAME for
     * free resources and TITLE for batch resources. Other items return false so the menu's default
     * handling continues.
     */
    private fun setupSortMenu() {
        sortMenu = PopupMenu(context, binding.layoutSection.tvSortLabel).apply {
            inflate(R.menu.menu_sort)
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.sort_option_recently_added -> {
                        viewModel.setSortOrder(AppConstants.SortType.CREATED_AT.value)
                        refreshList()
                        return@setOnMenuItemClickListener true
                    }
                    R.id.sort_option_name -> {
                        if (viewModel.isFreeResource()) {
                            viewModel.setSortOrder(AppConstants.SortType.NAME.value)
                        } else {
                            viewModel.setSortOrder(AppConstants.SortType.TITLE.value)
                        }
                        refreshList()
                        return@setOnMenuItemClickListener true
                    }
                }
                false
            }
        }
    }

    /**
     * The adapter is created on the first read here.
     */
    private fun setupRecyclerView() {
        binding.rvResources.setHasFixedSize(true)
        binding.rvResources.layoutManager = LinearLayoutManager(getFragmentContext())
        binding.rvResources.adapter = adapter
    }

    /**
     * Option 1 creates a folder and option 2 adds a video. Each option sets the add-dialog flag
     * before dismissing, so the dismiss listener can tell an option tap from a back or cancel
     * dismissal. Only a back or cancel dismissal logs the back-button analytics.
     */
    private fun buildAddResourceDialog(): BottomSheetDialog {
        val dialog = BottomSheetDialog(requireContext())
        val bottomSheetBinding = BottomSheetAddResourceBinding.inflate(layoutInflater)
        val tvOption1 = bottomSheetBinding.tvOption1
        val tvOption2 = bottomSheetBinding.tvOption2
        val tvCancel = bottomSheetBinding.tvCancel
        val llHeader = bottomSheetBinding.llHeader

        ValidationUtils.hide(llHeader)
        tvOption1.setText(R.string.new_folder)
        tvOption2.setText(R.string.new_video)
        ValidationUtils.show(tvOption1)
        ValidationUtils.show(tvOption2)
        tvOption1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_folder, 0, 0, 0)
        tvOption2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_video, 0, 0, 0)

        tvOption1.setOnClickListener {
            viewModel.setAddDialogVisible(true)
            dialog.dismiss()
            // Free resources open the new-folder screen as type 2 with no batch check. Batch
            // resources need an enabled batch and edit permission, and use type 3, which also
            // passes the batch code.
            if (viewModel.isFreeResource()) {
                openFolderScreen(2)
            } else if (host?.isBatchEnabled()==true) {
                if (hasEditPermission())
                    openFolderScreen(3)
                else {
                    showToast(R.string.owner_access_error)
                }
            }
        }

        tvOption2.setOnClickListener {
            viewModel.setAddDialogVisible(true)
            dialog.dismiss()
            // Adding a video needs an enabled batch even for free resources, unlike the folder
            // option. The click event is logged only when batch details exist, and a logging
            // failure doesn't stop the launch.
            if (host?.isBatchEnabled()==true) {
                if (hasEditPermission()) {
                    try {
                        val map: HashMap<String, Any> = hashMapOf()
                        viewModel.getBatchDetails()?.let { batchDetails ->
                            map["batch_id"] = batchDetails.batchId
                            map["batch_name"] = batchDetails.name
                            if (viewModel.isTutorView()) {
                                map["tutor_id"] = viewModel.getUser().id
                            }
                            EventLogger.logEvent("batch_video_add_new_click", map, requireContext())
                        }

                    } catch (e: Exception) {
                        ErrorLogger.logError(e)
                    }
                    val intent = Intent(activity, AddResourceActivity::class.java)
                    intent.putExtra("param_batch_details", viewModel.getBatchDetails())
                    intent.putExtra("PARAM_FREE_RESOURCE", viewModel.isFreeResource())
                    intent.putExtra("PARENT_FOLDER_ID", viewModel.getParentFolderId())
                    // The result returns with request code 4400.
                    startActivityForResult(intent, 4400)
                } else {
                    showToast(R.string.owner_access_error)
                }
            }
        }

        tvCancel.setOnClickListener { dialog.dismiss() }

        dialog.setOnDismissListener {
            if (!viewModel.isAddDialogVisible()) {
                logBatchAnalytics("Batch video back button click", getBatchCode())
            }
            viewModel.setAddDialogVisible(false)
        }

        dialog.setContentView(bottomSheetBinding.root)
        // The flag starts cleared and each dismissal clears it again, ready for the next show.
        viewModel.setAddDialogVisible(false)
        return dialog
    }

    fun showAddDialog() {
        addResourceDialog.show()
    }

    /**
     * Grants management when the user owns the batch, when the co-owner settings allow resource
     * management, or, for free resources only, to a tutor with edit rights. Without batch details,
     * ownership is checked with id -1. Example: no batch details, null settings, free resource,
     * tutor view and edit allowed gives true.
     */
    fun canManageResources(): Boolean {
        var canManage = viewModel.isOwner(viewModel.getBatchDetails()?.ownerId ?: -1)
        if (!canManage) {
            val settings = viewModel.getCoOwnerSettings()
            canManage = settings?.resourceManagementPermission == AppConstants.YesNo.YES.value
            if (!canManage && viewModel.isTutorView() && viewModel.isEditAllowed() && viewModel.isFreeResource()) {
                canManage = true
            }
        }
        return canManage
    }

    /**
     * Unlike canManageResources, free resources pass here at once, without checking tutor view or
     * edit rights. Batch resources pass for the owner or when co-owner resource management is YES.
     * Null settings compare as unequal and deny.
     */
    override fun hasEditPermission(): Boolean {
        var hasEditPermission = viewModel.isFreeResource()
        if (!hasEditPermission) {
            hasEditPermission = viewModel.isOwner(viewModel.getBatchDetails()?.ownerId ?: -1)
            if (!hasEditPermission) {
                val settings = viewModel.getCoOwnerSettings()
                hasEditPermission = settings?.resourceManagementPermission == AppConstants.YesNo.YES.value
            }
        }
        return hasEditPermission
    }

    /**
     * Later permission checks read the new settings. The adapter keeps the value it was built
     * with.
     */
    fun updateCoOwnerSettings(settings: BatchCoownerSettings?) {
        viewModel.setCoOwnerSettings(settings)
    }

    private fun reload() = refreshList()

    /**
     * The spread operator forwards the caller's permissions unchanged as a vararg.
     */
    override fun findItems(vararg permissions: String) = viewModel.checkPermissions(*permissions)

    override fun hasShareData(): Boolean = viewModel.getShareData() != null
    override fun isTutorView(): Boolean = viewModel.isTutorView()
    override fun canEdit(): Boolean = viewModel.isEditAllowed()

    override fun getSearchText(): String? = viewModel.getSearchText()

    override fun formatDuration(duration: String): String = viewModel.formatDuration(duration)

    /**
     * Guests go to login instead of playing. YouTube types open the YouTube player with source
     * Batch and the batch id when batch details exist, otherwise null for both. Its HTML flag is
     * true only for YOUTUBE_HTML, and speed control only when the item's flag is YES. All other
     * types go to openVideoPlayer.
     */
    override fun onVideoPlay(resourceItem: ResourceItem) {
        if (viewModel.isGuestUser()) {
            openLoginDialog()
        } else {
            if (ValidationUtils.isYouTube(resourceItem.type)) {
                val source: String?
                val sourceId: String?
                if (viewModel.getBatchDetails() != null) {
                    source = "Batch"
                    sourceId = viewModel.getBatchDetails()?.batchId?.toString()
                } else {
                    source = null
                    sourceId = null
                }
                startActivity(
                    YTPlayerActivity.createIntent(
                        requireContext(),
                        resourceItem.type?.contentEquals(ResourceTypes.Type.YOUTUBE_HTML.type) == true,
                        resourceItem.speedControl == AppConstants.YesNo.YES.value,
                        resourceItem.key, sourceId, source, resourceItem.id,
                        buildShareData(resourceItem)
                    )
                )
            } else {
                openVideoPlayer(resourceItem)
            }
        }
    }

    /**
     * The share data is filled with this item's title, key and share URL, and the dialog opens
     * only when template data exists. The shared marker and the click event are recorded in every
     * case, even when no dialog opens.
     */
    override fun onVideoShare(resourceItem: ResourceItem) {
        val shareabilityData = viewModel.getShareData()
        if (shareabilityData?.templateData != null) {
            shareabilityData.templateData?.title = resourceItem.title
            shareabilityData.templateData?.key = resourceItem.key
            shareabilityData.shareUrl =
                viewModel.buildShareUrl(shareabilityData.getShareId(), resourceItem.title, resourceItem.key)

            val map: HashMap<String?, Any?> = hashMapOf()
            map["video_id"] = resourceItem.id
            if (viewModel.isStudentView()) {
                map["student_id"] = viewModel.getStudent().id
            }

            if (viewModel.isFreeResource()) {
                map["screen_name"] = "free_study_material_screen"
            } else {
                map["screen_name"] = "batch_videos_screen"
            }

            shareabilityData.analyticsEvent =
                AnalyticsEventData(
                    "SHARE_VIDEO_ACTION",
                    map
                )
            showShareDialog(shareabilityData)
        }
        viewModel.markVideoShared(resourceItem.id)
        logVideoEvent("shareability_share_video_icon_click")
    }

    /**
     * Guests go to login. Other users need an enabled batch and edit permission before the confirm
     * dialog opens; otherwise they get a faculty-access toast.
     */
    override fun onVideoDeleteRequest(resourceItem: ResourceItem) {
        if (viewModel.isGuestUser()) {
            openLoginDialog()
        } else {
            if (host?.isBatchEnabled()==true) {
                if (hasEditPermission())
                    showDeleteVideoDialog(resourceItem)
                else {
                    showToast(R.string.faculty_access_error)
                }
            }
        }
    }

    /**
     * Same gate as delete, but with no guest check.
     */
    override fun onVideoItemAction(resourceItem: ResourceItem) {
        if (host?.isBatchEnabled()==true) {
            if (hasEditPermission())
                showToggleActiveDialog(resourceItem)
            else
                showToast(R.string.faculty_access_error)
        }
    }

    /**
     * Opens the nested folder screen with this fragment's batch, co-owner settings and resource
     * kind plus the folder's tags, sliding in from the right.
     */
    override fun onFolderOpen(folderModel: FolderModel) {
        if (host?.isBatchEnabled()==true) {
            MultilevelFolderDetailsActivity.launch(
                requireActivity(), folderModel.name,
                folderModel.id, viewModel.getBatchDetails(),
                viewModel.getCoOwnerSettings(), viewModel.isFreeResource(),
                "ResourcesFragment",
                folderModel.tags
            )
            requireActivity().overridePendingTransition(
                R.anim.anim_enter_from_right,
                R.anim.anim_exit_to_left
            )
        }
    }

    /**
     * Free resources edit as type 5 with no batch check. Batch folders need an enabled batch and
     * use type 6, which adds the batch code.
     */
    override fun onFolderEdit(folderModel: FolderModel) {
        if (viewModel.isFreeResource()) {
            openFolderScreen(5, folderModel)
        } else if (host?.isBatchEnabled()==true) {
            openFolderScreen(6, folderModel)
        }
    }

    override fun onFolderDelete(folderModel: FolderModel) {
        if (host?.isBatchEnabled()==true) {
            showDeleteFolderDialog(folderModel)
        }
    }

    /**
     * The position travels to RenameDialogListener and comes back in the rename result, so only
     * that row changes.
     */
    override fun onItemClick(resourceItem: ResourceItem, position: Int) {
        showRenameDialog(resourceItem, position)
    }

    /**
     * A grant does nothing; only a denial shows a toast.
     */
    override fun onStoragePermissionResult(requestCode: Int, isGranted: Boolean) {
        if (!isGranted) {
            showToast(R.string.storage_permission_for_announcements)
        }
    }

    /**
     * Returns null when the view model has no share data, and returns it unchanged when it has no
     * template data. Otherwise it fills the title and key, the org icon and name when org details
     * exist, and the share URL built from the share id, title and key.
     */
    fun buildShareData(item: ResourceItem): AppSharingData? {
        val shareabilityData = viewModel.getShareData()
        if (shareabilityData == null) {
            return null
        }

        if (shareabilityData.templateData != null) {
            shareabilityData.templateData?.title = item.title
            shareabilityData.templateData?.key = item.key

            if (viewModel.getOrgDetails() != null) {
                shareabilityData.templateData?.iconUrl = viewModel.getOrgDetails()?.appIconUrl
                shareabilityData.templateData?.orgName = viewModel.getOrgDetails()?.orgName
            }
            shareabilityData.shareUrl =
                viewModel.buildShareUrl(shareabilityData.getShareId(), item.title, item.key)
        }
        return shareabilityData
    }

    private fun showShareDialog(data: AppSharingData) {
        val shareDialog = ShareDialog.create(requireContext(), data, this)
        shareDialog.show()
    }

    /**
     * Source extras are added only when batch details exist. An exception there is logged, and the
     * player still opens without them.
     */
    private fun openVideoPlayer(resourceItem: ResourceItem) {
        val intent = Intent(activity, PlayVideoActivity::class.java)
        try {
            val batchDetails = viewModel.getBatchDetails()
            if (batchDetails != null) {
                intent.putExtra("PARAM_SOURCE", "Batch")
                intent.putExtra("PARAM_SOURCE_ID", batchDetails.batchId.toString())
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }

        // Suggestions are hidden for any non-empty type other than YOUTUBE_LIVE. A null or empty
        // type shows them.
        val isHideSuggestion = !resourceItem.type.isNullOrEmpty() &&
                !resourceItem.type.contentEquals(ResourceTypes.Type.YOUTUBE_LIVE.type)
        intent.putExtra("PARAM_IS_HIDE_SUGGESTION", isHideSuggestion)

        intent.putExtra("PARAM_VIDEO_ID", resourceItem.key)
        intent.putExtra("PARAM_VIDEO_RESOURCE_ID", resourceItem.id)
        intent.putExtra("PARAM_SHAREABILITY_DATA", buildShareData(resourceItem))
        startActivity(intent)
    }

    /**
     * Passes the current tag list so earlier selections show, with the add option turned off. The
     * answer returns with request code 1234.
     */
    private fun openTagSelector() {
        val selectableList = viewModel.getSelectedTags()
        val intent = Intent(activity, SelectTagsActivity::class.java).putParcelableArrayListExtra(
            "param_selectable_list",
            selectableList
        ).putExtra("PARAM_SHOW_ADD_OPTION", false)
        startActivityForResult(intent, 1234)
    }

    fun setSelectedTags(tags: ArrayList<NameId>) {
        viewModel.setSelectedTags(tags)
    }

    /**
     * Every branch opens the same folder screen with request code 123 and the parent folder id.
     * Types 2 and 3 create a folder. Types 5 and 6 edit one, passing its id, name and tags. Types
     * 3 and 6 also carry the batch code. Any other type does nothing.
     */
    private fun openFolderScreen(type: Int, folderModel: FolderModel? = null) {
        when (type) {
            3 -> {
                val intent = Intent(activity, NewFolderActivity::class.java)
                    .putExtra("PARAM_TYPE", 3)
                    .putExtra("PARAM_PARENT_FOLDER", viewModel.getParentFolderId())
                    .putExtra("PARAM_BATCH_RESOURCE", viewModel.getBatchDetails()?.batchCode)
                startActivityForResult(intent, 123)
            }

            2 -> {
                val intent = Intent(activity, NewFolderActivity::class.java)
                    .putExtra("PARAM_TYPE", 2)
                    .putExtra("PARAM_PARENT_FOLDER", viewModel.getParentFolderId())
                startActivityForResult(intent, 123)
            }

            5 -> {
                val intent = Intent(activity, NewFolderActivity::class.java)
                    .putExtra("PARAM_TYPE", 5)
                    .putExtra("PARAM_ID", folderModel?.id)
                    .putExtra("PARAM_NAME", folderModel?.name)
                    .putExtra("PARAM_PARENT_FOLDER", viewModel.getParentFolderId())
                    .putParcelableArrayListExtra("PARAM_TAGS", folderModel?.tags)
                startActivityForResult(intent, 123)
            }

            6 -> {
                val intent = Intent(activity, NewFolderActivity::class.java)
                    .putExtra("PARAM_TYPE", 6)
                    .putExtra("PARAM_ID", folderModel?.id)
                    .putExtra("PARAM_NAME", folderModel?.name)
                    .putExtra("PARAM_PARENT_FOLDER", viewModel.getParentFolderId())
                    .putExtra("PARAM_BATCH_RESOURCE", viewModel.getBatchDetails()?.batchCode)
                    .putParcelableArrayListExtra("PARAM_TAGS", folderModel?.tags)
                startActivityForResult(intent, 123)
            }
        }
    }

    /**
     * Opens login as a guest, with a deeplink naming the login and registration screen.
     */
    private fun openLoginDialog() {
        val deeplinkModel = DeeplinkModel()
        deeplinkModel.screen = "UTIL_LOGIN_REGISTRATION"
        deeplinkModel.setParamOne("level_0")
        Navigator.openLogin(requireContext(), deeplinkModel, AppConstants.UserType.GUEST.value)
    }

    /**
     * Builds a new dialog on each tap, prefilled with the item's title. Its listener picks a video
     * or folder rename from isFreeResource.
     */
    private fun showRenameDialog(item: ResourceItem, position: Int) {
        val renameDialog = RenameDialog.newInstance(
            getString(R.string.enter_file_name),
            getString(R.string.cancel),
            getString(R.string.rename),
            getString(R.string.please_enter_name_here),
            false,
            item.title
        )

        renameDialog.listener = RenameDialogListener(renameDialog, this, item, position)

        renameDialog.show(childFragmentManager, RenameDialog.TAG)
    }

    private fun showToggleActiveDialog(item: ResourceItem) {
        // An item counts as active when isHidden is NO, and all four dialog texts flip with that.
        // The listener then asks for the opposite state.
        val isActive = item.isHidden == AppConstants.YesNo.NO.value

        val dialog =
            ToggleActiveDialog.newInstance(
                getString(R.string.cancel),
                getString(if (isActive) R.string.make_inactive else R.string.make_active),
                getString(if (isActive) R.string.make_video_inactive else R.string.make_video_active),
                getString(if (isActive) R.string.video_wont_be_visible else R.string.video_will_be_visible)
            )

        dialog.listener = ToggleActiveListener(dialog, this, item, isActive)

        dialog.show(childFragmentManager, ToggleActiveDialog.TAG)
    }

    /**
     * Called by the toggleActiveData observer with its Boolean. Both branches track a generic
     * event. Batch tutors also log batch analytics. Context-based tracking runs only for batch
     * tutors on activation, but for every tutor on deactivation. The method ends with a full
     * reload.
     */
    fun onToggleResult(isActive: Boolean) {
        showSuccessMessage(getString(if (isActive) R.string.successfully_made_active else R.string.successsfully_made_inactive))
        if (isActive) {
            if (!viewModel.isFreeResource() && isTutorView()) {
                logBatchAnalytics("Batch video active", getBatchCode())
                AppConstants.trackEvent(context, "Batch video active")
            }
            AppConstants.trackEvent("Batch video active")
        } else {
            if (!viewModel.isFreeResource() && isTutorView()) {
                logBatchAnalytics("Batch video inactive", getBatchCode())
            }
            AppConstants.trackEvent("Batch video inactive")
            if (isTutorView()) {
                AppConstants.trackEvent(context, "Batch video inactive")
            }
        }
        refreshList()
    }

    /**
     * Batch tutors' deletions are logged before the request. The result arrives through
     * deleteData.
     */
    private fun showDeleteVideoDialog(item: ResourceItem) {
        val confirmDialog = ConfirmDialog(
            requireContext(),
            4,
            R.drawable.ic_delete_dialog,
            getString(R.string.delete_video), getString(R.string.sure_to_delete_video), getString(R.string.yes_delete),
            object : ConfirmDialog.Listener {
                override fun onConfirm(requestCode: Int) {
                    if (!viewModel.isFreeResource() && viewModel.isTutorView()) {
                        logBatchAnalytics("Batch video deleted", getBatchCode())
                    }
                    viewModel.deleteVideo(item.id)
                }

                override fun onCancel(requestCode: Int) {

                }
            }, true, getString(R.string.cancel_caps), true
        )
        confirmDialog.show()
    }

    /**
     * Free folders go through deleteFreeFolder with true and batch folders through
     * deleteBatchFolder. Both report back through deleteData.
     */
    private fun showDeleteFolderDialog(item: FolderModel) {
        val confirmDialog = ConfirmDialog(
            requireContext(),
            4,
            R.drawable.ic_delete_dialog,
            getString(R.string.delete_folder), getString(R.string.sure_to_delete_folder), getString(R.string.yes_delete),
            object : ConfirmDialog.Listener {
                override fun onConfirm(requestCode: Int) {
                    if (viewModel.isFreeResource()) {
                        viewModel.deleteFreeFolder(item.id, true)
                    } else {
                        viewModel.deleteBatchFolder(item.id)
                    }
                }

                override fun onCancel(requestCode: Int) {
                }
            }, true, getString(R.string.cancel_caps), true
        )

        confirmDialog.show()
    }

    /**
     * Appends folders, then videos, and judges the view state from the adapter's whole count, not
     * just this page. An empty list hides the banner and search and shows the empty state. Header
     * and sub message depend on access, which for batch resources also needs hasEditPermission.
     */
    private fun renderFreeResources(freeResourcesModel: FreeResourceV2ApiModel) {
        freeResourcesModel.data?.folders?.let { adapter.addFolders(it) }
        freeResourcesModel.data?.videos?.let { adapter.addVideos(it) }

        if (adapter.itemCount < 1) {
            ValidationUtils.hide(binding.layoutSection.banner)
            ValidationUtils.show(binding.llNoResources)
            ValidationUtils.hide(binding.llCommonSearchView.layoutSearchContainer)
            val hasAccess = if (viewModel.isFreeResource()) {
                isTutorView() && viewModel.isEditAllowed()
            } else {
                isTutorView() && hasEditPermission()
            }

            if (hasAccess) {
                ValidationUtils.show(binding.tvEmptySubMsg)
                ValidationUtils.show(binding.layoutHeader.llItemAnnouncementsHeader)
            } else {
                // The search check below overwrites this message in every case.
                binding.tvEmptyMsg.setText(R.string.not_videos)
                ValidationUtils.hide(binding.tvEmptySubMsg)
                ValidationUtils.hide(binding.layoutHeader.llItemAnnouncementsHeader)
            }

            // An active filter brings the banner back with the server's totals even when no rows
            // are shown.
            if (viewModel.isFilterActive()) {
                ValidationUtils.show(binding.layoutSection.banner)
                freeResourcesModel.data?.let {
                    binding.layoutSection.tvTotal.text = getString(R.string.total_x, it.foldersCount + it.videoCount)
                }
            }

            // A non-empty search text switches the message to no results and keeps the search box
            // visible.
            if (ValidationUtils.isNotEmpty(viewModel.getSearchText())) {
                binding.tvEmptyMsg.setText(R.string.no_results_found)
                ValidationUtils.show(binding.llCommonSearchView.layoutSearchContainer)
            } else {
                binding.tvEmptyMsg.setText(R.string.not_videos)
            }
        } else {
            freeResourcesModel.data?.let {
                ValidationUtils.show(binding.layoutSection.banner)
                // The total comes from the server's counts, not the adapter size. Example:
                // foldersCount 3 plus videoCount 12 shows 15 even when fewer rows are loaded.
                binding.layoutSection.tvTotal.text = getString(R.string.total_x, it.foldersCount + it.videoCount)
            }
            ValidationUtils.hide(binding.llNoResources)

            ValidationUtils.show(binding.llCommonSearchView.layoutSearchContainer)
            val hasAccess = if (viewModel.isFreeResource()) {
                isTutorView() && viewModel.isEditAllowed()
            } else {
                isTutorView() && hasEditPermission()
            }
            if (hasAccess) {
                ValidationUtils.show(binding.layoutHeader.llItemAnnouncementsHeader)
            } else {
                ValidationUtils.hide(binding.layoutHeader.llItemAnnouncementsHeader)
            }
        }
    }

    /**
     * Order matters: the adapter and the view model's items are cleared before loadData, so the
     * next response renders into an empty list instead of being appended.
     */
    private fun refreshList() {
        adapter.clearItems()
        viewModel.resetItems()
        loadData()
    }

    fun logBatchVideoAdded() {
        AppConstants.trackEvent("Batch video added")
        // The context-based event is tracked only for tutors.
        if (isTutorView()) {
            AppConstants.trackEvent(context, "Batch video added")
        }
    }

    /**
     * batchCode is added only when it is non-null. Any failure, including a detached fragment, is
     * logged rather than thrown.
     */
    fun logBatchAnalytics(event: String, batchCode: String?) {
        try {
            val map: HashMap<String, Any> = hashMapOf()
            map["ACTION"] = event
            batchCode?.let {
                map["batchCode"] = batchCode
            }
            ActionLogger.log(map, requireContext())
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
    }

    /**
     * Free resources use a fixed code. Batch resources return null when batch details are missing.
     */
    fun getBatchCode(): String? {
        return if (viewModel.isFreeResource()) {
            "freeResources"
        } else viewModel.getBatchDetails()?.batchCode
    }

    /**
     * Only tracks the delete event; refreshing is done by the caller.
     */
    override fun onResourceDeleted() {
        AppConstants.trackEvent("Resource Delete")
    }
}
