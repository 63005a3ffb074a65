/*
 * Holds a splash slide's root view and looks up its image and two text views once, when the
 * binding is constructed.
 */
package app.client.core.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import co.thor.app.R

/** View binding for layout/splash_slide.xml. */
class SplashSlideBinding(val root: View) {
    val ivSplash: ImageView = root.findViewById(R.id.iv_splash)
    val tvSplashText: TextView = root.findViewById(R.id.tv_splash_text)
    val tvSplashSubText: TextView = root.findViewById(R.id.tv_splash_sub_text)

    companion object {
        // Creates the binding from a freshly inflated splash_slide layout.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            SplashSlideBinding(inflater.inflate(R.layout.splash_slide, parent, false).also {
                // The layout is inflated without attaching and added to the parent only when
                // asked; with a null parent nothing is added.
                if (attachToParent) parent?.addView(it)
            })
    }
}
