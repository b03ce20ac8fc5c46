package com.quavaren.wallaby.api

import androidx.appcompat.app.AppCompatActivity
import com.quavaren.registration.RegistrationClient
import com.quavaren.registration.RegistrationFeatureProvider
import com.quavaren.wallaby.feature.Registration

/** An api that signs users in: makes the registration client for the registration feature. */
interface RegistrationApi {
    val showOnLaunch: Boolean

    /**
     * AppConfig.getRegistrationApi returns the first api that implements this.
     */
    fun getClient(activity: AppCompatActivity, provider: RegistrationFeatureProvider, registration: Registration): RegistrationClient
}
