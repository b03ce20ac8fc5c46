/*
 * Binds a yes/no row of a form, whose root is the RadioGroup itself. bind finds the two radio
 * buttons inside the group and throws with the resource name of the first one missing.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.quavaren.wallaby.R;

/**
 * Holds the yes/no radio group of a form row; the group is the row's root.
 */
public final class ItemFormToEmailInputYesNoBinding {

    @NonNull
    public final RadioGroup rootView;

    public final RadioButton radioFormToEmailItemYes;

    public final RadioButton radioFormToEmailItemNo;

    /**
     * The same object as rootView, kept under its own name.
     */
    public final RadioGroup radioGroupFormToEmailItem;

    public ItemFormToEmailInputYesNoBinding(@NonNull RadioGroup rootView, @NonNull RadioButton radioFormToEmailItemYes,
                                            @NonNull RadioButton radioFormToEmailItemNo,
                                            @NonNull RadioGroup radioGroupFormToEmailItem) {
        this.rootView = rootView;
        this.radioFormToEmailItemYes = radioFormToEmailItemYes;
        this.radioFormToEmailItemNo = radioFormToEmailItemNo;
        this.radioGroupFormToEmailItem = radioGroupFormToEmailItem;
    }

    @NonNull
    public RadioGroup getRoot() { return rootView; }

    /**
     * Only the two buttons are looked up, yes first. The group needs no lookup because it is the
     * root.
     */
    public static ItemFormToEmailInputYesNoBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.radio_form_to_email_item_yes;
            RadioButton radioFormToEmailItemYes = ViewBindings.findChildViewById(rootView, id);
            if (radioFormToEmailItemYes == null) break missingId;
            id = R.id.radio_form_to_email_item_no;
            RadioButton radioFormToEmailItemNo = ViewBindings.findChildViewById(rootView, id);
            if (radioFormToEmailItemNo == null) break missingId;
            // A root that is not a RadioGroup throws ClassCastException. This cast runs only after
            // both buttons were found.
            RadioGroup radioGroupFormToEmailItem = (RadioGroup) rootView;
            return new ItemFormToEmailInputYesNoBinding(radioGroupFormToEmailItem, radioFormToEmailItemYes,
                    radioFormToEmailItemNo, radioGroupFormToEmailItem);
        }
        // id names whichever button was not found.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
