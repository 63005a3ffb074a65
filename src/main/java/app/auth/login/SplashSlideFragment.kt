/*
 * Shows one splash slide, where the position from the fragment's arguments picks an image, a
 * heading and a subheading from three parallel lists.
 */
package app.auth.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import co.thor.app.R
import app.client.core.databinding.SplashSlideBinding

class SplashSlideFragment : Fragment() {

    private var position: Int = 0
    /**
     * Assigned in onCreateView; reading binding while this is null throws.
     */
    private var _binding: SplashSlideBinding? = null
    val binding: SplashSlideBinding
        get() = _binding!!

    companion object Factory {
        /**
         * Position is stored in arguments so it is restored when the fragment is recreated.
         */
        fun newInstance(position: Int): SplashSlideFragment {
            return SplashSlideFragment().apply {
                arguments = Bundle().apply {
                    putInt("position", position)
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Without arguments, position stays 0.
            position = it.getInt("position")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        _binding = SplashSlideBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only three images, so position must be 0 to 2, and it must also be a valid index in both
        // text lists.
        val listSplashImages = arrayListOf(R.mipmap.ic_launcher,
        R.drawable.ic_structured_content,
        R.drawable.ic_splash_communication)

        val listSplashText = resources.getStringArray(R.array.splash_revamp_text).toMutableList()
        // The welcome line is inserted at index 0, shifting headings by one relative to the
        // resource array, while subheadings are not shifted.
        listSplashText.add(0,String.format(getString(R.string.welcome_to), getString(com.draw.vj.R.string.app_name)))

        val listSplashSubText = resources.getStringArray(R.array.splash_revamp_sub_text).toMutableList()

        binding.ivSplash.setImageResource(listSplashImages[position])
        binding.tvSplashText.text = listSplashText[position]
        binding.tvSplashSubText.text = listSplashSubText[position]

    }

}
