/*
 * Serves three callbacks for the main activity. As an insets listener it pads the menu container
 * for the system bars. As a sleep timer close listener it refreshes the sleep timer label, and as
 * an alert cancel listener it requests notification permission when it is still missing. classId
 * is read only on cancel, and both of its branches do the same thing.
 */
package com.quavaren.wallaby

import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.jacobsmedia.view.AlertDialogFragment
import com.sagacom.lazer1033.R

class MainCommonActivityListener(
    val activity: MainCommonActivity,
    val classId: Int
) : OnApplyWindowInsetsListener,
    SleepTimerDialogFragment.SleepTimerDialogCloseListener,
    AlertDialogFragment.AlertDialogFragmentCancelListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val config = activity._appConfig
        // Full-screen menus are padded on all four sides by the bar sizes; otherwise, or when no
        // config is loaded yet, only the bottom gets the bottom bar inset.
        if (config != null && config._settings.menuFullScreen) {
            activity.binding.menuContainer.setPadding(
                bars.left,
                bars.top,
                bars.right,
                bars.bottom
            )
        } else {
            activity.binding.menuContainer.setPadding(0, 0, 0, bars.bottom)
        }
        return insets
    }

    override fun onCancelled() {
        when(classId) {
            0 -> {
                // Runtime notification permission exists only from Android 13 (TIRAMISU), so older
                // devices skip the request, as do apps without push messaging and apps where the
                // permission is already granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.hasPushMessaging()) {
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        activity.notificationPermissionRequest()
                    }
                }
            }
            else -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.hasPushMessaging()) {
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        activity.notificationPermissionRequest()
                    }
                }
            }
        }
    }

    override fun onSleepTimerDialogClose() {
        // A stored setting of 0 means the timer is off, and a missing key also counts as 0; any
        // other value shows the on text.
        activity.binding.nowPlayingSleepTimer.setText(
            if (activity._sharedPreferences.getInt(
                    "com.quavaren.wallaby.SLEEP_TIMER_SETTING", 0
                ) == 0
            ) R.string.feature_sleep_timer_off else R.string.feature_sleep_timer_on
        )
    }

}
