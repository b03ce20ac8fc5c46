/*
 * Keeps drawer-dependent UI in step with the navigation drawer, and both events rebuild the
 * options menu. Opening the drawer schedules the weather fragment's update runnable on its handler
 * and refreshes the sleep timer label. Closing removes that pending runnable from the same handler
 * and cancels any outstanding weather request.
 */
package com.quavaren.wallaby

import android.util.Log
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout
import com.sagacom.lazer1033.R

internal class MainCommonActivityDrawerToggle(val activity: MainCommonActivity, context: MainCommonActivity, drawerLayout: DrawerLayout)
    : ActionBarDrawerToggle(context, drawerLayout, 0, 0){

    override fun onDrawerClosed(drawerView: View) {
        super.onDrawerClosed(drawerView)
        activity.supportInvalidateOptionsMenu()
        activity._weatherFragment?.let {
            Log.d("WeatherFragment", "onClosed")
            it._handler.removeCallbacks(it._updateRunnable)
            it._request?.cancel()
        }
    }

    override fun onDrawerOpened(drawerView: View) {
        super.onDrawerOpened(drawerView)
        activity.supportInvalidateOptionsMenu()
        activity._weatherFragment?.let {
            Log.d("WeatherFragment", "onOpened")
            // Weather counts as enabled when the preference was never stored; when it is disabled
            // the fragment hides its weather view instead.
            if (it._sharedPreferences.getBoolean(
                    "com.quavaren.wallaby.WEATHER_ENABLED",
                    true
                )
            ) {
                // Delays the update until 900000 ms after the last location update, with a floor
                // of 100 ms: an update 600000 ms ago gives a 300000 ms delay, while one 1000000 ms
                // ago gives -100000, so it runs after 100 ms.
                val timeSinceUpdate =
                    System.currentTimeMillis() - it._lastLocationUpdate
                val timeUntilUpdate =
                    900000L - timeSinceUpdate
                it._handler.postDelayed(
                    it._updateRunnable, Math.max(100L, timeUntilUpdate)
                )
            } else it.showWeather(false)
        }
        // The label reads off only when the stored sleep timer setting is 0.
        if (activity.binding.nowPlayingSleepTimer.visibility == View.VISIBLE)
            activity.binding.nowPlayingSleepTimer.setText(
                if (activity._sharedPreferences.getInt(
                        "com.quavaren.wallaby.SLEEP_TIMER_SETTING", 0
                    ) == 0
                ) R.string.feature_sleep_timer_off else R.string.feature_sleep_timer_on
            )
    }
}
