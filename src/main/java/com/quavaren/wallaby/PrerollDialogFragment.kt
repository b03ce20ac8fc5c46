package com.quavaren.wallaby

import androidx.fragment.app.DialogFragment

/**
 * Preroll/splash dialog; its listener hears when the dialog's image is tapped.
 */
class PrerollDialogFragment : DialogFragment() {
    interface PrerollDialogListener2 {
        fun onImageClicked()
    }
}
