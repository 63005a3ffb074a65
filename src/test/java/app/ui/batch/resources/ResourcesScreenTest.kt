/*
 * Drives ResourcesActivity under Robolectric against an in-memory Backend started fresh for each
 * test, and checks both what the screen renders and what the Backend recorded. A typical test
 * opens the screen as one user type and batch, waits in settle() until the fragment's view model
 * reports a successful load, then taps rows or menu entries, and compares titles, dialogs, toasts
 * or started intents. Screens started for a result are built and driven by runScreen, which hands
 * their result back to the resources screen. The Backend's nodes and listCalls are shared test
 * state: tests edit nodes directly to change what the next list request returns, and compare
 * listCalls before and after an action to count requests. start() must run before any open(), and
 * stop() shuts the server afterwards.
 */
package app.ui.batch.resources

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.TestSupport.app
import app.TestSupport.signIn
import app.TestSupport.startBackend
import app.TestSupport.waitFor
import app.client.core.ui.base.Resource
import backend.Backend
import backend.LoginRoutes
import co.classplus.app.ui.common.freeresources.multilevelFolderDetails.MultilevelFolderDetailsActivity
import co.classplus.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.classplus.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity
import co.classplus.app.ui.tutor.batchdetails.resources.addresource.AddResourceActivity
import co.classplus.app.ui.tutor.batchdetails.resources.playvideo.PlayVideoActivity
import co.classplus.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerActivity
import co.thor.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The resources screen as a signed-in user (1 tutor, 2 student, 3 parent, 9 guest) sees it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ResourcesScreenTest {
    /**
     * Replaced in start() before each test; every helper and assertion reaches the server data
     * through it.
     */
    private lateinit var backend: Backend
    /**
     * Read through on each access, so an edit here changes what the screen's next list request
     * returns, and a check here sees server-side effects of the screen's calls.
     */
    private val nodes get() = backend.resources.nodes
    /**
     * Tests copy this into a local before an action and compare afterwards; the getter reads the
     * current count each time.
     */
    private val listCalls get() = backend.resources.listCalls

    @Before
    fun start() {
        backend = startBackend()
        // Registers user id 9 so that open(9) can sign in as that user.
        backend.login.users += LoginRoutes.User(9, "Guest", null, null, 4, 1)
    }

    @After
    fun stop() {
        // Closes the server that start() opened.
        backend.stop()
    }

    /**
     * Signs in, stores 1000 + user as the type user id (user 2 gives 1002), and builds the
     * activity through setup() and visible() so its views are attached. It waits for the first
     * load for every user except 3, because the parent screen sends no list request
     * (emptyListsAndParents checks listCalls stays the same), so that wait's condition would never
     * be met.
     */
    private fun open(user: Int, batchId: Int = 0): ResourcesActivity {
        signIn(backend, user)
        app().appComponent.dataManager().setTypeUserId(1000 + user)  // the tutor (student, parent) id login stores
        val intent = Intent(app(), ResourcesActivity::class.java).putExtra(ResourcesActivity.PARAM_BATCH_ID, batchId)
        return Robolectric.buildActivity(ResourcesActivity::class.java, intent).setup().visible().get().also { if (user != 3) settle(it) }
    }

    /**
     * Only looks at the current value, so it returns at once whenever the LiveData still holds
     * SUCCESS from an earlier load.
     */
    private fun settle(a: ResourcesActivity) = waitFor { a.fragment.viewModel.freeResourcesData.value?.status == Resource.Status.SUCCESS }

    /**
     * Runs the tasks queued on the main looper, so work posted by a click has taken effect before
     * the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Measures and lays out the window at a fixed 480 by 800 so the RecyclerView creates its rows.
     * The tests expect every loaded item to be a child here, for example 20 after the first page
     * and 25 after the second.
     */
    private fun rows(a: Activity): List<View> {
        val root = a.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        return a.findViewById<RecyclerView>(R.id.rv_resources).children.toList()
    }

    /**
     * Titles in the order the rows were laid out; every row must contain tv_title.
     */
    private fun titles(a: Activity) = rows(a).map { it.findViewById<TextView>(R.id.tv_title).text.toString() }

    /**
     * Finds the row by its title. An id of 0 clicks the whole row, and any other id clicks that
     * view inside the row. A title that is not listed gives index -1, and the lookup throws.
     */
    private fun tap(a: Activity, title: String, id: Int = 0) {
        val row = rows(a)[titles(a).indexOf(title)]
        (if (id == 0) row else row.findViewById(id)).performClick()
        idle()
    }

    /**
     * Does not idle the looper, so callers wait for the result themselves.
     */
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false, and the visibility of parent views
     * is not checked.
     */
    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The cast fails if no dialog has been shown yet or if the latest dialog is not an
     * AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Clicks without idling; callers idle or wait afterwards.
     */
    private fun confirm() = dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** What the view tree reports after a scroll. */
    private fun scrolled(v: View) = ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
        .apply { isAccessible = true }.invoke(v.viewTreeObserver)

    /**
     * The resource id the filter dot's background was created from. Tests use it to tell the
     * filtered state (green dot) from the unfiltered one (outline).
     */
    private fun filterDot(a: Activity) = shadowOf(a.findViewById<View>(R.id.iv_filter_dot).background).createdFromResId

    /**
     * Takes the next started activity off the queue and fails unless it is the login screen;
     * returns the intent so callers can check its extras.
     */
    private fun loginOpened(a: Activity) = shadowOf(a).nextStartedActivity.also { assertEquals("app.auth.login.LoginActivity", it.component?.className) }

    /**
     * Stays on the last toast until ShadowToast.reset(), which is why delete() resets it.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Calls showAddDialog directly instead of clicking btn_add. For batch 4, btn_add shows no
     * dialog, but this still opens the sheet.
     */
    private fun sheetOption(a: ResourcesActivity, id: Int) {
        a.fragment.showAddDialog()
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        idle()
    }

    /** Runs the screen the fragment started for a result, then hands its result back. */
    private fun <T : Activity> runScreen(a: ResourcesActivity, screen: Class<T>, drive: (T) -> Unit): Intent {
        // The fragment may start the screen after a network reply, so the test polls for it
        // instead of reading the queue at once.
        waitFor { shadowOf(a).peekNextStartedActivityForResult() != null }
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(screen.name, started.intent.component?.className)
        // The child is built from the same intent, so it reads the extras the fragment sent.
        val s = Robolectric.buildActivity(screen, started.intent).setup().get()
        drive(s)
        waitFor { s.isFinishing }
        // Delivers the child's result code and data under the original request, which reaches the
        // fragment's onActivityResult with its request code.
        shadowOf(a).receiveResult(started.intent, shadowOf(s).resultCode, shadowOf(s).resultIntent)
        return started.intent
    }

    /**
     * The first text goes into et_one and every later one into et_two, so a third text would
     * overwrite the second.
     */
    private fun save(s: Activity, vararg texts: String) {
        texts.forEachIndexed { i, t -> s.findViewById<EditText>(if (i == 0) R.id.et_one else R.id.et_two).setText(t) }
        s.findViewById<View>(R.id.btn_save).performClick()
    }

    @Test
    fun listLoadsPagesAsTheListIsScrolledToItsEnd() {
        val a = open(1)
        // The three folders come first, then the videos from newest to oldest.
        assertEquals(listOf("Organic", "Mechanics", "Algebra", "Lesson 22"), titles(a).take(4))
        // The first page holds 20 rows, while the server reports 25 in total, so 5 are still to
        // load.
        assertEquals(20, titles(a).size)
        assertEquals("Total: 25", text(a, R.id.tv_total))
        assertTrue(shown(a, R.id.ll_item_announcements_header))
        val scroll = a.findViewById<NestedScrollView>(R.id.nested_scroll)
        // A scroll event that does not reach the end must not start loading a page.
        scrolled(scroll)
        assertFalse(a.fragment.viewModel.isPageLoading())
        // 100_000 is far beyond the content height, so the scroll stops at the bottom and triggers
        // the next page.
        val toEnd = { scroll.scrollTo(0, 100_000); scrolled(scroll) }
        toEnd()
        settle(a)
        assertEquals(25, titles(a).size)
        // With all 25 rows loaded, reaching the end again must not start another request.
        toEnd()
        assertFalse(a.fragment.viewModel.isPageLoading())
    }

    @Test
    fun emptyListsAndParents() {
        // Empties batch 1 on the server before the screen loads it.
        nodes.removeAll { it.batchId == 1 }
        val tutor = open(1, 1)
        assertTrue(listOf(R.id.ll_no_resources, R.id.tv_empty_sub_msg, R.id.ll_item_announcements_header).all { shown(tutor, it) })
        assertEquals(tutor.getString(R.string.not_videos), text(tutor, R.id.tv_empty_msg))
        val student = open(2, 1)
        // Students get the empty message but neither the sub message nor the announcements header
        // that tutors see.
        assertFalse(shown(student, R.id.tv_empty_sub_msg) || shown(student, R.id.ll_item_announcements_header))
        val calls = listCalls
        val parent = open(3)
        assertEquals(parent.getString(R.string.this_will_only_accessible_by_your_childs_account), text(parent, R.id.tv_empty_msg))
        assertFalse(shown(parent, R.id.layout_search_container))
        // The parent screen shows its notice without sending a list request.
        assertEquals(calls, listCalls)
    }

    @Test
    fun pullToRefreshReloadsOnceWhileARequestRuns() {
        val a = open(1)
        // Changed after the first load, so the new name can only appear through a fresh request.
        nodes.first { it.name == "Lesson 22" }.name = "Lesson 22b"
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // Reads the listener the screen registered, so onRefresh runs the screen's own handler
        // without a swipe gesture.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener
        val calls = listCalls
        refresh.onRefresh()
        // The second call comes while the first request is still running and must not send another
        // one.
        refresh.onRefresh()
        settle(a)
        // Index 3 is the first video row.
        assertEquals("Lesson 22b", titles(a)[3])
        assertEquals(calls + 1, listCalls)
    }

    @Test
    fun sortByNameUsesTheKeyTheServerTakes() {
        // Pairs of a batch and the titles expected first after sorting by name. In batch 0, the
        // folders come first in name order and Lesson 1 then leads the videos.
        for ((batch, first) in listOf(0 to listOf("Algebra", "Mechanics", "Organic", "Lesson 1"), 1 to listOf("Week 1", "Energy", "Kinematics"))) {
            val a = open(1, batch)
            click(a, R.id.tv_sort)
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.sort_option_name, 0)
            settle(a)
            assertEquals(first, titles(a).take(first.size))
        }
    }

    @Test
    fun searchReloadsForTheTypedText() {
        val a = open(1)
        val search = a.findViewById<SearchView>(R.id.search_view)
        // Sets the query without submitting it; the screen must reload from the text change alone.
        search.setQuery("lesson 2", false)
        // The view model may take up the text after a delay, so the test waits for it before
        // waiting for the load.
        waitFor { a.fragment.viewModel.getSearchText() == "lesson 2" }
        settle(a)
        // Lowercase "lesson 2" matches Lesson 2 and Lessons 20 to 22 and nothing else, so the
        // match ignores case and keeps the newest-first order.
        assertEquals(listOf("Lesson 22", "Lesson 21", "Lesson 20", "Lesson 2"), titles(a))
        search.setQuery("zzz", false)
        waitFor { text(a, R.id.tv_empty_msg) == a.getString(R.string.no_results_found) }
        // The search box stays visible on an empty result, so the query can still be changed.
        assertTrue(shown(a, R.id.layout_search_container))
    }

    private fun pickTag(a: ResourcesActivity, tag: String) {
        click(a, R.id.ll_filter)
        runScreen(a, SelectTagsActivity::class.java) { s ->
            val boxes = s.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
            boxes.children.filterIsInstance<CheckBox>().first { it.text == tag }.isChecked = true
            // The last child is the control that confirms the choice and finishes the screen.
            boxes.children.last().performClick()
        }
        settle(a)
    }

    @Test
    fun tagFilterShowsItemsWithThePickedTags() {
        val a = open(1)
        pickTag(a, "Physics")
        // Of the loaded items, only Mechanics carries the Physics tag.
        assertEquals(listOf("Mechanics"), titles(a))
        assertEquals(R.drawable.ic_filter_green_dot_color_stroke, filterDot(a))
        assertEquals(a.getString(R.string.filtered_by_tags), a.supportActionBar!!.subtitle)
        val batch = open(1, 1)
        pickTag(batch, "Chemistry")
        // With no match in batch 1, the screen shows both the empty view and the banner.
        assertTrue(shown(batch, R.id.ll_no_resources) && shown(batch, R.id.banner))
        assertEquals("Total: 0", text(batch, R.id.tv_total))
    }

    @Test
    fun addFolderCreatesItOnTheServer() {
        val a = open(1)
        click(a, R.id.btn_add)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_option_1).performClick()
        val intent = runScreen(a, NewFolderActivity::class.java) { save(it, "Geometry") }
        // 2 marks a new folder; editFolder expects 5 for an edit.
        assertEquals(2, intent.getIntExtra("PARAM_TYPE", 0))
        settle(a)
        assertTrue("Geometry" in titles(a))
        // In batch 3 the tutor has no management rights (see editRights), so choosing new folder
        // shows a toast instead of opening the screen.
        sheetOption(open(1, 3), R.id.tv_option_1)
        assertEquals(app().getString(R.string.owner_access_error), toast())
    }

    @Test
    fun addSheetLogsTheBackButtonOnlyWhenNoOptionWasChosen() {
        val a = open(1, 4)
        click(a, R.id.btn_add)
        // In batch 4, btn_add shows no sheet at all.
        assertNull(ShadowDialog.getLatestDialog())
        // Counts EventLogger entries that mention the back button.
        val backClicks = { ShadowLog.getLogsForTag("EventLogger").count { "back button" in it.msg } }
        sheetOption(a, R.id.tv_cancel)
        assertEquals(1, backClicks())
        // Choosing an option closes the sheet without a back-button entry, so the count stays at
        // 1.
        sheetOption(a, R.id.tv_option_2)
        assertEquals(1, backClicks())
        sheetOption(a, R.id.tv_cancel)
        assertEquals(2, backClicks())
    }

    @Test
    fun addVideoAddsItAndOffersToShareIt() {
        val a = open(1, 1)
        sheetOption(a, R.id.tv_option_2)
        runScreen(a, AddResourceActivity::class.java) { save(it, "Waves", "https://youtu.be/w4v3s") }
        settle(a)
        assertTrue("Waves" in titles(a))
        // The share text is the title, a newline and a share link whose v parameter is the id
        // taken from the video URL.
        assertTrue(message().startsWith("Waves\nhttps://thor.example/share/thor-videos?v=w4v3s"))
    }

    private fun rename(a: ResourcesActivity, title: String, newTitle: String?) {
        // Tapping a video row opens the rename dialog, prefilled with the current title.
        tap(a, title)
        val d = dialog()
        val input = d.findViewById<EditText>(android.R.id.edit)!!
        assertEquals(title, input.text.toString())
        // A null new title means cancel: the negative button must close the dialog and leave the
        // row unchanged.
        if (newTitle == null) {
            d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            idle()
            assertFalse(d.isShowing)
            return
        }
        input.setText(newTitle)
        confirm()
        // Waits until the renamed row appears in the list.
        waitFor { newTitle in titles(a) }
    }

    @Test
    fun renameChangesTheRowInPlace() {
        val a = open(1)
        // a view made again, as on a return from the back stack, handles each result once
        a.supportFragmentManager.beginTransaction().detach(a.fragment).commitNow()
        a.supportFragmentManager.beginTransaction().attach(a.fragment).commitNow()
        settle(a)
        // After the view is made again, no row may appear twice.
        assertEquals(titles(a).distinct(), titles(a))
        val toasts = ShadowToast.shownToastCount()
        rename(a, "Lesson 22", "Intro")
        assertEquals("Video renamed", toast())
        // Exactly one new toast, so the rename result was handled once even after the view was
        // recreated.
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        rename(a, "Intro", null)
        val batch = open(1, 1)
        rename(batch, "Momentum", "Impulse")
        // In batch 1 the toast says Renamed, while batch 0 says Video renamed.
        assertEquals("Renamed", toast())
        assertTrue(nodes.any { it.name == "Impulse" && it.batchId == 1 })
    }

    @Test
    fun makeInactiveAsksTheServerForTheOppositeState() {
        val a = open(1)
        // tv_active asks to switch the row's state; confirming sends the opposite of the current
        // one.
        tap(a, "Lesson 22", R.id.tv_active)
        confirm()
        waitFor { toast() == a.getString(R.string.successsfully_made_inactive) }
        settle(a)
        // On the server, 1 marks the video as hidden.
        assertEquals(1, nodes.first { it.name == "Lesson 22" }.isHidden)
        assertTrue(rows(a)[3].findViewById<TextView>(R.id.tv_info).text.endsWith(a.getString(R.string.inactive)))
    }

    private fun delete(a: ResourcesActivity, title: String) {
        tap(a, title, R.id.tv_delete)
        confirm()
        waitFor { toast() == a.getString(R.string.deleted_successfully) }
        settle(a)
        // The item must be gone from the list and from the server.
        assertFalse(title in titles(a) || nodes.any { it.name == title })
        // Clears the toast, so the next delete's wait cannot match this one's message.
        ShadowToast.reset()
    }

    @Test
    fun deleteRemovesVideosAndFoldersButSendsGuestsToLogin() {
        val a = open(1)
        delete(a, "Lesson 22")
        delete(a, "Algebra")
        delete(open(1, 1), "Week 1")
        val guest = open(9)
        tap(guest, "Lesson 21", R.id.tv_delete)
        // A guest who taps delete is sent to login with user type 4 instead of seeing a
        // confirmation.
        assertEquals(4, loginOpened(guest).getIntExtra("PARAM_USER_TYPE", 0))
    }

    @Test
    fun editFolderSavesTheNewNameAndKeepsTheTags() {
        val a = open(1)
        tap(a, "Mechanics", R.id.tv_edit)
        val intent = runScreen(a, NewFolderActivity::class.java) { s ->
            assertEquals("Mechanics", s.findViewById<EditText>(R.id.et_one).text.toString())
            save(s, "Dynamics")
        }
        assertEquals(5, intent.getIntExtra("PARAM_TYPE", 0))
        settle(a)
        assertTrue("Dynamics" in titles(a))
        // The tag list must come back as exactly [2] after the rename.
        assertEquals(listOf(2), nodes.first { it.name == "Dynamics" }.tags)
    }

    @Test
    fun openFolderShowsItsContents() {
        val a = open(1)
        tap(a, "Algebra")
        // A folder opens its details screen as a plain start, not for a result.
        val intent = shadowOf(a).nextStartedActivity
        val folder = Robolectric.buildActivity(MultilevelFolderDetailsActivity::class.java, intent).setup().get()
        settle(folder)
        assertEquals(listOf("Linear equations", "Algebra basics"), titles(folder))
        assertEquals("Algebra", folder.title)
    }

    @Test
    fun playOpensThePlayerForTheVideoTypeAndGuestsLogIn() {
        val a = open(2)
        tap(a, "Lesson 22")
        val file = Robolectric.buildActivity(PlayVideoActivity::class.java, shadowOf(a).nextStartedActivity).setup()
        // A file video goes to PlayVideoActivity with the server's base URL plus its media path as
        // the video id.
        assertEquals(backend.baseUrl + "media/video-22.mp4", file.intent.getStringExtra("PARAM_VIDEO_ID"))
        waitFor { file.get().title == "Lesson 22" }
        // Destroys the player before the next tap.
        file.destroy()
        tap(a, "Lesson 21", R.id.tv_play)
        // tv_play on Lesson 21 opens the YouTube player instead.
        val yt = Robolectric.buildActivity(YTPlayerActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        waitFor { yt.title == "Lesson 21" }
        val guest = open(9)
        tap(guest, "Lesson 21", R.id.tv_play)
        loginOpened(guest)
    }

    /**
     * Opens the screen as a student and taps share on Lesson 22.
     */
    private fun share() = open(2).also { tap(it, "Lesson 22", R.id.tv_share) }

    @Test
    fun shareShowsTheVideosShareCardAndRecordsTheShare() {
        val a = share()
        assertEquals("Thor Classes", dialog().findViewById<TextView>(R.id.alertTitle)!!.text)
        val text = message()
        assertTrue(text.startsWith("Lesson 22\nhttps://thor.example/share/thor-videos?v="))
        // The share is recorded on the server asynchronously, so the test waits for the count to
        // reach 1.
        waitFor { nodes.first { it.name == "Lesson 22" }.shares == 1 }
        confirm()
        idle()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a send intent carrying the same text the dialog showed.
        assertEquals(text, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // On the current SDK, sharing asks for no storage permission.
        assertNull(shadowOf(a).lastRequestedPermission)
    }

    @Test
    fun refusedStoragePermissionShowsTheToastUpToApi28() {
        val a = share()
        // Pretends to run on API 28, where confirming the share first asks for storage permission.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            confirm()
            idle()
        } finally {
            // Runs in finally, so later tests see the restored SDK level even if confirm throws.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0])
        // Denies the permission request, which must lead to the storage toast.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(a.getString(R.string.storage_permission_for_announcements), toast())
    }

    @Test
    fun helpVideoIsShownToTutorsAndOpensTheVideo() {
        val a = open(1)
        waitFor { shown(a, R.id.ll_help_video_container) }
        assertEquals("How to add videos", text(a, R.id.tv_help_video))
        click(a, R.id.ll_help_video_container)
        // Clicking opens the help video's YouTube link.
        assertEquals("https://www.youtube.com/watch?v=thor-help", shadowOf(a).nextStartedActivity.dataString)
        // Students never see the help video.
        assertFalse(shown(open(2), R.id.ll_help_video_container))
    }

    @Test
    fun editRightsFollowOwnershipCoOwnerPermissionAndFreeEditors() {
        // Opens the batch as the tutor and returns [canManageResources, hasEditPermission].
        val rights = { batch: Int -> open(1, batch).fragment.let { listOf(it.canManageResources(), it.hasEditPermission()) } }
        // Batches 1, 2 and 0 allow both rights, and batch 3 allows neither.
        for ((batch, both) in mapOf(1 to true, 2 to true, 3 to false, 0 to true)) assertEquals("batch $batch", listOf(both, both), rights(batch))
        backend.resources.freeEditors.clear()
        // Without free editors, batch 0 still allows editing but no longer managing.
        assertEquals(listOf(false, true), rights(0))
        // A student can never manage resources.
        assertFalse(open(2).fragment.canManageResources())
    }

    @Test
    fun activityResultsRefreshOnlyForTheirRequestCodes() {
        val a = open(1)
        val calls = listCalls
        sheetOption(a, R.id.tv_option_1)
        // A new-folder screen that finishes without a result still triggers exactly one reload.
        runScreen(a, NewFolderActivity::class.java) { it.finish() }
        settle(a)
        assertEquals(calls + 1, listCalls)
        sheetOption(a, R.id.tv_option_2)
        // The add-video and tag screens finishing without a result must not reload, start a page
        // load or change the filter dot.
        runScreen(a, AddResourceActivity::class.java) { it.finish() }
        click(a, R.id.ll_filter)
        runScreen(a, SelectTagsActivity::class.java) { it.finish() }
        assertFalse(a.fragment.viewModel.isPageLoading())
        assertEquals(calls + 1, listCalls)
        assertEquals(R.drawable.ic_filter_outline, filterDot(a))
    }
}
