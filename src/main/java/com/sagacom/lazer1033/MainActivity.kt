package com.sagacom.lazer1033

import android.content.Intent
import androidx.core.content.IntentCompat
import com.quavaren.push.Jacapush
import com.quavaren.push.model.Message
import com.quavaren.wallaby.MainCommonActivity

class MainActivity : MainCommonActivity() {

    /** A tapped push notification carries its message: the push server hears that it was clicked. */
    override fun onCheckIntent(intent: Intent) {
        // Launches whose intent carries no message yield null here, so they report no click.
        IntentCompat.getParcelableExtra(intent, Jacapush.EXTRA_MESSAGE, Message::class.java)?.let { Jacapush.getInstance().onMessageClicked(it) }
    }
}
