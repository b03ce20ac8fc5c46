/* Stands in for the voice-ad SDK's voice module: a plain module with nothing to do. */
package com.pelrorio.adman.voice;

import android.content.Context;

public class AdmanVoice {
    public AdmanVoice(Context context) {
    }
}
