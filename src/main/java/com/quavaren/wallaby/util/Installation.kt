package com.quavaren.wallaby.util

import android.content.Context
import java.util.UUID

/** A stable identifier for this install, made on first use. */
object Installation {

    @JvmStatic
    @Synchronized
    fun getIdentifier(context: Context): String {
        val prefs = context.getSharedPreferences("installation", Context.MODE_PRIVATE)
        // @Synchronized keeps two callers in one process from making different ids. apply writes
        // in the background.
        return prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
    }
}
