package com.quavaren.wallaby.util

import android.content.Context
import com.sagacom.lazer1033.R

/** The voice-action phrases the app declares in its resources (R.array.voice_actions). */
class ActionsExtractor(context: Context) {
    /**
     * Read once at construction, in the array's resource order.
     */
    val actions: List<String> = context.resources.getStringArray(R.array.voice_actions).toList()
}
