/*
 * Binds the tab container: five tab buttons, two guidelines and the nav background under a
 * ConstraintLayout root. bind finds the buttons in order and wraps each one with
 * ItemTabButtonBinding.bind. It then finds the guidelines and the background. The first missing
 * view ends the lookup with an exception that names it.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import com.sagacom.lazer1033.R;

/**
 * Holds the five tab buttons, the nav guidelines and the nav background of the tab container.
 */
public final class FragmentTabContainerBinding {

    @NonNull
    public final ConstraintLayout rootView;

    /**
     * The five buttons are numbered in the order of the ids in bind; button i + 1 comes from array
     * slot i.
     */
    public final ItemTabButtonBinding tabContainerButton1, tabContainerButton2, tabContainerButton3,
            tabContainerButton4, tabContainerButton5;

    public final Guideline tabContainerGuidelineBottom;

    public final Guideline tabContainerGuidelineTop;

    public final View tabContainerNavBackground;

    /**
     * Reads slots 0 to 4 of buttons, so the array needs at least five entries, or this throws
     * ArrayIndexOutOfBoundsException. Entries beyond the fifth are ignored.
     */
    public FragmentTabContainerBinding(@NonNull ConstraintLayout rootView, @NonNull ItemTabButtonBinding[] buttons,
                                       @NonNull Guideline tabContainerGuidelineBottom,
                                       @NonNull Guideline tabContainerGuidelineTop,
                                       @NonNull View tabContainerNavBackground) {
        this.rootView = rootView;
        this.tabContainerButton1 = buttons[0];
        this.tabContainerButton2 = buttons[1];
        this.tabContainerButton3 = buttons[2];
        this.tabContainerButton4 = buttons[3];
        this.tabContainerButton5 = buttons[4];
        this.tabContainerGuidelineBottom = tabContainerGuidelineBottom;
        this.tabContainerGuidelineTop = tabContainerGuidelineTop;
        this.tabContainerNavBackground = tabContainerNavBackground;
    }

    @NonNull
    public ConstraintLayout getRoot() { return rootView; }

    public static FragmentTabContainerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                      boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_tab_container, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Button lookups come first, then bottom guideline, top guideline and background. The first
     * view that is absent decides the error message.
     */
    public static FragmentTabContainerBinding bind(@NonNull View rootView) {
        // The order here sets which field each button fills. Swapping two ids swaps the buttons.
        final int[] buttonIds = { R.id.tabContainerButton1, R.id.tabContainerButton2, R.id.tabContainerButton3,
                R.id.tabContainerButton4, R.id.tabContainerButton5 };
        ItemTabButtonBinding[] buttons = new ItemTabButtonBinding[5];
        int id;
        missingId: {
            // The count of 5 matches both arrays and the constructor's five slots. For example, if
            // the third button is missing, the loop breaks at i = 2 with id =
            // R.id.tabContainerButton3.
            for (int i = 0; i < 5; i++) {
                id = buttonIds[i];
                View button = ViewBindings.findChildViewById(rootView, id);
                if (button == null) break missingId;
                // Each found button view is wrapped in its own binding before it is stored.
                buttons[i] = ItemTabButtonBinding.bind(button);
            }
            id = R.id.tabContainerGuidelineBottom;
            Guideline tabContainerGuidelineBottom = ViewBindings.findChildViewById(rootView, id);
            if (tabContainerGuidelineBottom == null) break missingId;
            id = R.id.tabContainerGuidelineTop;
            Guideline tabContainerGuidelineTop = ViewBindings.findChildViewById(rootView, id);
            if (tabContainerGuidelineTop == null) break missingId;
            id = R.id.tabContainerNavBackground;
            View tabContainerNavBackground = ViewBindings.findChildViewById(rootView, id);
            if (tabContainerNavBackground == null) break missingId;
            return new FragmentTabContainerBinding((ConstraintLayout) rootView, buttons, tabContainerGuidelineBottom,
                    tabContainerGuidelineTop, tabContainerNavBackground);
        }
        // id holds the id of the last lookup, which is the one that failed.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
