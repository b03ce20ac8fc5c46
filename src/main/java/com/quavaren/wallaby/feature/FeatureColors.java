package com.quavaren.wallaby.feature;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.gson.JsonObject;

/** A feature's colours plus helpers that turn them into state lists and drawables. */
public class FeatureColors {

    public enum ImagePosition { NONE }

    /** Shared scratch value for resolveAttribute (main thread only). */
    public static final TypedValue TYPED_VALUE = new TypedValue();

    public Integer _background, _foreground;
    public int _highlight, _buttonNormal, _buttonText, _titleBackground, _titleText;

    /** From the feature's "colors" object; a missing colour falls back to a related one. */
    public FeatureColors(JsonObject colors) {
        _background = Feature.getSettingColor(colors, "background", Color.WHITE);
        _foreground = Feature.getSettingColor(colors, "foreground", Color.BLACK);
        // Each fallback reads a field set above, so this order matters. With only foreground red,
        // highlight and buttonNormal are red and buttonText is white.
        _highlight = Feature.getSettingColor(colors, "highlight", _foreground);
        _buttonNormal = Feature.getSettingColor(colors, "buttonNormal", _highlight);
        _buttonText = Feature.getSettingColor(colors, "buttonText", _background);
        _titleBackground = Feature.getSettingColor(colors, "titleBackground", _background);
        _titleText = Feature.getSettingColor(colors, "titleText", _foreground);
    }

    public int getBackground() { return _background; }

    public int getForeground() { return _foreground; }

    public int getHighlight() { return _highlight; }

    public int getButtonText() { return _buttonText; }

    public int getTitleBackground() { return _titleBackground; }

    public int getTitleText() { return _titleText; }

    /** Button fill: normal colour, highlight when pressed, faded when disabled. */
    public ColorStateList getButtonBackground() {
        // Disabled fill is buttonNormal at alpha round(0.38 × 255) = 97 (0x61).
        return createColorStateList(_buttonNormal, _highlight, applyAlphaToColor(_buttonNormal, 0.38f), _highlight);
    }

    /** A new rounded button background on each call (one per view). */
    public Drawable getButtonBackgroundDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        // 8 dp from the system metrics; at density 3 that is 24 px.
        drawable.setCornerRadius(8 * Resources.getSystem().getDisplayMetrics().density);
        drawable.setColor(getButtonBackground());
        return drawable;
    }

    /** The colour with alpha = alpha x 255 (0..1), the input taken as opaque. */
    public static int applyAlphaToColor(int color, float alpha) {
        // The input alpha is dropped. For example, applyAlphaToColor(0xFF336699, 0.2f) =
        // 0x33336699.
        return (color & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
    }

    /** A list divider in the given colour at 20% alpha. */
    public static Drawable createDividerDrawable(Resources resources, int color, ImagePosition position) {
        // 0.2 gives alpha 51 (0x33).
        return new ColorDrawable(applyAlphaToColor(color, 0.2f));
    }

    /** States: normal, pressed, disabled, selected. */
    public static ColorStateList createColorStateList(int normal, int pressed, int disabled, int selected) {
        // ColorStateList takes the first matching set, so disabled wins over pressed. The empty
        // set matches everything and must stay last.
        return new ColorStateList(
                new int[][] { { -android.R.attr.state_enabled }, { android.R.attr.state_pressed },
                        { android.R.attr.state_selected }, {} },
                new int[] { disabled, pressed, selected, normal });
    }

    /** Tints a button-like TextView: its text and compound drawables, lighter when pressed. */
    public static void setButtonColor(TextView view, int color) {
        // 0.6 gives alpha 153 (0x99). Pressed and disabled share this faded colour.
        int faded = applyAlphaToColor(color, 0.6f);
        ColorStateList list = createColorStateList(color, faded, faded, color);
        view.setTextColor(list);
        TextViewCompat.setCompoundDrawableTintList(view, list);
    }
}
