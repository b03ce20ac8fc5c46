/*
 * Carries a device's topic subscription states, serialized by Moshi with the device id as
 * "device_id", and flattened into WorkManager Data by toWorkData and rebuilt by fromWorkData,
 * which reads the same keys back.
 */
package com.quavaren.push.model

import androidx.annotation.Keep
import androidx.work.Data
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class SubscriptionUpdate(
    @Json(name = "device_id")
    val deviceId: String,
    val subscriptions: List<Subscription>
) {
    companion object {
        private const val DATA_DEVICE_ID = "DEVICE_ID"
        private const val DATA_COUNT = "COUNT"
        private const val DATA_TOPIC_ID = "TOPIC_ID_"
        private const val DATA_SUBSCRIBED = "SUBSCRIBED_"

        @JvmStatic
        fun fromWorkData(data: Data): SubscriptionUpdate {
            // A missing count reads as 0, giving an empty subscription list.
            val count = data.getInt(DATA_COUNT, 0)
            // A missing device id becomes an empty string rather than null.
            val deviceId = data.getString(DATA_DEVICE_ID).orEmpty()
            val subscriptions = (0 until count).map { index ->
                val topicId = data.getString("${DATA_TOPIC_ID}$index").orEmpty()
                // Absent index keys fall back to an empty topic id and false.
                val isSubscribed = data.getBoolean("${DATA_SUBSCRIBED}$index", false)

                Subscription(topicId, isSubscribed)
            }

            return SubscriptionUpdate(deviceId, subscriptions)
        }
    }

    // Each subscription is stored under index-suffixed keys, with the total in DATA_COUNT.
    fun toWorkData(): Data = Data.Builder()
        .putString(DATA_DEVICE_ID, deviceId)
        .putInt(DATA_COUNT, subscriptions.size)
        .apply {
            // Two subscriptions, for example, write COUNT 2 plus TOPIC_ID_0, SUBSCRIBED_0,
            // TOPIC_ID_1 and SUBSCRIBED_1.
            for ((index, subscription) in subscriptions.withIndex()) {
                putString("${DATA_TOPIC_ID}$index", subscription.topicId)
                putBoolean("${DATA_SUBSCRIBED}$index", subscription.isSubscribed)
            }
        }
        .build()
}
