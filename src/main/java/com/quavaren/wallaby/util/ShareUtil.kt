package com.quavaren.wallaby.util

import android.app.Activity
import android.content.Intent
import com.quavaren.wallaby.data.Shareable

/** Opens the system share sheet for a shareable item. */
class ShareUtil(private val activity: Activity) {

    fun shareItem(shareable: Shareable) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareable.toString())
        // A chooser with a null title shows the system's default heading and asks every time, even
        // when the user has a default app for text.
        activity.startActivity(Intent.createChooser(send, null))
    }
}
