/*
 * Alarm receiver that swaps in a fresh full wake lock, which also turns the screen on, then starts
 * the app's launch activity in a new task. The lock sits in the AlarmWakeLock singleton so both
 * Java and Kotlin code can release it.
 */
package com.quavaren.wallaby

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

/** On an alarm, wakes the device and opens the app; the activity releases the wake lock once it runs. */
class AlarmReceiver : BroadcastReceiver() {

    object AlarmWakeLock {
        @JvmField
        var __wakeLock: PowerManager.WakeLock? = null

        @JvmStatic
        fun release() {
            __wakeLock?.release()
            __wakeLock = null
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The field holds one lock, so releasing first keeps a repeat alarm from leaving the
        // earlier lock held.
        AlarmWakeLock.release()
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        AlarmWakeLock.__wakeLock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "wallaby:alarm"
        ).apply { acquire() }
        // The launch intent is null when the package has no launcher activity, and then nothing
        // starts.
        context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
