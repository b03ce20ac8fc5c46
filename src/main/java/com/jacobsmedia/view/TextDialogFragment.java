/*
 * Builds a one-field input dialog from the title, hint and starting text in its arguments. OK
 * reads the field when pressed and passes its current text to the listener, while Cancel just
 * dismisses.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A titled dialog with one text field; OK hands the entered text to {@link #_listener}.
 */
public class TextDialogFragment extends DialogFragment {

    public interface TextDialogFragmentListener {
        void onTextDialogComplete(String text);
    }

    public TextDialogFragmentListener _listener;

    public static TextDialogFragment newInstance(int title, int hint, String text) {
        Bundle args = new Bundle(3);
        args.putInt("title", title);
        args.putInt("hint", hint);
        args.putString("text", text);
        TextDialogFragment fragment = new TextDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        EditText input = new EditText(requireContext());
        // A view saves its state only when it has an id, so this lets the typed text survive the
        // dialog being rebuilt.
        input.setId(android.R.id.edit);
        // The email-address variation asks for a keyboard suited to addresses.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The hint and title arguments are used as string resource ids.
        input.setHint(args.getInt("hint"));
        input.setText(args.getString("text"));
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getInt("title"))
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // With no listener set, OK just closes the dialog and the text is dropped.
                    if (_listener != null) _listener.onTextDialogComplete(input.getText().toString());
                })
                .create();
    }
}
