/*
 * Shows a padded ProgressBar as an alert dialog's whole content; setIndeterminate must be called
 * before the dialog is created, since onCreateDialog reads the flag once.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A "please wait" dialog holding a spinning progress bar.
 */
public class ProgressDialogFragment extends DialogFragment {
    /**
     * Not stored in the arguments, so it starts false on a recreated fragment.
     */
    private boolean _indeterminate;

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    public void setIndeterminate() {
        _indeterminate = true;
    }

    public void setCancelable() {
        setCancelable(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressBar bar = new ProgressBar(requireContext());
        bar.setIndeterminate(_indeterminate);
        // This is 24 dp in pixels, truncated by the cast: density 2.0 gives 48 px and density 1.5
        // gives 36.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        bar.setPadding(pad, pad, pad, pad);
        return new AlertDialog.Builder(requireContext()).setView(bar).create();
    }
}
