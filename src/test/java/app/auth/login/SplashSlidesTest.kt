/*
 * Checks the three splash slides that LoginActivity's pager shows: their texts, sub-texts and the
 * first slide's image. Each page is bound by moving the pager without animation and draining the
 * main looper, then it is read from the pager's inner list.
 */
package app.auth.login

import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import co.thor.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashSlidesTest {

    @Test
    fun launcherShowsTheThreeSlides() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.vp_splash)
        val texts = activity.resources.getStringArray(R.array.splash_revamp_text)
        val subTexts = activity.resources.getStringArray(R.array.splash_revamp_sub_text)
        // The first slide has its own welcome text. Slides 1 and 2 take the first two entries of
        // the text array, while sub-texts follow the slide position directly.
        val expected = listOf("Welcome to " + activity.getString(R.string.app_name), texts[0], texts[1])
        for (position in 0..2) {
            pager.setCurrentItem(position, false)
            // Draining the looper lets the pager lay out and bind the page for the new position.
            shadowOf(Looper.getMainLooper()).idle()
            // A ViewPager2's first child is its RecyclerView, and the holder for the position
            // gives that slide's view.
            val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView
            assertEquals(expected[position], page.findViewById<TextView>(R.id.tv_splash_text).text.toString())
            assertEquals(subTexts[position], page.findViewById<TextView>(R.id.tv_splash_sub_text).text.toString())
            if (position == 0) {
                // Only the first slide's image is checked: it is the launcher icon resource.
                assertEquals(R.mipmap.ic_launcher, shadowOf(page.findViewById<ImageView>(R.id.iv_splash).drawable).createdFromResId)
            }
        }
    }
}
