/*
 * Hosts one ResourcesFragment in the content view and answers its ResourcesHost calls: whether the
 * batch is usable, the title after the data changes, and the filter subtitle.
 */
package app.ui.batch.resources

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import co.thor.app.R

/** The home after login: the org's free study material, or with a PARAM_BATCH_ID extra that batch's resources. */
open class ResourcesActivity : AppCompatActivity(), ResourcesFragment.ResourcesHost {

    lateinit var fragment: ResourcesFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment is reused. Otherwise commitNow attaches a new one before
        // onCreate returns, so fragment is set for the host calls.
        fragment = supportFragmentManager.findFragmentById(android.R.id.content) as? ResourcesFragment
            ?: newFragment().also { supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow() }
    }

    open fun newFragment(): ResourcesFragment {
        // A missing extra reads as 0, which makes the third argument true and builds the
        // free-resources fragment.
        val batchId = intent.getIntExtra(PARAM_BATCH_ID, 0)
        return ResourcesFragment.newInstance(null, null, batchId == 0, batchId)
    }

    /**
     * True for free resources, while batch details are not loaded yet (null differs from 0), or
     * when isActive is anything but 0.
     */
    override fun isBatchEnabled() = fragment.viewModel.isFreeResource() ||
        fragment.viewModel.getBatchDetails()?.isActive != 0

    override fun onDataChanged() {
        title = fragment.viewModel.getBatchDetails()?.name
            ?: getString(if (fragment.viewModel.isFreeResource()) R.string.study_material else R.string.batch_resources)
    }

    override fun updateFilterState(active: Boolean) {
        supportActionBar?.subtitle = if (active) getString(R.string.filtered_by_tags) else null
    }

    companion object {
        const val PARAM_BATCH_ID = "PARAM_BATCH_ID"
    }
}
