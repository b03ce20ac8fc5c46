/*
 * Routes clicks for the main activity, with classId choosing the action: close the drawer and open
 * the sleep timer dialog, toggle the navigation drawer, only close it, toggle audio playback, or
 * show the now-playing screen. Ids 1 and 2 behave the same, as do 4 and 5, and 6 and every
 * unmatched id show now playing.
 */
package com.quavaren.wallaby

import android.view.View
import androidx.core.view.GravityCompat

class MainCommonActivityClickListener(
    val activity: MainCommonActivity,
    val classId: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (classId) {
            0 -> {
                activity.binding.drawerLayout.closeDrawer(GravityCompat.START)
                val sleepTimerDialog = SleepTimerDialogFragment()
                // The close listener with id 2 refreshes the sleep timer label from the stored
                // setting once the dialog closes.
                sleepTimerDialog._closeListener =
                    MainCommonActivityListener(
                        activity,
                        2
                    )
                sleepTimerDialog.show(activity.supportFragmentManager, "sleep timer dialog")
            }

            1 -> {
                // An open drawer is always closed, but it is opened only while
                // _isRegistrationLoginActive is false, so the menu stays shut during that flow.
                if (activity.binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    activity.binding.drawerLayout.closeDrawer(GravityCompat.START)
                } else if (!activity._isRegistrationLoginActive) {
                    activity.binding.drawerLayout.openDrawer(GravityCompat.START)
                }
            }

            2 -> {
                if (activity.binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    activity.binding.drawerLayout.closeDrawer(GravityCompat.START)
                } else if (!activity._isRegistrationLoginActive) {
                    activity.binding.drawerLayout.openDrawer(GravityCompat.START)
                }
            }

            3 -> {
                activity.binding.drawerLayout.closeDrawer(GravityCompat.START)
            }

            4 -> {
                // Acts as a play/stop toggle based on the audio manager's current isPlaying state.
                if (activity.audioManager.isPlaying)
                    activity.audioManager.stop() else activity.audioManager.play()
            }

            5 -> {
                if (activity.audioManager.isPlaying)
                    activity.audioManager.stop() else activity.audioManager.play()
            }

            6 -> {
                activity.showNowPlaying()
            }

            else -> {
                activity.showNowPlaying()
            }
        }
    }
}
