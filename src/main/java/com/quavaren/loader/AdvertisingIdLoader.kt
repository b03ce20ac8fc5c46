/*
 * Fetches the advertising id info once on the loader's worker thread and caches it in
 * deliverResult, so later starts redeliver the cached value instead of querying again.
 */
package com.quavaren.loader

import android.content.Context
import android.util.Log
import androidx.loader.content.AsyncTaskLoader
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/** Loads the advertising id info once in the background; null when Play services cannot give it. */
class AdvertisingIdLoader(context: Context) : AsyncTaskLoader<AdvertisingIdClient.Info>(context) {

    private var info: AdvertisingIdClient.Info? = null
    private var loaded = false

    override fun onStartLoading() {
        // deliverResult sets loaded even for a null result, so a failed fetch is redelivered as
        // null and not retried.
        if (loaded) deliverResult(info) else forceLoad()
    }

    /**
     * Any exception from the query becomes a logged null result.
     */
    override fun loadInBackground(): AdvertisingIdClient.Info? = try {
        AdvertisingIdClient.getAdvertisingIdInfo(context)
    } catch (e: Exception) {
        Log.w("AdvertisingIdLoader", "No advertising id: $e")
        null
    }

    override fun deliverResult(data: AdvertisingIdClient.Info?) {
        info = data
        loaded = true
        super.deliverResult(data)
    }
}
