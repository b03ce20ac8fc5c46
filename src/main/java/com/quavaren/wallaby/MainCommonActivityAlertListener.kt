/*
 * Handles alert dialog buttons for the main activity: positive and negative both finish it, while
 * neutral only dismisses the dialog and keeps the activity open.
 */
package com.quavaren.wallaby

import com.jacobsmedia.view.AlertDialogFragment

internal class MainCommonActivityAlertListener(private val activity: MainCommonActivity): AlertDialogFragment.AlertDialogFragmentListener {
    override fun onAlertDialogNegativeButton() {
        activity.finish()
    }

    override fun onAlertDialogNeutralButton(fragment: AlertDialogFragment) {
        fragment.dismiss()
    }

    override fun onAlertDialogPositiveButton() {
        activity.finish()
    }
}
