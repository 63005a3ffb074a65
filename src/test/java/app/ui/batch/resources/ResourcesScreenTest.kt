package app.ui.batch.resources

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.TestSupport.app
import app.TestSupport.signIn
import app.TestSupport.startBackend
import app.TestSupport.waitFor
import app.client.core.ui.base.Resource
import backend.Backend
import co.thor.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResourcesScreenTest {
    private lateinit var backend: Backend

    @Before
    fun start() {
        backend = startBackend()
    }

    @After
    fun stop() {
        backend.stop()
    }

    private fun open(user: Int, batchId: Int = 0): ResourcesActivity {
        signIn(backend, user)
        val intent = Intent(app(), ResourcesActivity::class.java).putExtra(ResourcesActivity.PARAM_BATCH_ID, batchId)
        return Robolectric.buildActivity(ResourcesActivity::class.java, intent).setup().visible().get().also { settle(it) }
    }

    private fun settle(a: ResourcesActivity) = waitFor { a.fragment.viewModel.freeResourcesData.value?.status == Resource.Status.SUCCESS }

    private fun rows(a: Activity): List<View> {
        val root = a.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val list = a.findViewById<RecyclerView>(R.id.rv_resources)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun titles(a: Activity) = rows(a).map { it.findViewById<TextView>(R.id.tv_title).text.toString() }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun listShowsPagesOfFoldersAndVideos() {
        val a = open(1)
        assertEquals(20, titles(a).size)
        assertEquals(listOf("Organic", "Mechanics", "Algebra", "Lesson 22"), titles(a).take(4))
        assertEquals("Total: 25", text(a, R.id.tv_total))
        assertTrue(shown(a, R.id.ll_item_announcements_header))
    }
}
