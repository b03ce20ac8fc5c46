package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plain view standing where the video screen's YouTube player would be.
 */
public class YTPlayerView extends View {
    /**
     * The two-argument constructor lets layouts inflate it; the view draws nothing of its own.
     */
    public YTPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
