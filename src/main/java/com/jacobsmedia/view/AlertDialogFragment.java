/*
 * Builds an alert dialog from values stored in the fragment's argument Bundle, so a recreated
 * fragment can rebuild the same dialog. The static factories fill the Bundle and onCreateDialog
 * reads it back. Each text comes from its resource id or, when that id is 0, from the matching
 * "...Text" string. Presses go to onClick, which reports positive and negative presses to
 * _listener and then any press to the button listener; cancels go only to the cancel listener.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Title/message dialog with a positive button and an optional negative one, both routed to
 * {@link #_listener}. A resource id of 0 means no title, message or button.
 */
public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public interface AlertDialogFragmentListener {
        void onAlertDialogPositiveButton();

        void onAlertDialogNegativeButton();

        void onAlertDialogNeutralButton(AlertDialogFragment dialog);
    }

    public interface AlertDialogFragmentCancelListener {
        void onCancelled();
    }

    /**
     * Public so callers assign it directly after newInstance; it is not kept in the arguments, so
     * only the instance it was set on reports presses.
     */
    public AlertDialogFragmentListener _listener;
    private AlertDialogFragmentCancelListener _cancelListener, _buttonListener;

    /** OK only; every caller passes false for {@code neutral}, so no neutral button is made. */
    public static AlertDialogFragment newInstance(int title, int message, boolean neutral) {
        return newInstance(title, message, android.R.string.ok, 0, null, null);
    }

    public static AlertDialogFragment newInstance(String title, String message, boolean neutral) {
        // Ids of 0 for title and message make text() fall back to the given strings; OK is the
        // only button.
        return newInstance(0, 0, android.R.string.ok, 0, title, message);
    }

    public static AlertDialogFragment newInstance(int title, int message, int positive, int negative) {
        return newInstance(title, message, positive, negative, null, null);
    }

    private static AlertDialogFragment newInstance(int title, int message, int positive, int negative,
                                                   String titleText, String messageText) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putInt("positive", positive);
        args.putInt("negative", negative);
        args.putString("titleText", titleText);
        args.putString("messageText", messageText);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** Any button press calls {@code listener.onCancelled()}. */
    public void setListener(AlertDialogFragmentCancelListener listener) { _buttonListener = listener; }

    /** Called when the dialog is cancelled (back or a touch outside). */
    public void setCancelListener(AlertDialogFragmentCancelListener listener) { _cancelListener = listener; }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(text(args, "title"))
                .setMessage(text(args, "message"));
        // A 0 id leaves the button out; e.g. the int factory gives positive ok and negative 0, so
        // only OK shows.
        if (args.getInt("positive") != 0) builder.setPositiveButton(args.getInt("positive"), this);
        if (args.getInt("negative") != 0) builder.setNegativeButton(args.getInt("negative"), this);
        return builder.create();
    }

    private CharSequence text(Bundle args, String key) {
        int res = args.getInt(key);
        // For example, key "title" with id 0 returns the "titleText" string, which may be null, so
        // the dialog then has no title.
        return res != 0 ? getText(res) : args.getString(key + "Text");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (_listener != null) {
            if (which == DialogInterface.BUTTON_POSITIVE) _listener.onAlertDialogPositiveButton();
            else if (which == DialogInterface.BUTTON_NEGATIVE) _listener.onAlertDialogNegativeButton();
        }
        // Runs after the _listener dispatch, so both fire for the same press when both are set.
        if (_buttonListener != null) _buttonListener.onCancelled();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Only back or an outside touch arrives here; a button press dismisses without calling
        // onCancel, so a press does not reach _cancelListener.
        super.onCancel(dialog);
        if (_cancelListener != null) _cancelListener.onCancelled();
    }
}
