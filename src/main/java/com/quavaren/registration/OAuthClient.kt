/*
 * Runs an OAuth 2.0 authorization-code login for the app's registration feature, opening the
 * authorization and end-session pages in Custom Tabs and receiving their redirects through
 * handleIntent. A returned code is exchanged for tokens with Retrofit, and only the refresh token
 * is kept, in encrypted preferences under "rt", together with the PKCE verifier "cv" and the last
 * full login time "lfa". On construction a stored refresh token marks the user logged in at once
 * and is then refreshed in the background, so that state can flip back to false. Login state and
 * loading state are exposed as StateFlows. The welcome fragment is added, found again by tag and
 * removed through the activity's fragment manager.
 */
package com.quavaren.registration

import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.lifecycle.lifecycleScope
import androidx.security.crypto.EncryptedSharedPreferences
import com.google.gson.Gson
import com.quavaren.wallaby.WallabyCommonApplication
import com.quavaren.wallaby.feature.Registration
import com.jacobsmedia.view.AlertDialogFragment
import com.sagacom.lazer1033.R
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Calendar
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.create

/**
 * Configuration is passed as plain constructor values; clientSecret is only used when
 * isClientAuthUsed is true, and the PKCE fields only when isPkceUsed is true.
 */
class OAuthClient(
    activity: AppCompatActivity,
    provider: RegistrationFeatureProvider,
    registration: Registration,
    private val shouldShowOnLaunch: Boolean,
    baseUrl: String,
    private val authEndpoint: String,
    private val tokenEndpoint: String,
    private val endSessionEndpoint: String?,
    private val redirectUri: String,
    private val postLogoutUri: String?,
    private val scope: String,
    private val clientId: String,
    private val clientSecret: String?,
    private val isClientAuthUsed: Boolean,
    private val isPkceUsed: Boolean,
    val loggedInMessage: String?,
    maxDaysWithoutLogin: String?,
) : RegistrationClient(activity, provider, registration) {

    /**
     * Holds "cv", "rt" and "lfa"; encrypted keys and values, so the file content is not readable
     * as plain preferences.
     */
    private val sharedPreferences: SharedPreferences
    private val retrofit: Retrofit
    private val service: OAuthService
    /**
     * Lazy so the converter is only built when a token call fails; it parses the error body into
     * the same TokenResponse type, and the result is only logged.
     */
    private val serviceConverter: Converter<ResponseBody, OAuthService.TokenResponse> by lazy {
        retrofit.responseBodyConverter<OAuthService.TokenResponse>(OAuthService.TokenResponse::class.java, arrayOf())
    }

    /**
     * Private mutable copies, with read-only views for observers; all writes happen in this class.
     */
    private val _isUserLoggedIn = MutableStateFlow(false)
    val isUserLoggedIn = _isUserLoggedIn.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    /**
     * Stays null until startSession runs, and handleRefreshFailure shows no welcome screen while
     * it is null.
     */
    private var loginFragmentContainerId: Int? = null
    private var didStartSession = false
    private var loginFragment: OAuthLoyaltyFragment? = null
    /**
     * Kept in memory and in "cv" so a token exchange after process recreation still sends the
     * verifier that produced the challenge.
     */
    private var lastCodeVerifier: String? = null

    init {
        // A null, non-numeric, zero or negative setting leaves maxLoginDays at or below 0, which
        // turns off the inactivity check below.
        val maxLoginDays = try { maxDaysWithoutLogin?.toInt() ?: 0 } catch (_: NumberFormatException) { 0 }
        val appContext = activity.applicationContext
        val keyScheme = EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV
        val valueScheme = EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        sharedPreferences = EncryptedSharedPreferences.create(
            "OAuthPrefs",
            "OAuthPrefs",
            appContext,
            keyScheme,
            valueScheme
        )
        // Reuses the application's OkHttp client when the application is a
        // WallabyCommonApplication, and otherwise builds a default one.
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .callFactory((activity.application as? WallabyCommonApplication)?.getOkHttpClient() ?: OkHttpClient.Builder().build())
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
        service = retrofit.create()
        Log.d(TAG, "OAuthClient initialized")
        lastCodeVerifier = sharedPreferences.getString("cv", null)
        sharedPreferences.getString("rt", null)?.also {
            if (maxLoginDays > 0) {
                val last = Calendar.getInstance().apply {
                    timeInMillis = sharedPreferences.getLong("lfa", 0L)
                }
                val now = Calendar.getInstance()
                // Counts calendar days, not 24-hour periods; within one year the difference of
                // day-of-year values is taken, and abs keeps it positive even if "lfa" lies ahead
                // of now.
                val daysSinceLastLogin = if (last.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                    abs(last.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR))
                } else {
                    var lateDate: Calendar
                    var earlyDate: Calendar           // we want earlyDate before lateDate
                    if (last.get(Calendar.YEAR) > now.get(Calendar.YEAR)) {
                        lateDate = last.clone() as Calendar
                        earlyDate = now.clone() as Calendar
                    } else {
                        lateDate = now.clone() as Calendar
                        earlyDate = last.clone() as Calendar
                    }

                    // Example: last is day 364 of a 365-day year and now is day 2 of the next
                    // year; days starts at 2, the loop adds 365 for the earlier year giving 367,
                    // and subtracting 364 gives 3.
                    var days = lateDate.get(Calendar.DAY_OF_YEAR)
                    while (lateDate.get(Calendar.YEAR) > earlyDate.get(Calendar.YEAR)) {
                        lateDate.add(Calendar.YEAR, -1)
                        days += lateDate.getActualMaximum(Calendar.DAY_OF_YEAR)
                    }
                    // A missing "lfa" reads as 0, the epoch, so the count is very large and the
                    // token is dropped whenever a limit is set.
                    days - earlyDate.get(Calendar.DAY_OF_YEAR)
                }
                // An expired token is deleted and the user stays logged out; no refresh is
                // attempted.
                if (daysSinceLastLogin > maxLoginDays) {
                    sharedPreferences.edit {
                        remove("rt")
                    }
                    return@also
                }
            }
            // The user is shown as logged in before the refresh finishes; tryRefreshToken sets the
            // flag back to false if the server rejects the token.
            _isUserLoggedIn.value = true
            onUserLevelChanged()
            activity.lifecycleScope.launch {
                tryRefreshToken(it)
            }
        }
        // Picks up a welcome fragment the fragment manager restored, so back handling and closing
        // still see it.
        findWelcomeFragment()
    }

    /**
     * Only the first call can ask the provider to show the welcome screen at launch, and only when
     * no valid stored login was found; every later call passes false.
     */
    override fun startSession() {
        Log.d(TAG, "startSession ${if (didStartSession) "already started" else "first time"}")
        loginFragmentContainerId = R.id.mainFullscreenContent
        if (!didStartSession) {
            didStartSession = true
            provider.onSessionStarted(shouldShowOnLaunch && !_isUserLoggedIn.value)
        } else {
            provider.onSessionStarted(false)
        }
    }

    /**
     * Clears the verifier and refresh token both in memory and on disk, but "lfa" is left as it
     * is.
     */
    fun finishLogOut() {
        Log.d(TAG, "finish log out")
        lastCodeVerifier = null
        sharedPreferences.edit {
            remove("cv")
            remove("rt")
        }
        _isUserLoggedIn.update { false }
        onUserLevelChanged()
    }

    /**
     * Only drops the reference; the fragment itself is not removed here.
     */
    override fun endSession() {
        Log.d(TAG, "endSession")
        loginFragment = null
    }

    override fun handleIntent(intent: Intent) {
        intent.data?.also { uri ->
            if (uri.toString().startsWith(redirectUri)) {
                Log.d(TAG, "Auth result redirect: ${uri.forLogging()}")
                // This is a result from authorization
                uri.getQueryParameter("code")?.also { code ->
                    activity.lifecycleScope.launch {
                        tryGetToken(code)
                    }
                    return
                } ?: run {
                    // Without a code, an access_denied error gets its own message.
                    if ("access_denied" == uri.getQueryParameter("error")) {
                        Log.d(TAG, "show access denied")
                        AlertDialogFragment.newInstance(0, R.string.oauth_permission_denied, false)
                            .show(activity.supportFragmentManager, "oauth alert")
                        return
                    } else if (postLogoutUri != redirectUri || uri.getQueryParameter("error") != null) {
                        Log.d(TAG, "show token error")
                        AlertDialogFragment.newInstance(0, R.string.oauth_token_failed, false)
                            .show(activity.supportFragmentManager, "oauth alert")
                        return
                    }
                }
            }
            // Also reached for URIs that do not match redirectUri at all.
            if (postLogoutUri != null && uri.toString().startsWith(postLogoutUri)) {
                Log.d(TAG, "Logout redirect: ${uri.forLogging()}")
                activity.lifecycleScope.launch {
                    finishLogOut()
                }
            }
        }
    }

    /**
     * Consumes the back press only while a welcome fragment exists, looking it up by tag first in
     * case the reference was lost; closing it also calls loginFinished.
     */
    override fun onBackPressed(): Boolean {
        if (loginFragment == null) findWelcomeFragment()
        loginFragment?.also {
            closeWelcome()
            return true
        }
        return false
    }

    private fun handleRefreshFailure() {
        Log.d(TAG, "handle refresh failure")
        // Runs after the refresh-failure dialog is dismissed or cancelled. The welcome screen is
        // shown only if startSession has set a container, launch display is enabled, and no
        // welcome fragment appeared during the 500 ms wait.
        activity.lifecycleScope.launch {
            delay(10)
            onUserLevelChanged()

            val containerId = loginFragmentContainerId ?: return@launch
            if (!shouldShowOnLaunch) return@launch
            delay(500)
            if (loginFragment == null) {
                showWelcomeInternal(containerId)
            }
        }
    }

    override fun showWelcome() {
        Log.d(TAG, "showWelcome")
        showWelcomeInternal(R.id.mainFullscreenContent)
    }

    private fun findWelcomeFragment() {
        val frag = activity.supportFragmentManager
            .findFragmentByTag(FRAGMENT_TAG_WELCOME) as? OAuthLoyaltyFragment
        if (frag != null) loginFragment = frag
    }

    /**
     * allowStateLoss lets the commit go through even after the activity state is saved, rather
     * than throwing; the tag is what findWelcomeFragment searches for.
     */
    private fun showWelcomeInternal(containerId: Int) {
        val frag = OAuthLoyaltyFragment()
        activity.supportFragmentManager.commit(allowStateLoss = true) {
            add(containerId, frag, FRAGMENT_TAG_WELCOME)
        }
        loginFragment = frag
        provider.loginStarted()
    }

    /**
     * loginFinished is called even when no welcome fragment was found.
     */
    fun closeWelcome() {
        if (loginFragment == null) findWelcomeFragment()
        Log.d(TAG, "closeWelcome ${if (loginFragment != null) "had login fragment" else ""}")
        loginFragment?.also {
            activity.supportFragmentManager.commit(allowStateLoss = true) {
                remove(it)
            }
            loginFragment = null
        }
        provider.loginFinished()
    }

    /**
     * Returns a new instance that is not tracked in loginFragment, so closeWelcome and back
     * handling do not act on it.
     */
    override fun getLoyaltyFragment(): Fragment = OAuthLoyaltyFragment()

    override fun isLoggedIn(): Boolean {
        return isUserLoggedIn.value
    }

    /**
     * Opens the end session page in a custom tab.
     */
    fun startLogOut() {
        activity.lifecycleScope.launch {
            delay(10)

            // Forces the colour fully opaque: a background of 0x00336699 becomes 0xFF336699.
            val toolbarColor = feature.colors.background or 0xFF000000.toInt()

            val customTabBuilder = CustomTabsIntent.Builder().apply {
                setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(toolbarColor)
                        .build()
                )
                setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                setUrlBarHidingEnabled(true)
                setShowTitle(true)
            }.build()

            // With no end-session endpoint the logout finishes locally at once and no tab is
            // opened; otherwise local state is cleared later, when the post-logout redirect
            // reaches handleIntent.
            val endUri = Uri.parse(endSessionEndpoint ?: return@launch finishLogOut()).buildUpon().apply {
                appendQueryParameter("client_id", clientId)
                // Left out when no post-logout URI is configured, in which case no redirect
                // reaches handleIntent and the stored token is not cleared here.
                postLogoutUri?.let { appendQueryParameter("post_logout_redirect_uri", it) }
            }.build()
            Log.d(TAG, "End session URI: ${endUri.forLogging()}")
            customTabBuilder.launchUrl(activity, endUri)
        }
    }

    /**
     * Opens the authorization page in a custom tab. With PKCE, the verifier is stored first, since
     * the redirect may come back to a new process.
     */
    fun startLogIn() {
        // The state parameter is not added; scope and redirect_uri are sent exactly as configured.
        val uri = Uri.parse(authEndpoint).buildUpon().apply {
            appendQueryParameter("client_id", clientId)
            appendQueryParameter("redirect_uri", redirectUri)
            appendQueryParameter("response_type", "code")
            appendQueryParameter("scope", scope)
            if (isPkceUsed) {
                val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                // 32 random bytes encode to a 43-character URL-safe verifier with no padding or
                // line breaks.
                val verifier = Base64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }, flags)
                lastCodeVerifier = verifier
                // commit = true writes synchronously, so the verifier is on disk before the
                // browser opens and the process can be killed.
                sharedPreferences.edit(commit = true) { putString("cv", verifier) }
                // The S256 challenge is the SHA-256 of the ASCII verifier, 32 bytes encoded with
                // the same flags to 43 characters.
                val challenge = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
                appendQueryParameter("code_challenge", Base64.encodeToString(challenge, flags))
                appendQueryParameter("code_challenge_method", "S256")
            }
        }.build()
        Log.d(TAG, "Auth URI: ${uri.forLogging()}")
        activity.lifecycleScope.launch {
            delay(10)
            // Share state is turned off and the title shown; the URL bar hiding used for logout is
            // not set here.
            CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(feature.colors.background or 0xFF000000.toInt()).build())
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setShowTitle(true)
                .build().launchUrl(activity, uri)
        }
    }

    /** Tells the user when there is no network to sign in with. */
    fun checkNetwork() {
        // A missing ConnectivityManager, no active network or a network without the internet
        // capability all lead to the alert; a network that claims internet but cannot reach it
        // passes.
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) != true) {
            AlertDialogFragment.newInstance(0, R.string.oauth_no_network, false)
                .show(activity.supportFragmentManager, "oauth alert")
        }
    }

    private suspend fun tryGetToken(code: String?) {

        Log.d(TAG, "Start get token")

        // Both the success and failure paths below reach the reset of this flag, since every
        // exception except cancellation is caught inside the update.
        _isLoading.updateAndGet { true }
        // The whole token exchange runs inside update, so the login flag only changes once the
        // call returns. Any exception but cancellation counts as not logged in.
        _isUserLoggedIn.update {
            try {
                val tokenResponse = service.getToken(
                    url = tokenEndpoint,
                    auth = if (isClientAuthUsed) OAuthService.buildClientAuth(clientId, clientSecret) else null,
                    clientId = if (isClientAuthUsed) null else clientId,
                    grant_type = "authorization_code",
                    redirect_uri = redirectUri,
                    code = code,
                    code_verifier = if (isPkceUsed) lastCodeVerifier else null,
                )
                if (tokenResponse.isSuccessful) {
                    val body = tokenResponse.body()
                    if (body != null) {
                        Log.d(TAG, "tryGetToken Response received")
                        // A successful reply counts as a login only when it carries a refresh
                        // token; an access token alone leaves the user logged out.
                        val token = body.refreshToken
                        if (token != null) {
                            sharedPreferences.edit {
                                putString("rt", token)
                                // This timestamp is what the inactivity check in init measures
                                // from; refreshes do not update it.
                                putLong("lfa", System.currentTimeMillis()) // last full authorization
                            }
                            true
                        } else {
                            sharedPreferences.edit {
                                remove("rt")
                            }
                            false
                        }
                    } else {
                        Log.d(TAG, "tryGetToken Empty Response")
                        false
                    }
                } else {
                    // The parsed error body is only used for the log line; a parse failure logs
                    // and yields null.
                    val error = tokenResponse.errorBody()?.let {
                        try {
                            serviceConverter.convert(it)
                        } catch (e: IOException) {
                            Log.d(TAG, "Failed converting error response", e)
                            null
                        }
                    }
                    Log.d(TAG, "tryGetToken Failed: ${tokenResponse.code()} ${tokenResponse.message()}: $error")
                    false
                }
            } catch (t: Exception) {
                // Cancellation is rethrown so a cancelled lifecycle scope stops the coroutine
                // rather than being reported as a login failure.
                if (t is CancellationException) throw t
                Log.d(TAG, "tryGetToken Failed", t)
                false
            }
        }

        _isLoading.updateAndGet { false }
        // On success login state is announced and the welcome fragment closed; any failure shows
        // the token error dialog and leaves the welcome screen open.
        if (_isUserLoggedIn.value) {
            onUserLevelChanged()
            closeWelcome()
        } else {
            Log.d(TAG, "show token error")
            AlertDialogFragment.newInstance(0, R.string.oauth_token_failed, false)
                .show(activity.supportFragmentManager, "oauth alert")
        }
    }

    private suspend fun tryRefreshToken(currentToken: String?) {

        Log.d(TAG, "Start refresh token")

        // The verifier is only needed for a code exchange, so it is discarded once a refresh token
        // is in use.
        lastCodeVerifier = null
        sharedPreferences.edit {
            remove("cv")
        }

        _isLoading.updateAndGet { true }
        _isUserLoggedIn.update {
            try {
                val tokenResponse = service.refreshToken(
                    url = tokenEndpoint,
                    auth = if (isClientAuthUsed) OAuthService.buildClientAuth(clientId, clientSecret) else null,
                    clientId = if (isClientAuthUsed) null else clientId,
                    grant_type = "refresh_token",
                    refresh_token = currentToken,
                )
                if (tokenResponse.isSuccessful) {
                    val body = tokenResponse.body()
                    if (body != null) {
                        Log.d(TAG, "tryRefreshToken Response received")
                        // Falls back to the token that was sent when the reply carries none.
                        val token = body.refreshToken ?: currentToken
                        if (token != null) {
                            // The stored token is replaced because the server may rotate it on
                            // refresh; a reply without one keeps the current token.
                            sharedPreferences.edit {
                                putString("rt", token)
                            }
                            true
                        } else {
                            sharedPreferences.edit {
                                remove("rt")
                            }
                            false
                        }
                    } else {
                        Log.d(TAG, "tryRefreshToken Empty Response")
                        false
                    }
                } else {
                    // On an HTTP error the stored "rt" is kept; it is only removed when no token
                    // is left at all.
                    val error = tokenResponse.errorBody()?.let {
                        try {
                            serviceConverter.convert(it)
                        } catch (e: IOException) {
                            Log.d(TAG, "Failed converting error response", e)
                            null
                        }
                    }
                    Log.d(TAG, "tryRefreshToken Failed: ${tokenResponse.code()} ${tokenResponse.message()}: $error")
                    false
                }
            } catch (t: Exception) {
                if (t is CancellationException) throw t
                Log.d(TAG, "tryRefreshToken Failed", t)
                false
            }
        }
        _isLoading.updateAndGet { false }
        // A failed refresh shows a dialog, and both listener callbacks lead to
        // handleRefreshFailure, which may show the welcome screen again.
        if (!_isUserLoggedIn.value) {
            Log.d(TAG, "show refresh error")
            AlertDialogFragment.newInstance(0, R.string.oauth_refresh_failed, false).apply {
                setListener(object : AlertDialogFragment.AlertDialogFragmentCancelListener {
                    override fun onCancelled() {
                        handleRefreshFailure()
                    }
                })
                setCancelListener { handleRefreshFailure() }
            }.show(activity.supportFragmentManager, "oauth alert")
        }
    }
    companion object {
        private const val TAG = "OAuthClient"
        private const val FRAGMENT_TAG_WELCOME = "com.quavaren.registration.OAUTH_WELCOME"

        /**
         * Rebuilds the URI with the same parameters but replaces the values of "code" and
         * "code_challenge" with their lengths, so a 20-character code is logged as HIDDEN(20);
         * getQueryParameter reads from the receiver URI, not from the cleared builder.
         */
        private fun Uri.forLogging(): Uri {
            return buildUpon().clearQuery().apply {
                for (name in queryParameterNames) {
                    when (name) {
                        "code" -> appendQueryParameter(name, "HIDDEN(${getQueryParameter(name)?.length ?: 0})")
                        "code_challenge" -> appendQueryParameter(name, "HIDDEN(${getQueryParameter(name)?.length ?: 0})")
                        else -> appendQueryParameter(name, getQueryParameter(name))
                    }
                }
            }.build()
        }
    }
}
