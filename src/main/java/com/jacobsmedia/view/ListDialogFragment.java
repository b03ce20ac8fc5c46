package com.jacobsmedia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

/**
 * A titled list dialog. Without checked flags a pick goes to _listener and closes the dialog; with
 * them the items can be ticked and OK hands all flags to _multiChoiceListener. A listener lost when
 * the dialog was recreated is taken from the parent fragment.
 */
public class ListDialogFragment extends DialogFragment {
	public interface ListDialogFragmentListener {
		void onListItemSelected(ListDialogFragment fragment, int index);
	}

	public interface ListDialogFragmentMultiChoiceListener {
		void onListItemsSelected(ListDialogFragment fragment, boolean[] checked);
	}

	public ListDialogFragmentListener _listener;
	public ListDialogFragmentMultiChoiceListener _multiChoiceListener;

	public static ListDialogFragment newInstance(@StringRes int title, String[] items) {
		return newInstance(title, items, null);
	}

	public static ListDialogFragment newInstance(@StringRes int title, String[] items, @Nullable boolean[] checked) {
		ListDialogFragment fragment = new ListDialogFragment();
		// Sized for the three keys stored below.
		Bundle args = new Bundle(3);
		args.putInt("title", title);
		args.putStringArray("items", items);
		// A null array selects the single-pick mode, where a pick closes the dialog.
		args.putBooleanArray("checked", checked);
		fragment.setArguments(args);
		return fragment;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		Bundle args = requireArguments();
		String[] items = args.getStringArray("items");
		boolean[] checked = args.getBooleanArray("checked");
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle(args.getInt("title"));
		if (checked == null) {
			// When _listener is null, the parent fragment must implement
			// ListDialogFragmentListener, or the cast fails.
			builder.setItems(items, (dialog, which) -> (_listener != null ? _listener
					: (ListDialogFragmentListener) getParentFragment()).onListItemSelected(this, which));
		} else {
			// Each tick is written into checked, so OK reports the flags as they stand when it is
			// pressed. Cancel reports nothing.
			builder.setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> (_multiChoiceListener != null ? _multiChoiceListener
							: (ListDialogFragmentMultiChoiceListener) getParentFragment()).onListItemsSelected(this, checked));
		}
		return builder.create();
	}
}
