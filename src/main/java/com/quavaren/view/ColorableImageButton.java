package com.quavaren.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button whose image is tinted per state: disabled, pressed, selected or default.
 */
public class ColorableImageButton extends ImageButton {

    public int _defaultColor, _pressedColor, _selectedColor, _disabledColor;

    public ColorableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Applies the four colours; call after changing them. */
    public void onStateChanged() {
        // The first matching state set wins, so disabled beats pressed and pressed beats selected.
        // "-state_enabled" matches a disabled button, and the empty set last is the fallback.
        setImageTintList(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {android.R.attr.state_selected}, {}},
                new int[]{_disabledColor, _pressedColor, _selectedColor, _defaultColor}));
    }
}
