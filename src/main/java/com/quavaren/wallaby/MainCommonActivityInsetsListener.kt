package com.quavaren.wallaby

import android.util.Log
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.quavaren.wallaby.data.AppConfig
import com.quavaren.wallaby.util.ActionBarConfigurator

class MainCommonActivityInsetsListener(
    val activity: MainCommonActivity,
    val settingsHolder: AppConfig.Settings?,
    val value1: Int,
    val value2: Int,
    val value3: Int
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(
        view: View,
        windowInsets: WindowInsetsCompat
    ): WindowInsetsCompat {
        Log.d("MainCommonActivity", "configureActionBar: on apply window insets listener")
        val insets =
            windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        val toolbar = activity.binding.toolbar
        // settingsHolder must be non-null, because the !! throws otherwise. The toolbar is
        // reconfigured on every insets dispatch.
        ActionBarConfigurator.configureToolbar(
            activity, toolbar, insets,
            settingsHolder!!.tallHeader,
            settingsHolder.noTopMenu,
            activity._imageLoader,
            value1, value2, value3,
            settingsHolder.logo,  // listeners
            MainCommonActivityClickListener(activity, 2)
        )
        // The insets are returned unconsumed.
        return windowInsets
    }
}
