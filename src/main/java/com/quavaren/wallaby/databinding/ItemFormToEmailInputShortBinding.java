/*
 * Binds the short-text row of a form: the required-mark text, a plain EditText, and a Material
 * TextInputLayout with its TextInputEditText. All four must exist under the LinearLayout root.
 * bind stops at the first missing view and reports its resource name.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quavaren.wallaby.R;

/**
 * Holds the required mark and the classic and modern inputs of a short text row of a form.
 */
public final class ItemFormToEmailInputShortBinding {

    @NonNull
    public final LinearLayout rootView;

    public final TextView textFormToEmailRequired;

    public final EditText inputFormToEmailShort;

    public final TextInputLayout inputLayoutFormToEmailShort;

    public final TextInputEditText inputFormToEmailShortModern;

    /**
     * Stores the views without checks; bind is the path that makes sure each one exists.
     */
    public ItemFormToEmailInputShortBinding(@NonNull LinearLayout rootView, @NonNull TextView textFormToEmailRequired,
                                        @NonNull EditText inputFormToEmailShort, @NonNull TextInputLayout inputLayoutFormToEmailShort,
                                        @NonNull TextInputEditText inputFormToEmailShortModern) {
        this.rootView = rootView;
        this.textFormToEmailRequired = textFormToEmailRequired;
        this.inputFormToEmailShort = inputFormToEmailShort;
        this.inputLayoutFormToEmailShort = inputLayoutFormToEmailShort;
        this.inputFormToEmailShortModern = inputFormToEmailShortModern;
    }

    @NonNull
    public LinearLayout getRoot() { return rootView; }

    /**
     * Uses the same four-step order as the long row: required mark, classic input, layout, modern
     * input. id tracks the current step for the error message.
     */
    public static ItemFormToEmailInputShortBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.text_form_to_email_required;
            TextView textFormToEmailRequired = ViewBindings.findChildViewById(rootView, id);
            if (textFormToEmailRequired == null) break missingId;
            id = R.id.input_form_to_email_short;
            // The classic EditText is required even where the Material input is also present;
            // without it binding fails.
            EditText inputFormToEmailShort = ViewBindings.findChildViewById(rootView, id);
            if (inputFormToEmailShort == null) break missingId;
            id = R.id.input_layout_form_to_email_short;
            TextInputLayout inputLayoutFormToEmailShort = ViewBindings.findChildViewById(rootView, id);
            if (inputLayoutFormToEmailShort == null) break missingId;
            id = R.id.input_form_to_email_short_modern;
            TextInputEditText inputFormToEmailShortModern = ViewBindings.findChildViewById(rootView, id);
            if (inputFormToEmailShortModern == null) break missingId;
            // A root that is not a LinearLayout throws ClassCastException.
            return new ItemFormToEmailInputShortBinding((LinearLayout) rootView, textFormToEmailRequired,
                    inputFormToEmailShort, inputLayoutFormToEmailShort, inputFormToEmailShortModern);
        }
        // For example, a missing modern input leaves id at R.id.input_form_to_email_short_modern,
        // which names it in the exception.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
