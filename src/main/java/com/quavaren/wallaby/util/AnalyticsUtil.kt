package com.quavaren.wallaby.util

import android.content.Context
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.quavaren.wallaby.EventTrackerInterface
import com.quavaren.wallaby.api.Api
import com.quavaren.wallaby.api.ApiType
import com.quavaren.wallaby.data.AppConfig

/**
 * Sends events to the Google Analytics APIs that the config names; before a config arrives, to
 * those of the "apis" preference the activity keeps from the last one.
 */
class AnalyticsUtil(private val context: Context, private var appConfig: AppConfig?) {

    private val trackers = ArrayList<Tracker>()

    fun setAppConfig(appConfig: AppConfig) {
        this.appConfig = appConfig
        // Emptied so the next initialize builds trackers from the new config.
        trackers.clear()
    }

    fun initialize() {
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val analytics = GoogleAnalytics.getInstance(context)
        // the opt-out is kept by the settings screen; the analytics library does not keep it
        analytics.setAppOptOut(prefs.getBoolean("com.quavaren.wallaby.GOOGLE_ANALYTICS_OPT_OUT", false))
        // The opt-out is applied on every call, before this return. Trackers are built only once
        // until cleared.
        if (trackers.isNotEmpty()) return
        // Config APIs first, else the saved "apis" preference. With neither, no trackers are made
        // and logEvent sends nothing.
        val apis = appConfig?._apis ?: Api.fromJsonString(prefs.getString("apis", null)) ?: return
        apis.filter { it._type == ApiType.GOOGLE_ANALYTICS }
            .mapNotNullTo(trackers) { api -> api.getSettingString("trackingId")?.let { analytics.newTracker(it) } }
    }

    fun shutDown() {
        trackers.clear()
    }

    fun logEvent(eventType: EventTrackerInterface.EventType, vararg arguments: String) {
        // Measurement Protocol fields: hit type, category, action and optional label. A missing
        // action is sent as "".
        val hit = hashMapOf("&t" to "event", "&ec" to eventType.name, "&ea" to (arguments.getOrNull(0) ?: ""))
        arguments.getOrNull(1)?.let { hit["&el"] = it }
        trackers.forEach { it.send(hit) }
    }
}
