package com.quavaren.push.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Whether this device is subscribed to one topic; Moshi uses topic_id and subscribed as the keys.
 */
@JsonClass(generateAdapter = true)
data class Subscription(
    @Json(name = "topic_id")
    val topicId: String,
    @Json(name = "subscribed")
    val isSubscribed: Boolean
)
