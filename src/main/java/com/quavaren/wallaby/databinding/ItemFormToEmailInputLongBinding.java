/*
 * Binds the long-text row of a form: the required-mark text, a plain EditText, and a Material
 * TextInputLayout with its TextInputEditText. All four must exist under the LinearLayout root.
 * bind stops at the first one missing and throws with its resource name.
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
 * Holds the required mark and the classic and modern inputs of a long text row of a form.
 */
public final class ItemFormToEmailInputLongBinding {

    @NonNull
    public final LinearLayout rootView;

    public final TextView textFormToEmailRequired;

    public final EditText inputFormToEmailLong;

    public final TextInputLayout inputLayoutFormToEmailLong;

    public final TextInputEditText inputFormToEmailLongModern;

    public ItemFormToEmailInputLongBinding(@NonNull LinearLayout rootView, @NonNull TextView textFormToEmailRequired,
                                        @NonNull EditText inputFormToEmailLong, @NonNull TextInputLayout inputLayoutFormToEmailLong,
                                        @NonNull TextInputEditText inputFormToEmailLongModern) {
        this.rootView = rootView;
        this.textFormToEmailRequired = textFormToEmailRequired;
        this.inputFormToEmailLong = inputFormToEmailLong;
        this.inputLayoutFormToEmailLong = inputLayoutFormToEmailLong;
        this.inputFormToEmailLongModern = inputFormToEmailLongModern;
    }

    @NonNull
    public LinearLayout getRoot() { return rootView; }

    /**
     * Looks the views up in fixed order: required mark, classic input, input layout, modern input.
     * id is set before each lookup so a failure reports the right view.
     */
    public static ItemFormToEmailInputLongBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.text_form_to_email_required;
            TextView textFormToEmailRequired = ViewBindings.findChildViewById(rootView, id);
            if (textFormToEmailRequired == null) break missingId;
            id = R.id.input_form_to_email_long;
            // The classic input is required as well as the Material pair, so a layout that drops
            // either form fails here or below.
            EditText inputFormToEmailLong = ViewBindings.findChildViewById(rootView, id);
            if (inputFormToEmailLong == null) break missingId;
            id = R.id.input_layout_form_to_email_long;
            TextInputLayout inputLayoutFormToEmailLong = ViewBindings.findChildViewById(rootView, id);
            if (inputLayoutFormToEmailLong == null) break missingId;
            id = R.id.input_form_to_email_long_modern;
            TextInputEditText inputFormToEmailLongModern = ViewBindings.findChildViewById(rootView, id);
            if (inputFormToEmailLongModern == null) break missingId;
            // A root that is not a LinearLayout throws ClassCastException.
            return new ItemFormToEmailInputLongBinding((LinearLayout) rootView, textFormToEmailRequired,
                    inputFormToEmailLong, inputLayoutFormToEmailLong, inputFormToEmailLongModern);
        }
        // For example, if only the TextInputLayout is missing, id is
        // R.id.input_layout_form_to_email_long, and its resource name goes into the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
