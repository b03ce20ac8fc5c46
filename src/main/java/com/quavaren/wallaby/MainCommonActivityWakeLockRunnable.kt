/*
 * Releases the shared alarm wake lock if one is held, then clears the reference.
 */
package com.quavaren.wallaby

class MainCommonActivityWakeLockRunnable : Runnable {

    override fun run() {
        AlarmReceiver.AlarmWakeLock.__wakeLock?.let { wakelock ->
            wakelock.release()
            AlarmReceiver.AlarmWakeLock.__wakeLock = null
        }
    }
}
