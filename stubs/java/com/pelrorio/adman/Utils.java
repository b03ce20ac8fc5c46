/* Stands in for the voice-ad SDK's utilities. */
package com.pelrorio.adman;

import android.content.Context;
import android.content.res.Configuration;

public final class Utils {
    private Utils() {
    }

    public static boolean isPortraitOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
