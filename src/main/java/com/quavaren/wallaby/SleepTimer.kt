/*
 * Each menu pick looks up its minutes, cancels the pending stop, stores and logs the value, and
 * for a positive value posts a new stop on the main-thread handler. Every listener shares the
 * single stopRunnable, so a new pick always replaces the earlier timer.
 */
package com.quavaren.wallaby

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import com.quavaren.wallaby.util.AnalyticsUtil
import com.quavaren.wallaby.util.AudioManager
import com.sagacom.lazer1033.R

/**
 * The sleep timer: a choice from R.array.sleep_menu stores its minutes (R.array.sleep_menu_values)
 * in "com.quavaren.wallaby.SLEEP_TIMER_SETTING", and the audio stops when they are up; 0 turns
 * the timer off.
 */
object SleepTimer {

    private const val PREF_SLEEP_TIMER = "com.quavaren.wallaby.SLEEP_TIMER_SETTING"
    private val handler = Handler(Looper.getMainLooper())
    private var stopRunnable: Runnable? = null

    @JvmStatic
    fun getListener(context: Context, analyticsUtil: AnalyticsUtil?, audioManager: AudioManager) =
        DialogInterface.OnClickListener { _, which ->
            val minutes = context.resources.getIntArray(R.array.sleep_menu_values)[which]
            val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            // The old stop is cancelled first, so two picks in a row never leave two stops queued.
            stopRunnable?.let(handler::removeCallbacks)
            stopRunnable = null
            prefs.edit().putInt(PREF_SLEEP_TIMER, minutes).apply()
            analyticsUtil?.logEvent(EventTrackerInterface.EventType.SLEEP_TIMER, minutes.toString())
            if (minutes > 0) {
                // For example, 30 minutes gives 30 * 60000L = 1,800,000 ms. The Long math keeps
                // large values from overflowing Int. When it fires, the runnable clears itself,
                // sets the stored value back to 0 and stops audio.
                stopRunnable = Runnable {
                    stopRunnable = null
                    prefs.edit().putInt(PREF_SLEEP_TIMER, 0).apply()
                    audioManager.stop()
                }.also { handler.postDelayed(it, minutes * 60000L) }
            }
        }
}
