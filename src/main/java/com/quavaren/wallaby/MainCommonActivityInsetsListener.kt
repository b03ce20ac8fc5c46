/*
 * Applies system bar insets to the main toolbar: on each insets dispatch it takes the system bar
 * insets and hands them, together with the header settings, colors, logo and image loader, to
 * ActionBarConfigurator. The click listener passed along uses id 2, which opens or closes the
 * navigation drawer.
 */
package com.quavaren.wallaby

import android.util.Log
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.quavaren.wallaby.data.AppConfig
import com.quavaren.wallaby.util.ActionBarConfigurator

class MainCommonActivityInsetsListener(
    val activity: MainCommonActivity,
    val settings: AppConfig.Settings?,
    val mainTextColor: Int,
    val headerColor: Int,
    val headerSecondColor: Int
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(
        view: View,
        windowInsets: WindowInsetsCompat
    ): WindowInsetsCompat {
        Log.d("MainCommonActivity", "configureActionBar: on apply window insets listener")
        val insets =
            windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        val toolbar = activity.binding.toolbar
        // settings must be non-null, because the !! throws otherwise. The toolbar is
        // reconfigured on every insets dispatch.
        ActionBarConfigurator.configureToolbar(
            activity, toolbar, insets,
            settings!!.tallHeader,
            settings.noTopMenu,
            activity._imageLoader,
            mainTextColor, headerColor, headerSecondColor,
            settings.logo,  // listeners
            MainCommonActivityClickListener(activity, 2)
        )
        // Returns the incoming insets unchanged rather than consuming them.
        return windowInsets
    }
}
