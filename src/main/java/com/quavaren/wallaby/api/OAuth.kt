/*
 * Builds the settings for an OAuth-based registration from a JSON config object, reading each
 * value once in the constructor through the base class's setting getters. A missing auth endpoint,
 * token endpoint, redirect URI, scope or client id throws IllegalArgumentException, so a bad
 * config fails when the object is made, not at login. getClient later hands every stored value to
 * a new OAuthClient bound to the calling activity, provider and registration.
 */
package com.quavaren.wallaby.api

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.JsonObject
import com.quavaren.registration.OAuthClient
import com.quavaren.registration.RegistrationClient
import com.quavaren.registration.RegistrationFeatureProvider
import com.quavaren.wallaby.feature.Registration

class OAuth(json: JsonObject) : Api(ApiType.OAUTH, json), RegistrationApi {

    /**
     * true is passed as the fallback, so launch display stays on unless the config turns it off.
     */
    override val showOnLaunch: Boolean = getSettingsBoolean("show_on_launch", true)

    val baseUrl = getSettingString("base_url") ?: "https://appdata.example/"

    val authEndpoint = getSettingString("auth_endpoint")
        ?: throw IllegalArgumentException("missing auth endpoint")
    val tokenEndpoint = getSettingString("token_endpoint")
        ?: throw IllegalArgumentException("missing token endpoint")
    /**
     * An empty string becomes null, so the client gets either a usable endpoint or nothing.
     */
    val endSessionEndpoint = getSettingString("end_session_endpoint")
        ?.takeIf { it.isNotEmpty() }

    val redirectUri = getSettingString("redirect_uri")
        ?: throw IllegalArgumentException("missing redirect uri")
    val postLogoutUri = getSettingString("post_logout_uri")
        ?.takeIf { it.isNotEmpty() }

    val scope = getSettingString("scope")
        ?: throw IllegalArgumentException("missing auth scope")
    val clientId = getSettingString("client_id")
        ?: throw IllegalArgumentException("missing client id")
    /**
     * The secret is optional and may stay null; it also decides the default of isClientAuthUsed,
     * where null and "" both count as no secret.
     */
    val clientSecret = getSettingString("client_secret")

    // defaults to true if there is a secret
    val isClientAuthUsed = getSettingsBoolean("use_client_auth", !clientSecret.isNullOrEmpty())

    // defaults to false
    val isPkceUsed = getSettingsBoolean("use_pkce", false)

    val loggedInMessage = getSettingString("logged_in_message")

    /**
     * Kept as the raw string and passed on as maxDaysWithoutLogin; nothing here parses it.
     */
    val validDays = getSettingString("valid_days")

    override fun getClient(
        activity: AppCompatActivity,
        provider: RegistrationFeatureProvider,
        registration: Registration
    ): RegistrationClient {
        // A new client is made on each call, so each one is tied to the activity passed in.
        return OAuthClient(
            activity,
            provider,
            registration,
            shouldShowOnLaunch = showOnLaunch,
            baseUrl = baseUrl,
            authEndpoint = authEndpoint,
            tokenEndpoint = tokenEndpoint,
            endSessionEndpoint = endSessionEndpoint,
            redirectUri = redirectUri,
            postLogoutUri = postLogoutUri,
            scope = scope,
            clientId = clientId,
            clientSecret = clientSecret,
            isClientAuthUsed = isClientAuthUsed,
            isPkceUsed = isPkceUsed,
            loggedInMessage = loggedInMessage,
            maxDaysWithoutLogin = validDays,
        )
    }

    companion object
}
