/*
 * Sets up the toolbar from header settings: it pads the toolbar by the system bar insets, fills it
 * with a two-colour vertical gradient, sizes it, colours the title and navigation icon, and sets
 * the home click. The title stays visible unless both a logo URL and an image loader are given;
 * then the loaded logo replaces it.
 */
package com.quavaren.wallaby.util

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.Insets
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader

/** Styles the activity's toolbar from the config's header settings. */
object ActionBarConfigurator {

    @JvmStatic
    fun configureToolbar(
        activity: AppCompatActivity, toolbar: Toolbar, insets: Insets?, tallHeader: Boolean, noTopMenu: Boolean,
        imageLoader: ImageLoader?, mainTextColor: Int, headerColor: Int, headerSecondColor: Int, logo: String?,
        homeClick: View.OnClickListener
    ) {
        // the header runs under the status bar, so it is padded by the system bar insets
        if (insets != null) toolbar.setPadding(insets.left, insets.top, insets.right, 0)
        toolbar.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(headerColor, headerSecondColor))
        // For example, a tall header at density 2.0 with a 48 px top inset gets 224 + 48 = 272 px,
        // so the part below the inset keeps its full height.
        toolbar.minimumHeight = (toolbar.resources.displayMetrics.density * if (tallHeader) 112 else 56).toInt() + (insets?.top ?: 0)
        toolbar.setTitleTextColor(mainTextColor)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(!noTopMenu)
        // Only an icon the toolbar has at this point is tinted.
        toolbar.navigationIcon?.setTint(mainTextColor)
        toolbar.setOnClickListener(homeClick)
        if (logo.isNullOrEmpty() || imageLoader == null) {
            activity.supportActionBar?.setDisplayShowTitleEnabled(true)
            return
        }
        // the logo stands in place of the title once it has loaded
        imageLoader.get(logo, object : ImageLoader.ImageListener {
            override fun onResponse(response: ImageLoader.ImageContainer, isImmediate: Boolean) {
                // Volley can call back at once with no bitmap before the real load, and skipping
                // that call leaves the title in place until the image arrives.
                val bitmap = response.bitmap ?: return
                toolbar.logo = BitmapDrawable(toolbar.resources, bitmap)
                activity.supportActionBar?.setDisplayShowTitleEnabled(false)
            }

            // A failed load leaves the title as it was.
            override fun onErrorResponse(error: VolleyError?) {}
        })
    }
}
