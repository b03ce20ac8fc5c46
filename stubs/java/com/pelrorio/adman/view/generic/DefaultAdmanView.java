/* Stands in for the voice-ad SDK's on-screen ad view: a plain module that never shows anything. */
package com.pelrorio.adman.view.generic;

import android.app.Activity;

public class DefaultAdmanView {
    public DefaultAdmanView(Activity activity) {
    }

    public void close() {
    }
}
