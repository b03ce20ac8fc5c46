package com.quavaren.wallaby

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.sagacom.lazer1033.R

/**
 * Offers the sleep timer's choices, under the title that the config's strings give for the
 * now-playing broadcast's key, and tells _closeListener when it closes.
 */
class SleepTimerDialogFragment : DialogFragment() {

    interface SleepTimerDialogCloseListener {
        fun onSleepTimerDialogClose()
    }

    var _closeListener: SleepTimerDialogCloseListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Only MainCommonActivity may host this dialog; any other activity makes the cast throw.
        val activity = requireActivity() as MainCommonActivity
        return MaterialAlertDialogBuilder(activity)
            .setTitle(activity._appConfig?.getString(activity._lastNowPlayingBroadcast?._timerMenuLabelKey))
            .setItems(R.array.sleep_menu, SleepTimer.getListener(activity, activity._analyticsUtil, activity.audioManager))
            .setNeutralButton(R.string.dialog_cancel_button_label, null)
            .create()
    }

    /**
     * Runs on every close, whether by choice, cancel or back.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        _closeListener?.onSleepTimerDialogClose()
    }
}
