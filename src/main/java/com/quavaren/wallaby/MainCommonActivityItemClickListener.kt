/*
 * Handles taps on drawer menu entries: a VoiceMenuItem opens the actions dialog, while a Feature
 * is logged as a menu click and shown, the drawer is closed, and every registered menu change
 * listener is notified. Entries that are neither do nothing.
 */
package com.quavaren.wallaby

import android.view.View
import android.widget.AdapterView
import androidx.core.view.GravityCompat
import com.quavaren.wallaby.feature.Feature
import com.quavaren.wallaby.feature.VoiceMenuItem

class MainCommonActivityItemClickListener(val activity: MainCommonActivity) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (activity._menuAdapter.getItem(position) is VoiceMenuItem) activity.showActionsDialog()
        (activity._menuAdapter.getItem(position) as? Feature)?.let { feature ->
            activity.logEvent(EventTrackerInterface.EventType.MENU_CLICK, feature._name)
            // Home-screen features are reached by clearing the back stack rather than through
            // onSelected.
            if (feature._displayType === Feature.DisplayType.HOME_SCREEN) activity.clearBackStack() else feature.onSelected(activity, activity)
            activity.binding.drawerLayout.closeDrawer(GravityCompat.START)
            for (listener in activity._menuChangeListeners) {
                listener.onMenuChange()
            }
        }
    }

}
