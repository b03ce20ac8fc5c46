/*
 * Hosts the app's main screen: a drawer menu, a toolbar, a content area and a now-playing strip,
 * all driven by an AppConfig fetched with Volley. onCreate inflates one of two layouts behind
 * BindingWrapper and builds the auth info and the config endpoint. onResumeFragments queues the
 * config request. onResponse, or onErrorResponse when a cached config exists, then styles the
 * action bar, menu, home and bottom navigation. When the status allows, it also starts
 * registration, pending deep links, the splash ad and a prompt chain of record-audio then
 * notification permission that leads to onPromptsDone. The show* methods place feature fragments
 * in the home container, the main content area or a separate FragmentContainerActivity.
 */
package com.quavaren.wallaby

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.media.session.PlaybackState
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.TIRAMISU
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import androidx.core.view.updatePadding
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.NetworkImageView
import com.facebook.FacebookSdk
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.quavaren.loader.AdvertisingIdLoader
import com.quavaren.registration.RegistrationClient
import com.quavaren.registration.RegistrationFeatureProvider
import com.quavaren.view.ColorableImageButton
import com.quavaren.volley.AuthRequest
import com.quavaren.volley.VolleyErrorWithCachedResponse
import com.quavaren.volley.VolleyProvider
import com.quavaren.wallaby.api.Api
import com.quavaren.wallaby.api.ApiType
import com.quavaren.wallaby.api.Facebook
import com.quavaren.wallaby.data.AppConfig
import com.quavaren.wallaby.data.Shareable
import com.quavaren.wallaby.databinding.ActivityMainBinding
import com.quavaren.wallaby.databinding.ActivityMainFullMenuBinding
import com.quavaren.wallaby.feature.Feature
import com.quavaren.wallaby.feature.FeatureColors
import com.quavaren.wallaby.feature.FeatureContainerFragment
import com.quavaren.wallaby.feature.FeatureSupportInterface
import com.quavaren.wallaby.feature.FeatureWithNav
import com.quavaren.wallaby.feature.MenuChangeListener
import com.quavaren.wallaby.feature.VoiceMenuItem
import com.quavaren.wallaby.util.ActionBarConfigurator
import com.quavaren.wallaby.util.ActionsExtractor
import com.quavaren.wallaby.util.AnalyticsUtil
import com.quavaren.wallaby.util.AudioManager
import com.quavaren.wallaby.util.Installation
import com.quavaren.wallaby.util.NowPlayingBroadcast
import com.quavaren.wallaby.util.ShareUtil
import com.jacobsmedia.view.AlertDialogFragment

import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Calendar
import java.util.HashSet
import java.util.Random
import java.util.stream.Collectors

/**
 * Abstract base activity; onCheckIntent is the open hook a subclass can override. The activity
 * itself acts as the Volley listener for AppConfig and as the loader callback for the advertising
 * ID. It also implements the feature, share, event, back-button, registration and Play Services
 * interfaces that fragments call back into.
 */
@Suppress("PrivatePropertyName")
abstract class MainCommonActivity : AppCompatActivity(), Response.Listener<AppConfig>,
    Response.ErrorListener, LoaderManager.LoaderCallbacks<AdvertisingIdClient.Info>, FeatureSupportInterface,
    ShareProvider, VolleyProvider, EventTrackerInterface, BackButtonInterceptorInterface,
    RegistrationFeatureProvider, PlayServicesSupportProvider {

    /**
     * Created in onCreate. onResume, onStop and onResponse dereference it with !!, so they rely on
     * onCreate having run first.
     */
    var _analyticsUtil: AnalyticsUtil? = null
    /**
     * Null until the first successful onResponse, and many methods return early while it is null.
     * onResumeFragments requests a config only while this is null, so a stored config is never
     * refetched by the same instance.
     */
    var _appConfig: AppConfig? = null
    /**
     * Built in onCreate from string resources and the installation identifier, then handed to
     * every AppConfig request.
     */
    var _authInfo: AuthRequest.AuthInfo? = null
    /**
     * Set true in onResumeFragments and false in onSaveInstanceState. While it is false,
     * onResponse drops the config and showHome skips clearing the back stack, because fragment
     * transactions after the state is saved throw IllegalStateException.
     */
    var _canDoFragments = false
    /**
     * Only configureActionBar creates this, and only for a new config, so every other use is
     * null-checked.
     */
    var _drawerToggle: ActionBarDrawerToggle? = null
    /**
     * Set by configureHome. When it is a FeatureContainerFragment, back presses, clearBackStack
     * and content display go through its child fragment manager and display deque.
     */
    var _homeFragment: Fragment? = null
    var _homeFeature: Feature? = null
    var _imageLoader: ImageLoader? = null
    /**
     * Pairs with the next field. startResolutionForResult sets both, and onActivityResult forwards
     * only a result whose request code matches this one.
     */
    var _playServicesResolutionRequestCode = 0
    var _playServicesResolutionFragment: Fragment? = null
    /**
     * Created in onResponse when the config has both a registration API and a registration
     * feature. onSessionError resets it to null, so callers must null-check it.
     */
    var _registrationClient: RegistrationClient? = null
    var _requestQueue: RequestQueue? = null
    var _shareUtil: ShareUtil? = null
    lateinit var _sharedPreferences: SharedPreferences
    /**
     * Holds a feature link that arrived before the config. onResponse posts it back to
     * showFeatureFromLink, which clears it once the config exists.
     */
    var _showFeatureFromLink: String? = null
    /**
     * Built in onCreate from the server, API version, site name and version code; used only for
     * the config request.
     */
    var _wallabyAppConfigEndpoint: String? = null
    /**
     * Set by configureMenu when weather is enabled and location permissions are declared.
     * onPromptsDone posts its update runnable.
     */
    var _weatherFragment: WeatherFragment? = null
    lateinit var audioManager: AudioManager
    lateinit var _menuAdapter: MenuItemAdapter
    lateinit var actionsExtractor: ActionsExtractor
    /**
     * Makes onResumeFragments handle each intent once, even across repeated resumes. onNewIntent
     * resets it so a fresh intent is handled.
     */
    var _hasSeenIntent = false
    /**
     * A set, so registering the same listener twice keeps a single entry.
     */
    val _menuChangeListeners = HashSet<MenuChangeListener>()
    /**
     * Used as a stack: add puts a listener at the front and onBackPressed peeks the front, so the
     * most recently added interceptor handles back.
     */
    val _backButtonInterceptors = ArrayDeque<BackButtonInterceptorInterface.OnBackButtonInterceptedInterface>()
    /**
     * Latest now-playing broadcast, or null when none has arrived. While null, the AudioManager
     * callbacks leave the strip alone and showNowPlaying does nothing.
     */
    var _lastNowPlayingBroadcast: NowPlayingBroadcast? = null
    // The start-up prompts (record audio after the splash, then notifications) are not answered yet
    var _promptsPending = true
    /**
     * True between loginStarted and loginFinished. While true, the drawer stays locked closed,
     * options items are hidden and back moves the task to the background.
     */
    var _isRegistrationLoginActive = false
    /**
     * Main-thread handler used to defer recreate, invalidateOptionsMenu, link handling,
     * registration intents and the wake-lock release.
     */
    val _handler = Handler(Looper.getMainLooper())
    /**
     * Wraps whichever of the two layout bindings onCreate inflated; see BindingWrapper.
     */
    lateinit var binding: BindingWrapper
    /**
     * Read once in onCreate and kept for this instance. A config that changes the menu style
     * triggers recreate rather than changing this value.
     */
    var fullMenu = false

    // broadcast receiver for now playing broadcast
    val _nowPlayingBroadcastReceiver = object : NowPlayingBroadcast.NowPlayingBroadcastReceiver() {

        // Stores the broadcast so later playback-state changes and showNowPlaying can reuse its
        // texts, image and fragment, then shows the strip.
        override fun onReceive(broadcast: NowPlayingBroadcast) {

            _lastNowPlayingBroadcast = broadcast

            // just turn it on, as we shouldn't receive these after we no longer have a NowPlayingFragment (i.e. after turning it off)
            if (binding.activityMainBinding != null) {

                binding.activityMainBinding!!.menuPlayerContainer.visibility = View.VISIBLE
            } else {

                binding.activityMainFullMenuBinding!!.menuPlayerContainer.visibility = View.VISIBLE
            }
            // Example: while audioManager reports playing, the strip shows _playingText; otherwise
            // it shows _stoppedText.
            binding.nowPlayingDescription.text = if (audioManager.isPlaying) broadcast._playingText else broadcast._stoppedText
            val imageUrl = broadcast._imageUrl
            // A null or empty image URL hides the image instead of loading anything.
            if (TextUtils.isEmpty(imageUrl)) {

                binding.nowPlayingImage.visibility = View.GONE
            } else {

                binding.nowPlayingImage.visibility = View.VISIBLE
                // The NetworkImageView loads the URL through the shared Volley ImageLoader.
                binding.nowPlayingImage.setImageUrl(imageUrl, _imageLoader)
            }
        }
    }

    /**
     * Built at field initialisation with this activity. isSplashAdComplete reads its active flag
     * and queues runnables on it, checkSplashAd starts it, and onActivityResult forwards results
     * to it.
     */
    val _splashAdManager = SplashAdManager(this)

    /**
     * Builds the UI and the request data but fetches nothing: the config request waits for
     * onResumeFragments, after _canDoFragments is true. The order matters: prefs before inflating,
     * Volley before AuthInfo users, and analytics before audioManager.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // Runs before super.onCreate so the window draws behind the system bars. That is why the
        // insets listeners installed later pad the toolbar, menu and content area.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // manage activity view with view binding
        _sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The default false selects the ordinary drawer layout on a first launch.
        fullMenu = _sharedPreferences.getBoolean("full_screen_menu", false)
        Log.d(TAG, "onCreate: fullMenu = $fullMenu, appconfig is ${if (_appConfig != null) "set" else "not set"}")
        // Exactly one of the two bindings is inflated. Each BindingWrapper accessor picks
        // whichever is non-null.
        binding = if (_sharedPreferences.getBoolean("full_screen_menu", false)) {

            BindingWrapper(ActivityMainFullMenuBinding.inflate(layoutInflater))
        } else {

            BindingWrapper(ActivityMainBinding.inflate(layoutInflater))
        }
        // The root of whichever binding was inflated becomes the content view.
        setContentView(
            if (binding.activityMainBinding != null) {
                binding.activityMainBinding!!.root
            } else {
                binding.activityMainFullMenuBinding!!.root
            }
        )

        // handle clicks on the menu
        binding.menuListView.onItemClickListener = MainCommonActivityItemClickListener(this)

        // handle clicks on the now playing stuff
        binding.nowPlayingPlayButton.setOnClickListener { showNowPlaying() }
        (if (binding.activityMainBinding != null) {
            binding.activityMainBinding!!.nowPlayingTitle
        } else {
            binding.activityMainFullMenuBinding!!.nowPlayingTitle
        }).setOnClickListener { showNowPlaying() }
        // The image, description, title and play button all open the last broadcast's feature
        // through showNowPlaying.
        binding.nowPlayingImage.setOnClickListener { showNowPlaying() }
        binding.nowPlayingDescription.setOnClickListener { showNowPlaying() }

        // handle clicks on the now playing sleep timer
        binding.nowPlayingSleepTimer.setOnClickListener(MainCommonActivityClickListener(this, 0))

        // initialize our loader for the Advertising ID
        val loaderManager = LoaderManager.getInstance(this)
        // Loader id 0 with this activity as callbacks. The loaded advertising ID info arrives in
        // onLoadFinished, which hands it to the application.
        loaderManager.initLoader(0, null, this)

        // initialize full menu close button
        if (fullMenu) {
            // The full-screen menu drawer is stretched to the whole display width.
            val params = binding.menuContainer.layoutParams
            params.width = resources.displayMetrics.widthPixels
            binding.menuContainer.layoutParams = params
            // This close button exists only in the full-menu layout, which is why the lookup
            // happens inside the fullMenu check.
            findViewById<View>(R.id.button_full_menu_close).setOnClickListener {
                binding.drawerLayout.closeDrawer(GravityCompat.START)
            }
        }

        // set action bar
        val toolbar = binding.toolbar
        // The toolbar becomes the support action bar, so configureActionBar and loginStarted can
        // change it through supportActionBar.
        delegate.setSupportActionBar(toolbar)

        // Initialize Volley
        initializeVolley()
        // Reads this app's own package info. NameNotFoundException is rethrown unchecked so
        // packageInfo stays non-null.
        val packageInfo: PackageInfo = try {

            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {

            // this should never happen
            throw RuntimeException(e)
        }
        // getIdentifier returns 0 when no such string resource exists. In that case the site name
        // falls back to the real package name.
        val altPackageId = resources.getIdentifier("settings_alternate_package_name", "string", packageName)
        val siteName = if (altPackageId != 0) {

            getString(altPackageId)
        } else {

            packageInfo.packageName
        }

        // build auth info
        val wallabyKey = getString(R.string.wallaby_key)
        val wallabySecret = getString(R.string.wallaby_secret)
        // Per-installation identifier from Installation; it is part of the auth info sent with the
        // config request.
        val installationIdentifier = Installation.getIdentifier(this)
        val siteShortName = getString(R.string.app_name)
        val siteVersion = packageInfo.versionName
        val libName = getString(R.string.wallaby_library_name)
        // The library version string is built by formatting the version-code resource into the
        // version format resource.
        val libVersion = getString(R.string.wallaby_library_version_format, getString(R.string.wallaby_version_code))
        _authInfo = AuthRequest.AuthInfo(wallabyKey, wallabySecret, installationIdentifier, siteShortName, siteVersion, libName, libVersion)
        val rootEndpoint = getString(R.string.wallaby_server)
        val apiVersion = getString(R.string.wallaby_api_version)
        val siteVersionCode = packageInfo.versionCode
        // The config URL is built from the format resource with four arguments: root endpoint, API
        // version, site name and package versionCode.
        _wallabyAppConfigEndpoint = getString(R.string.wallaby_appconfig_endpoint_format, rootEndpoint, apiVersion, siteName, siteVersionCode)

        // initialize event logging
        _analyticsUtil = AnalyticsUtil(this, null)
        // Analytics is initialised here and again in onResume and onResponse; onStop shuts it
        // down.
        _analyticsUtil!!.initialize()

        // setup menu and actions/intents
        actionsExtractor = ActionsExtractor(this)
        // The list of voice action phrases read here decides whether showActionsDialog has
        // anything to show and whether configureMenu adds a voice item.
        Log.d(TAG, "actionsExtractor ${actionsExtractor.actions}")

        // create audioManager
        audioManager = object : AudioManager(this, this, true) {

            // Example: STATE_BUFFERING counts as playing, so the button is selected and
            // _playingText is shown. STATE_PAUSED counts as stopped and hides the image.
            override fun onPlaybackStateChanged(playbackState: Int) {

                // playback states: none, stopped, paused and error show as stopped; the rest as playing
                when (playbackState) {
                    PlaybackState.STATE_NONE, PlaybackState.STATE_STOPPED, PlaybackState.STATE_PAUSED, PlaybackState.STATE_ERROR -> {

                        if (_lastNowPlayingBroadcast != null) {

                            binding.nowPlayingPlayButton.isSelected = false
                            binding.nowPlayingDescription.text = _lastNowPlayingBroadcast!!._stoppedText
                            binding.nowPlayingImage.visibility = View.GONE
                        }
                    }

                    PlaybackState.STATE_PLAYING, PlaybackState.STATE_FAST_FORWARDING, PlaybackState.STATE_REWINDING, PlaybackState.STATE_BUFFERING -> {

                        if (_lastNowPlayingBroadcast != null) {

                            binding.nowPlayingPlayButton.isSelected = true
                            binding.nowPlayingDescription.text = _lastNowPlayingBroadcast!!._playingText
                            // When playing, the image is shown again only if the broadcast has a
                            // URL. A stopped state always hides it.
                            if (!TextUtils.isEmpty(_lastNowPlayingBroadcast!!._imageUrl)) {

                                binding.nowPlayingImage.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }

            // On connection, the strip is rebuilt from isPlaying, because a playback-state change
            // may not follow.
            override fun onConnected() {

                if (_lastNowPlayingBroadcast != null) {

                    if (isPlaying) {

                        binding.nowPlayingPlayButton.isSelected = true
                        binding.nowPlayingDescription.text = _lastNowPlayingBroadcast!!._playingText
                        if (!TextUtils.isEmpty(_lastNowPlayingBroadcast!!._imageUrl)) {

                            binding.nowPlayingImage.visibility = View.VISIBLE
                        }
                    } else {

                        binding.nowPlayingPlayButton.isSelected = false
                        binding.nowPlayingDescription.text = _lastNowPlayingBroadcast!!._stoppedText
                        binding.nowPlayingImage.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Lazily copies the shared queue and image loader from the application. The application must
     * implement VolleyProvider, or the cast throws ClassCastException.
     */
    fun initializeVolley() {

        if (_requestQueue == null) {

            _requestQueue = (application as VolleyProvider).requestQueue
        }
        if (_imageLoader == null) {

            _imageLoader = (application as VolleyProvider).imageLoader
        }
    }

    /**
     * Calls initializeVolley first, so the shared queue is returned even when this getter runs
     * before onCreate's own call.
     */
    override fun getRequestQueue(): RequestQueue? {

        initializeVolley()
        return _requestQueue
    }

    override fun getImageLoader(): ImageLoader? {

        initializeVolley()
        return _imageLoader
    }

    /**
     * The drawer toggle gets the first chance, so the home/up item opens and closes the drawer.
     * Any other item goes to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        var handled = false
        if (_drawerToggle != null && _drawerToggle!!.onOptionsItemSelected(item)) {

            handled = true
        } else if (super.onOptionsItemSelected(item)) {

            // Handle your other action bar items...
            handled = true
        }
        return handled
    }

    /**
     * Syncs the toggle icon with the drawer's restored open or closed state after onCreate. The
     * toggle is null until a config has been applied.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // sync the drawer toggle state
        if (_drawerToggle != null) {

            _drawerToggle!!.syncState()
        }
    }

    /**
     * Replaces the stored intent and clears _hasSeenIntent, so the next onResumeFragments handles
     * the new intent's deep link.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        _hasSeenIntent = false
    }

    /**
     * Called once per unseen intent at the end of onResumeFragments, after the built-in deep-link
     * and registration handling. It does nothing by default.
     */
    open fun onCheckIntent(intent: Intent) {}

    /**
     * cancelAll(this) cancels requests tagged with this activity, such as the config request. If
     * the config had not arrived, _appConfig stays null and onResumeFragments requests it again.
     */
    override fun onStop() {
        super.onStop()
        _requestQueue!!.cancelAll(this)
        _analyticsUtil!!.shutDown()
    }

    /**
     * Returns to the home state in two places: the activity's back stack, then the home
     * container's child stack and display deque. showHome, showFeatureFromLink, showNowPlaying and
     * the menu-item branches of showFeatureFragment rely on this.
     */
    fun clearBackStack() {

        // remove any entries from main fragment manager
        var fragmentManager = supportFragmentManager
        // Popping up to and including the first entry returns to the base state.
        if (fragmentManager.backStackEntryCount > 0) {

            // An empty stack is skipped because getBackStackEntryAt(0) would throw.
            val entry = fragmentManager.getBackStackEntryAt(0)
            fragmentManager.popBackStack(entry.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }

        // if we have a feature container fragment, remove any entries from inside it
        if (_homeFragment is FeatureContainerFragment) {

            fragmentManager = (_homeFragment as FeatureContainerFragment).childFragmentManager
            if (fragmentManager.backStackEntryCount > 0) {

                val entry = fragmentManager.getBackStackEntryAt(0)
                fragmentManager.popBackStack(entry.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }

            // clear its display history too
            (_homeFragment as FeatureContainerFragment)._displayDeque.clear()
        }
    }

    /**
     * Back is routed in a fixed order. It goes to the newest interceptor, else closes an open
     * drawer, else to the registration client. During login it backgrounds the task. Otherwise it
     * pops one child entry of the home container, and only when that stack is empty does it fall
     * through to super.
     */
    override fun onBackPressed() {

        if (!_backButtonInterceptors.isEmpty()) {

            // Only the front interceptor is told, and back goes no further.
            _backButtonInterceptors.peekFirst()!!.onBackButtonIntercepted()
        } else if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {

            binding.drawerLayout.closeDrawer(GravityCompat.START)
        } else if (_registrationClient != null && _registrationClient!!.onBackPressed()) {

            // nada
        } else if (_isRegistrationLoginActive) {

            // During login, back sends the whole task to the background, so the user cannot leave
            // the login flow into the app.
            moveTaskToBack(true)
        } else {

            // pop inside the feature container fragment first
            val homeFragment = _homeFragment
            if (homeFragment is FeatureContainerFragment) {

                val childFragmentManager = homeFragment.childFragmentManager
                if (childFragmentManager.backStackEntryCount > 0) {

                    // The child pop and removeFirst keep the container's back stack and its
                    // display deque in step: one entry leaves each.
                    childFragmentManager.popBackStack()
                    val displayDeque = homeFragment._displayDeque
                    if (!displayDeque.isEmpty()) {

                        displayDeque.removeFirst()
                    }
                    return
                }
            }
            super.onBackPressed()
        }
    }

    /**
     * Every result goes to the registration client and the splash ad manager. The Play Services
     * fragment gets it only when the request code matches, and its reference is cleared after any
     * result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // pass back to registration client
        if (_registrationClient != null) {

            _registrationClient!!.onActivityResult(requestCode, resultCode, data)
        }

        // pass back to possible Google Play Services activity
        if (_playServicesResolutionFragment != null &&
            requestCode == _playServicesResolutionRequestCode
        ) {

            _playServicesResolutionFragment!!.onActivityResult(requestCode, resultCode, data)
        }

        // clear reference to the fragment
        _playServicesResolutionFragment = null
        _splashAdManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Returns null when the application does not implement AdvertisingIdInterface.
     */
    override fun getAdvertisingId(): String? {
        return if (application is AdvertisingIdInterface) {

            (application as AdvertisingIdInterface).getAdvertisingId()
        } else {

            null
        }
    }

    override fun getRegistrationClient(): RegistrationClient? {
        return _registrationClient
    }

    /**
     * Returns false when there is no config, so the default unit is then not Celsius.
     */
    override fun isDefaultWeatherUnitCelcius(): Boolean {
        val appConfig = _appConfig
        return appConfig != null && appConfig._settings.celsius
    }

    /**
     * The push manager is passed only when the application implements PushManagerInterface,
     * otherwise null.
     */
    override fun getApiOfType(type: ApiType): Api? {

        val pushManager: PushManagerInterface? =
            if (application is PushManagerInterface) {
                application as PushManagerInterface?
            } else {
                null
            }

        return ApiType.getApiOfType(type, _appConfig, pushManager)
    }

    override fun logEvent(eventType: EventTrackerInterface.EventType, vararg arguments: String) {
        // The safe call makes logging a no-op before onCreate has created the analytics helper.
        _analyticsUtil?.logEvent(eventType, *arguments)
    }

    /**
     * The ShareUtil is created on first use and then reused.
     */
    override fun shareItem(shareable: Shareable) {
        if (_shareUtil == null) {

            _shareUtil = ShareUtil(this)
        }
        _shareUtil!!.shareItem(shareable)
    }

    override fun getStoreUrl(): String? {
        return _appConfig?._settings?.storeUrl
    }

    /**
     * Only AUDIO_PLAYER features are returned, or an empty list when there is no config.
     */
    override fun getFeaturesOfType(): ArrayList<Feature> {

        return _appConfig?.getFeaturesOfType(Feature.FeatureType.AUDIO_PLAYER) ?: ArrayList<Feature>(0)
    }

    /**
     * Uses the home container's own content height. Otherwise it uses the measured height of the
     * main content view, or 0 when that view is missing.
     */
    override fun getContentAreaHeight(): Int {

        return if (_homeFragment is FeatureContainerFragment) {

            (_homeFragment as FeatureContainerFragment).contentAreaHeight
        } else {

            findViewById<View>(R.id.mainFullscreenContent)?.height ?: 0
        }
    }

    override fun getFeaturesWithParent(parentId: Int): ArrayList<Feature> {

        return _appConfig?.getFeaturesWithParent(parentId) ?: ArrayList<Feature>(0)
    }

    /**
     * Each voice phrase gets one of three example formats, picked at random, filled with the app
     * name and the phrase, then joined one per line. With no phrases, no dialog is shown.
     */
    override fun showActionsDialog() {

        // get features for voice actions
        if (!actionsExtractor.actions.isEmpty()) {

            // The drawer's parent is passed only so the layout params resolve; false keeps the
            // view detached until the dialog takes it.
            val contentView = LayoutInflater.from(this).inflate(
                R.layout.dialog_actions_available, binding.drawerLayout.parent as ViewGroup, false
            )
            val appName = getString(R.string.app_name)
            val random = Random()

            val formatKeys = intArrayOf(

                R.string.action_example_1_format,
                R.string.action_example_2_format,
                R.string.action_example_3_format
            )

            contentView.findViewById<TextView>(R.id.text_actions_dialog_phrases)
                .text = actionsExtractor.actions
                .stream()
                .map { phrase ->
                    String.format(
                        getString(formatKeys[random.nextInt(formatKeys.size)]),
                        appName,
                        phrase
                    )
                }.collect(Collectors.joining("\n"))

            MaterialAlertDialogBuilder(this).apply {

                setView(contentView)
                setPositiveButton(android.R.string.ok, null)
            }.create().show()
        }
    }

    /**
     * Returns true only when a splash ad was started. In that case the caller skips the immediate
     * permission prompts, and onSplashAdComplete carries them on later. Playing audio, a missing
     * ad, a show within the last 30 minutes, the hour limit or a wifi-only rule each give false.
     */
    fun checkSplashAd(): Boolean {

        // Requires a config. Both callers, onResponse and onResumeFragments, reach here only with
        // _appConfig set.
        val splashAd = _appConfig!!._settings.splashAd

        // no splash ads if we are playing audio
        if (splashAd != null && !audioManager.isPlaying) {

            // check time restrictions
            val limitType = splashAd.limitHours
            val lastTime = _sharedPreferences.getLong(PREF_SPLASH_AD_TIMESTAMP, 0)
            val now = System.currentTimeMillis()
            // 30 * 60 * 1000 = 1,800,000 ms. A stored time of 0, meaning never shown, always
            // passes this gap.
            if (lastTime + 30 * 60 * 1000 < now) { // never show more often than 30 minutes
                if (limitType != 0) {

                    // A limit of -1 allows one show per fresh launch. The flag is cleared so later
                    // checks in the same process fall to the next branch, where -1 <= 0 returns
                    // false.
                    if (limitType == -1 && (application as WallabyCommonApplication)._freshLaunch) {

                        // only once per launch
                        (application as WallabyCommonApplication)._freshLaunch = false
                    } else if (limitType <= 0 || lastTime + (limitType.toLong() * 60 * 60 * 1000) >= now) {

                        return false
                    }
                }

                // check wifi restrictions
                if (splashAd.isWifiOnly && !checkWifi()) {

                    return false
                }

                // The timestamp is stored before start is called, so it is updated even if the
                // manager then declines to start.
                _sharedPreferences.edit().putLong(PREF_SPLASH_AD_TIMESTAMP, now)
                    .apply()
                return _splashAdManager.start(_appConfig!!._settings)
            }
        } else {

            Log.d(TAG, "checkSplashAd media service ${if (audioManager.isPlaying) "playing" else "not playing"}")
        }
        return false
    }

    /**
     * Returns true only for an active network that has internet, is not metered and runs over
     * ethernet or wifi. Any missing service, network or capabilities gives false.
     */
    private fun checkWifi(): Boolean {

        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return false
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) &&
                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
    }

    /**
     * Continues the start-up prompts after a splash ad, with the same order as onResponse. The
     * record-audio prompt comes first when the config enables it. The notification prompt comes
     * next on Android 13+ with push messaging. Otherwise the prompts are finished.
     */
    fun onSplashAdComplete() {

        val permission = Manifest.permission.RECORD_AUDIO
        if (_appConfig != null &&
            ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED &&
            _appConfig!!.isPelrorioEnabled
        ) {

            pelrorioPermissionRequest()
        } else if (SDK_INT >= TIRAMISU &&
            hasPushMessaging() &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {

            notificationPermissionRequest()
        } else {

            onPromptsDone()
        }
    }

    /**
     * While an ad is active, the runnable is queued on the manager and false is returned. With no
     * ad active, true is returned and the runnable is not stored, so the caller runs it itself.
     */
    override fun isSplashAdComplete(readyRunnable: Runnable?): Boolean {

        val isActive = _splashAdManager.active
        if (isActive) {

            readyRunnable?.let { _splashAdManager.onCompleteRunnables.add(it) } // run once the splash ad completes
        }
        return !isActive
    }

    override fun registerMenuChangeListener(listener: MenuChangeListener) {
        _menuChangeListeners.add(listener)
    }

    override fun unregisterMenuChangeListener(listener: MenuChangeListener) {
        _menuChangeListeners.remove(listener)
    }

    /**
     * Adding at the front makes the newest interceptor the one onBackPressed notifies.
     */
    override fun addBackButtonInterceptor(listener: BackButtonInterceptorInterface.OnBackButtonInterceptedInterface) {

        _backButtonInterceptors.addFirst(listener)
    }

    /**
     * Removes the first occurrence. A null or unknown listener leaves the deque unchanged.
     */
    override fun removeBackButtonInterceptor(listener: BackButtonInterceptorInterface.OnBackButtonInterceptedInterface?) {
        _backButtonInterceptors.remove(listener)
    }

    /**
     * Does nothing while fragment transactions are not allowed, because clearBackStack pops back
     * stacks.
     */
    override fun showHome() {

        if (_canDoFragments) {

            clearBackStack()
        }
    }

    /**
     * Applies a fetched or cached config. State-heavy work happens only when the config differs
     * from the stored one. Action bar, menu, home and bottom navigation are then configured, and
     * the status decides whether the app is blocked, needs an update or carries on with
     * registration, links, splash ad and prompts.
     */
    override fun onResponse(response: AppConfig) {

        // The config is dropped after onSaveInstanceState. When no config is stored yet, the next
        // onResumeFragments requests it again.
        if (!_canDoFragments) {

            return
        }

        // see if we have something new
        var isNewConfig = false
        // Uses AppConfig equality, so an equal config fetched again keeps isNewConfig false and
        // skips re-filtering, re-saving and rebuilding the navigation.
        if (response != _appConfig) {

            isNewConfig = true
            _appConfig = response
            (application as WallabyCommonApplication).appConfig = response

            // initialize facebook, if configured
            val facebook: Facebook? = response._apis?.firstOrNull { it is Facebook } as? Facebook
            if (facebook != null) {
                FacebookSdk.setApplicationId(facebook._applicationId)
            }

            // start registration, if configured
            val registrationApi = _appConfig!!.getRegistrationApi()
            if (registrationApi != null) {

                val feature = _appConfig!!.getRegistrationFeature()
                if (feature != null) {

                    _registrationClient = registrationApi.getClient(this, this, feature)
                }
            }
            // Features are filtered for the current client, which may be null. Menu, home and
            // bottom navigation read the filtered list when it exists.
            response.filterFeatures(_registrationClient)
            _analyticsUtil!!.setAppConfig(response)

            // save any Apis
            _sharedPreferences.edit().putString(PREF_APIS, Api.toJsonString(response._apis)).apply()
        }

        // in all cases re-set up analytics
        _analyticsUtil!!.initialize()

        // don't re-configure app if nothing new
        Log.d(TAG, "onResponse: pre configureActionBar")
        // Passes isNewConfig, so an unchanged config leaves the toolbar as it is.
        configureActionBar(isNewConfig)
        // Status 0 blocks the app and status 3 forces an update; in both cases nothing else is
        // configured. Status 2 offers an optional update and then carries on like any other
        // status.
        when (response._status) {

            // The disabled dialog cannot be cancelled. Its only action calls quit, which stops
            // audio and finishes the activity.
            0 -> {

                // app is disabled
                val disabledDialog =
                    AlertDialogFragment.newInstance(R.string.app_name, R.string.app_disabled_message, false)
                disabledDialog._listener = object : AlertDialogFragment.AlertDialogFragmentListener {

                    override fun onAlertDialogPositiveButton() {

                        quit()
                    }

                    override fun onAlertDialogNegativeButton() {}
                    override fun onAlertDialogNeutralButton(dialog: AlertDialogFragment?) {}
                }
                disabledDialog.setCancelable(false)
                disabledDialog.show(supportFragmentManager, "alert")
            }

            // A required update shows the blocking dialog and skips menu, home, registration and
            // prompts.
            3 -> showUpdateDialog(true)

            else -> {

                if (response._status == 2) {

                    showUpdateDialog(false)
                }
                configureMenu(isNewConfig)
                configureHome(isNewConfig)
                configureBottomNav(isNewConfig)
                // When the config's menu style differs from the stored preference, the preference
                // is saved and the activity is recreated after 100 ms. The rest of this branch is
                // skipped; the new instance starts with no config, requests it again and inflates
                // the other layout.
                if (response._settings.menuFullScreen != _sharedPreferences.getBoolean("full_screen_menu", false)) {

                    _sharedPreferences.edit().putBoolean("full_screen_menu", response._settings.menuFullScreen).apply()
                    Log.d(TAG, "recreate: changing full screen menu to ${response._settings.menuFullScreen}")
                    _handler.postDelayed({

                        recreate()
                    }, 100)
                } else {

                    // The session starts on each applied config. A registration intent saved
                    // before the config arrived is handed over on the next main-loop turn and then
                    // cleared.
                    if (_registrationClient != null) {

                        _registrationClient!!.startSession()
                        if (intentForRegistration != null) {

                            _handler.post {
                                _registrationClient?.handleIntent(intentForRegistration)
                                intentForRegistration = null
                            }
                        }
                    } else {

                        // Without a registration client, a saved registration intent is dropped.
                        intentForRegistration = null
                    }

                    // handle any feature shortcuts
                    if (_showFeatureFromLink != null) {

                        Log.d(TAG, "Delayed show feature from link: $_showFeatureFromLink")
                        // A link saved before the config arrived is shown on the next main-loop
                        // turn. showFeatureFromLink clears the stored value once it runs with a
                        // config.
                        _handler.post { showFeatureFromLink(_showFeatureFromLink) }
                    }

                    // Splash and permissions
                    if (!checkSplashAd()) {

                        // When no splash ad starts, the prompts start now in the same order as
                        // onSplashAdComplete: record audio, then notifications, then done.
                        val permission = Manifest.permission.RECORD_AUDIO
                        if (ContextCompat.checkSelfPermission(this, permission) !=
                            PackageManager.PERMISSION_GRANTED && response.isPelrorioEnabled
                        ) {

                            pelrorioPermissionRequest()
                        } else if (SDK_INT >= TIRAMISU &&
                            hasPushMessaging() &&
                            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                        ) {

                            notificationPermissionRequest()
                        } else {

                            onPromptsDone()
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignored during registration login, matching the locked drawer.
     */
    override fun showMenu() {
        if (!_isRegistrationLoginActive) {

            binding.drawerLayout.openDrawer(GravityCompat.START)
        }
    }

    /**
     * Logs the failure by type, then falls back to a cached config if the error carried one.
     * Without a cache it shows a dialog whose positive and negative buttons finish the activity.
     */
    override fun onErrorResponse(error: VolleyError?) {

        var response: AppConfig? = null
        var error = error
        if (error is VolleyErrorWithCachedResponse) {

            // The cached config is taken from the wrapper, and the wrapped cause is used for the
            // logging below.
            response = error.response as AppConfig?
            error = error.cause as VolleyError?
        }
        // Stays -1 when there is no network response, for example with no connection.
        var code = -1
        val networkResponse = error?.networkResponse
        if (error != null && networkResponse != null) {

            code = networkResponse.statusCode
        }

        // Check the type of error and log it.
        if (error is AuthFailureError) {

            Log.e(TAG, "Authentication Failure ($code): " + error.message, error)
        } else if (error is NoConnectionError) {

            Log.e(TAG, "Connection Failure: " + error.message, error)
            if (response == null) {

                Log.d(TAG, "Offline and no cached data.")
            }
        } else if (error is TimeoutError) {

            Log.e(TAG, "Connection Timeout: " + error.message, error)
            if (response == null) {

                Log.d(TAG, "Offline and no cached data.")
            }
        } else if (error != null) {

            Log.e(TAG, error.javaClass.simpleName + " (" + code + "): " + error.message, error)
        }
        // With cached data, the app configures itself exactly as if the fetch had succeeded.
        if (response != null) {

            // if we have cached data, go with it
            onResponse(response)
        } else {

            // otherwise, tell the user there is no configuration
            val alertDialog = AlertDialogFragment.newInstance(R.string.app_name, R.string.app_no_config, false)
            alertDialog.setCancelable(false)
            // Positive and negative both finish the activity; neutral only dismisses the dialog.
            alertDialog._listener = object : AlertDialogFragment.AlertDialogFragmentListener {

                override fun onAlertDialogPositiveButton() {

                    this@MainCommonActivity.finish()
                }

                override fun onAlertDialogNegativeButton() {

                    this@MainCommonActivity.finish()
                }

                override fun onAlertDialogNeutralButton(dialog: AlertDialogFragment?) {

                    dialog?.dismiss()
                }
            }
            alertDialog.show(supportFragmentManager, "alert")
        }
    }

    /**
     * Marks fragment transactions as allowed, requests the config if none is stored, then handles
     * an unseen intent once. A deep link shows a feature, a pending alarm wake lock is released,
     * and any intent with data goes to registration. It finishes by rechecking the splash ad when
     * a config exists.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()

        _canDoFragments = true

        // request the app config
        if (_appConfig == null) {

            // Tagging the request with this activity lets onStop cancel it with cancelAll.
            val request = AppConfig.AppConfigRequest(this, this, _authInfo, _wallabyAppConfigEndpoint)
            request.setTag(this)
            _requestQueue!!.add(request)
        }

        // check for deep link to feature
        if (!_hasSeenIntent) { // we may have already handled the intent on a configuration change

            // Set first, so repeated resumes do not process the same intent again.
            _hasSeenIntent = true
            val data = intent.data
            // Only VIEW intents whose scheme starts with the literal prefix "jav4-" count as
            // feature links, and the URI host is the link. Example: a host of "12" matches a
            // feature without deep links whose id is 12.
            if (data != null &&
                Intent.ACTION_VIEW == intent.action &&
                data.scheme != null &&
                data.scheme!!.startsWith("jav4-")
            ) {

                Log.d(TAG, "checkIntent: $data")
                showFeatureFromLink(data.host)
            }

            // release an alarm wake lock after a delay
            if (AlarmReceiver.AlarmWakeLock.__wakeLock != null) {

                // If an alarm wake lock is held, it is released 15,000 ms (15 s) later.
                _handler.postDelayed({ AlarmReceiver.AlarmWakeLock.release() }, 15000)
            }

            // registration deep link
            if (data != null) {

                // An intent with data goes straight to an existing registration client, or is kept
                // until onResponse has created one.
                if (_appConfig != null) {

                    // start registration if we have a config already
                    if (_registrationClient != null) {

                        _registrationClient!!.handleIntent(intent)
                    }
                } else {

                    // otherwise, save the intent for later
                    intentForRegistration = intent
                }
            }
            // The subclass hook sees every unseen intent, whether or not it was a feature link.
            onCheckIntent(intent)
        }

        // Rechecks the splash ad on each resume once a config exists, under the same 30-minute and
        // hour limits.
        if (_appConfig != null) {
            checkSplashAd()
        }
    }

    /**
     * From here on, onResponse and showHome avoid fragment transactions until the next
     * onResumeFragments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        _canDoFragments = false
    }

    /**
     * Shows the welcome only when the client asks for it. It assumes the client is still set.
     */
    override fun onSessionStarted(showWelcome: Boolean) {

        Log.d(TAG, "onSessionStarted " + if (showWelcome) "show welcome" else "no welcome")
        if (showWelcome) {

            _registrationClient!!.showWelcome()
        }
    }

    /**
     * Dropping the client makes the rest of the activity behave as if registration were not
     * configured.
     */
    override fun onSessionError(message: String?) {
        Log.e(TAG, "Error starting registration session: $message")
        _registrationClient = null
    }

    /**
     * Every loader id produces an AdvertisingIdLoader; onCreate uses only id 0.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<AdvertisingIdClient.Info> {
        return AdvertisingIdLoader(this)
    }

    /**
     * The loaded info, which may be null, is stored on the application only when it implements
     * AdvertisingIdInterface.
     */
    override fun onLoadFinished(loader: Loader<AdvertisingIdClient.Info>, data: AdvertisingIdClient.Info?) {

        if (application is AdvertisingIdInterface) {

            (application as AdvertisingIdInterface).setAdvertisingIdInfo(data)
        }
    }

    override fun onLoaderReset(loader: Loader<AdvertisingIdClient.Info>) {}

    /**
     * Forwards the change so the drawer toggle can update its icon.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // pass to drawer toggle
        if (_drawerToggle != null) {

            _drawerToggle!!.onConfigurationChanged(newConfig)
        }
    }

    /**
     * Applies header colours, logo and drawer toggle from the config, but only for a new config.
     * The colours are also written to preferences.
     */
    fun configureActionBar(newConfig: Boolean) {

        Log.d(TAG, "configureActionBar: appconfig " + (if (_appConfig == null) "null" else "not null") + ", isNewConfig " + newConfig)
        if (_appConfig == null || !newConfig) {
            return
        }
        var mainText: Int
        var header: Int
        var headerSecond: Int
        val settings = _appConfig!!._settings
        val editor = _sharedPreferences.edit()
        try {

            // Settings hold colours without a leading hash. Example: "1A2B3C" is parsed as
            // "#1A2B3C".
            mainText = Color.parseColor("#" + settings.mainText)
            header = Color.parseColor("#" + settings.header)
            // An empty or missing second header colour reuses the first header colour.
            headerSecond = if (!settings.headerSecond.isNullOrEmpty()) {

                Color.parseColor("#" + settings.headerSecond)
            } else {

                header
            }
            editor.putInt(PREF_MAIN_TEXT, mainText)
            editor.putInt(PREF_HEADER, header)
            editor.putInt(PREF_HEADER_SECOND, headerSecond)
        } catch (iae: IllegalArgumentException) {

            // Any parse failure resets all three colours, even ones that parsed, to black header
            // and white text. The colour preferences are not written in that case.
            Log.e(TAG, "Invalid drawer image color: " + settings.mainText)
            header = Color.BLACK
            headerSecond = Color.BLACK
            mainText = Color.WHITE
        }

        // handle drawer toggle and actionbar
        _drawerToggle = object : ActionBarDrawerToggle(this, binding.drawerLayout, 0, 0) {

            // Closing the drawer also hides the soft keyboard if a view has focus.
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)

                // close the keyboard, if it is open
                val view: View? = currentFocus
                if (view != null) {

                    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }
        // The toggle is attached as a drawer listener so drawer slides drive its icon, and it is
        // synced at once.
        binding.drawerLayout.addDrawerListener(_drawerToggle!!)
        _drawerToggle!!.syncState()

        // make sure that the menu is reset
        _handler.post { invalidateOptionsMenu() }
        // These three preferences are written on every new config, whether or not the colours
        // parsed.
        editor.putBoolean(PREF_TALL_HEADER, settings.tallHeader)
        editor.putBoolean(PREF_HIDE_HEADER_LINE, settings.hideHeaderLine)
        editor.putString(PREF_LOGO, settings.logo)
        editor.apply()
        // The root insets can still be null before the window is attached, so the toolbar is first
        // configured with whatever is available.
        val insets = ViewCompat.getRootWindowInsets(window.decorView)?.getInsets(Type.systemBars())
        ActionBarConfigurator.configureToolbar(
            this,
            binding.toolbar,
            insets,
            settings.tallHeader,
            settings.noTopMenu,
            _imageLoader,
            mainText,
            header,
            headerSecond,
            settings.logo
        ) { showHome() }
        // Each insets dispatch reconfigures the toolbar with the current system bar insets and
        // passes the insets on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(binding.toolbar)
        { v, windowInsets ->
            val sysInsets = windowInsets.getInsets(Type.systemBars())
            ActionBarConfigurator.configureToolbar(
                this,
                binding.toolbar,
                sysInsets,
                settings.tallHeader,
                settings.noTopMenu,
                _imageLoader,
                mainText,
                header,
                headerSecond,
                settings.logo
            ) { showHome() }
            windowInsets
        }
    }

    /**
     * Holds exactly one of the two layout bindings; each constructor sets one and nulls the other.
     * Every accessor reads the same view from whichever binding is present, so the rest of the
     * activity can ignore which layout is in use.
     */
    class BindingWrapper {

        val activityMainBinding: ActivityMainBinding?
        val activityMainFullMenuBinding: ActivityMainFullMenuBinding?
        val drawerLayout: DrawerLayout
            get() = if (activityMainBinding != null) activityMainBinding.drawerLayout else activityMainFullMenuBinding!!.drawerLayout
        val menuContainer: LinearLayout
            get() = if (activityMainBinding != null) activityMainBinding.leftDrawerContainer else activityMainFullMenuBinding!!.leftDrawerContainer
        val menuListView: ListView
            get() = if (activityMainBinding != null) activityMainBinding.leftDrawer else activityMainFullMenuBinding!!.leftDrawer
        val nowPlayingPlayButton: ColorableImageButton
            get() = if (activityMainBinding != null) activityMainBinding.nowPlayingPlayButton else activityMainFullMenuBinding!!.nowPlayingPlayButton
        val nowPlayingDescription: TextView
            get() = if (activityMainBinding != null) activityMainBinding.nowPlayingDescription else activityMainFullMenuBinding!!.nowPlayingDescription
        val nowPlayingImage: NetworkImageView
            get() = if (activityMainBinding != null) activityMainBinding.nowPlayingImage else activityMainFullMenuBinding!!.nowPlayingImage
        val nowPlayingSleepTimer: TextView
            get() = if (activityMainBinding != null) activityMainBinding.nowPlayingSleepTimer else activityMainFullMenuBinding!!.nowPlayingSleepTimer
        val toolbar: Toolbar
            get() = if (activityMainBinding != null) activityMainBinding.toolbar else activityMainFullMenuBinding!!.toolbar
        val mainBottomNav: View
            get() = if (activityMainBinding != null) activityMainBinding.mainBottomNav else activityMainFullMenuBinding!!.mainBottomNav

        /**
         * The ordinary drawer layout.
         */
        constructor(activityMainBinding: ActivityMainBinding) {

            this.activityMainBinding = activityMainBinding
            activityMainFullMenuBinding = null
        }

        /**
         * The full-screen menu layout.
         */
        constructor(activityMainFullMenuBinding: ActivityMainFullMenuBinding) {

            this.activityMainBinding = null
            this.activityMainFullMenuBinding = activityMainFullMenuBinding
        }
    }

    /**
     * Rebuilds the drawer for a new config. It sets colours and dividers, fills the adapter with
     * menu features and an optional voice item, styles the now-playing strip, and adds weather and
     * sleep timer when enabled. It also pads the drawer for the system bars.
     */
    fun configureMenu(newConfig: Boolean) {

        if (_appConfig == null || !newConfig) {
            return
        }
        val settings = _appConfig!!._settings
        // Starting at 0, which is Color.TRANSPARENT, lets the catch block tell whether the
        // background colour failed to parse.
        var menuBgColor = 0
        var menuTextColor: Int
        try {

            menuBgColor = Color.parseColor("#${settings.menuColor}")
            menuTextColor = Color.parseColor("#${settings.menuText}")
        } catch (iae: IllegalArgumentException) {

            // ERROR BAD SETTINGS
            Log.e(TAG, "Invalid menu colors: " + settings.menuColor + ", " + settings.menuText)
            // The background is replaced only if it stayed transparent, meaning it failed to
            // parse: white for a light menu, black otherwise. The text becomes black for a light
            // menu and white otherwise.
            menuTextColor = Color.BLACK
            if (menuBgColor == Color.TRANSPARENT) {

                menuBgColor = if (settings.menuLight) Color.WHITE else Color.BLACK
            }
            if (!settings.menuLight) {

                menuTextColor = Color.WHITE
            }
        }

        // configure menu area
        binding.menuContainer.setBackgroundColor(menuBgColor)
        // The close button is found only in the full-menu layout, hence the safe call.
        findViewById<ImageView>(R.id.button_full_menu_close)
            ?.setImageTintList(ColorStateList.valueOf(menuTextColor))

        //////////////////////
        // configure list view
        //////////////////////

        // configure list divider
        binding.menuListView.setDivider(
            if (fullMenu) {

                // In the full menu, the divider is a fixed resource colour inset by the horizontal
                // margin on both sides.
                val margin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                InsetDrawable(
                    ColorDrawable(ContextCompat.getColor(this, R.color.menu_full_divider)),
                    margin, 0, margin, 0
                )
            } else {

                FeatureColors.createDividerDrawable(resources, menuTextColor, FeatureColors.ImagePosition.NONE)
            }
        )
        binding.menuListView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height))

        // update adapter and its contents
        _menuAdapter = MenuItemAdapter(this, menuTextColor, fullMenu)
        binding.menuListView.setAdapter(_menuAdapter)

        // menu features, with the voice item at the top or bottom when there are actions
        val appConfig = _appConfig!!
        // The voice item needs voice actions, Google Assistant enabled and a non-empty name. It
        // goes first when the location is "top" and the feature list is non-null, and last
        // otherwise.
        val hasActions = !actionsExtractor.actions.isEmpty()
        val features = appConfig._filteredFeatures ?: appConfig._features
        val showVoiceItem = hasActions && settings.googleAssistant && !settings.googleAssistantName.isNullOrEmpty()
        val voiceItemAtTop = showVoiceItem && features != null && "top" == settings.googleAssistantLocation
        val menuItems = ArrayList<Any>()
        if (voiceItemAtTop) {

            menuItems.add(VoiceMenuItem(settings.googleAssistantName))
        }
        // Only MENU_ITEM and HOME_SCREEN features appear in the menu; for example, BOTTOM_NAV
        // features are left out.
        features?.forEach { feature ->
            if (feature._displayType == Feature.DisplayType.MENU_ITEM ||
                feature._displayType == Feature.DisplayType.HOME_SCREEN
            ) {

                menuItems.add(feature)
            }
        }
        if (showVoiceItem && !voiceItemAtTop) {

            menuItems.add(VoiceMenuItem(settings.googleAssistantName))
        }
        // Replaces the contents of the freshly created adapter.
        _menuAdapter.clear()
        _menuAdapter.addAll(menuItems)

        //////////////////////
        // configure now playing
        //////////////////////
        val playingTextColor = Color.rgb(
            (Color.red(menuBgColor) + Color.red(menuTextColor)) / 2,
            (Color.green(menuBgColor) + Color.green(menuTextColor)) / 2,
            (Color.blue(menuBgColor) + Color.blue(menuTextColor)) / 2
        )
        // The strip divider uses the same drawable choice as the list divider.
        if (binding.activityMainBinding != null) {
            binding.activityMainBinding!!.nowPlayingDivider
        } else {
            binding.activityMainFullMenuBinding!!.nowPlayingDivider
        }.setImageDrawable(
                if (fullMenu) {

                    val margin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                    InsetDrawable(
                        ColorDrawable(ContextCompat.getColor(this, R.color.menu_full_divider)),
                        margin, 0, margin, 0
                    )
                } else {

                    FeatureColors.createDividerDrawable(resources, menuTextColor, FeatureColors.ImagePosition.NONE)
                }
            )
        // playingTextColor is the per-channel average of background and text colours. Example:
        // white (255,255,255) and black (0,0,0) give (127,127,127). It is used for the pressed and
        // disabled states, and the text colour for the default and selected states.
        with(binding.nowPlayingPlayButton) {

            _defaultColor = menuTextColor
            _pressedColor = playingTextColor
            _selectedColor = menuTextColor
            _disabledColor = playingTextColor
            onStateChanged()
        }
        (if (binding.activityMainBinding != null) {
            binding.activityMainBinding!!.nowPlayingTitle
        } else {
            binding.activityMainFullMenuBinding!!.nowPlayingTitle
        }).setTextColor(
            FeatureColors.createColorStateList(
                menuTextColor,
                playingTextColor,
                playingTextColor,
                menuTextColor
            )
        )
        binding.nowPlayingDescription.setTextColor(menuTextColor)

        ///////////////
        // weather
        ///////////////
        if (settings.weather) {

            // check for permissions
            val permissionsArray = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            // Weather is added only when the manifest requests at least one of the two location
            // permissions. A failure while reading package info is logged and weather is skipped.
            var permissionRequested = false
            var exception: Exception? = null
            try {

                val packageInfo = packageManager
                    .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
                val requestedPermissions = packageInfo.requestedPermissions
                // A null permission list counts as not requested.
                permissionRequested = requestedPermissions?.any { it in permissionsArray } == true
            } catch (e: Exception) {

                exception = e
            }
            if (exception != null) {

                Log.e(TAG, "Exception while checking for permissions: " + exception.message, exception)
            } else if (permissionRequested) {

                // add weather fragment
                val weatherFragment = WeatherFragment()
                // The fragment receives the text colour, the Celsius default and the full-menu
                // flag.
                val arguments = Bundle(3)
                arguments.putInt("com.quavaren.wallaby.TEXT_COLOR", menuTextColor)
                arguments.putBoolean("com.quavaren.wallaby.APP_SETTING_CELSIUS", settings.celsius)
                arguments.putBoolean("com.quavaren.wallaby.FULL_MENU", fullMenu)
                weatherFragment.arguments = arguments
                _weatherFragment = weatherFragment
                // replace keeps a single weather fragment in its container when a later config
                // calls this again.
                supportFragmentManager.beginTransaction()
                    .replace(R.id.menuWeatherContainer, _weatherFragment!!)
                    .commit()
            }
        }
        // configure now playing sleep timer
        if (settings.sleepTimer) {

            // The sleep timer is only ever made visible here; a config without it leaves the
            // existing visibility.
            binding.nowPlayingSleepTimer.visibility = View.VISIBLE
            FeatureColors.setButtonColor(binding.nowPlayingSleepTimer, menuTextColor)
        }
        // The drawer is padded by the status and navigation bar heights. The insets are consumed,
        // so its children do not apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(binding.menuContainer) { v, windowInsets ->
            val sysInsets = windowInsets.getInsets(Type.systemBars())
            v.updatePadding(top = sysInsets.top, bottom = sysInsets.bottom)
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Shows the config's home feature for a new config. It does nothing when there is no home
     * feature or it yields no fragment.
     */
    fun configureHome(newConfig: Boolean) {

        if (_appConfig == null || !newConfig) {
            return
        }
        _homeFeature = _appConfig!!.getHomeFeature()
        if (_homeFeature == null) {
            return
        }

        // show home feature
        _homeFragment = _homeFeature!!.fragmentForContainer(this, false)
        // replace removes whatever content fragment was shown before.
        if (_homeFragment != null) {
            val ft = supportFragmentManager.beginTransaction()
            ft.replace(R.id.mainFullscreenContent, _homeFragment!!)
            // A home fragment with its own navigation becomes the primary navigation fragment, so
            // it takes part in back handling.
            if (_homeFragment is FeatureWithNav) {

                ft.setPrimaryNavigationFragment(_homeFragment)
            }
            ft.commit()
        }
    }

    /**
     * Shows the first BOTTOM_NAV feature, if any, in the bottom area with its background colour,
     * and keeps the content above the navigation bar.
     */
    fun configureBottomNav(newConfig: Boolean) {

        if (_appConfig == null || !newConfig) {
            return
        }

        // see if we have a bottom nav feature
        var bottomNavFragment: Fragment? = null
        val features = _appConfig!!._filteredFeatures ?: _appConfig!!._features
        val bottomNavFeature = features?.firstOrNull {
            it._displayType == Feature.DisplayType.BOTTOM_NAV
        }
        if (bottomNavFeature != null) {
            bottomNavFragment = bottomNavFeature.fragmentForContainer(this, false)
        }

        // show bottom nav feature
        if (bottomNavFragment != null) {

            val ft = supportFragmentManager.beginTransaction()
            ft.replace(R.id.mainBottomNav, bottomNavFragment)
            ft.commit()
            // The !! holds because a fragment exists only when a bottom nav feature was found.
            val backgroundColor = bottomNavFeature!!._colors._background
            (if (binding.activityMainBinding != null) {
                binding.activityMainBinding!!.mainBottomNav
            } else {
                binding.activityMainFullMenuBinding!!.mainBottomNav
            }).setBackgroundColor(backgroundColor)
        }

        // keep the content above the system bars when there is no bottom nav
        val mainFullscreenContent = if (binding.activityMainBinding != null) {
            binding.activityMainBinding!!.mainFullscreenContent
        } else {
            binding.activityMainFullMenuBinding!!.mainFullscreenContent
        }
        // With no bottom navigation fragment, the content gets a bottom margin equal to the system
        // bar inset. With one, the margin is 0 and the bottom area sits below the content.
        ViewCompat.setOnApplyWindowInsetsListener(mainFullscreenContent) { view, insets ->
            val marginLayoutParams = view.layoutParams as MarginLayoutParams
            val systemInsets = insets.getInsets(Type.systemBars())
            marginLayoutParams.setMargins(0, 0, 0, if (bottomNavFragment == null) systemInsets.bottom else 0)
            view.layoutParams = marginLayoutParams
            insets
        }
    }

    /**
     * A registration intent that arrived before the config. onResponse hands it to the client or
     * drops it.
     */
    var intentForRegistration: Intent? = null

    /**
     * Without a config, only stores the link for onResponse. With one, it looks for a feature by
     * link, then goes home for HOME_SCREEN features or selects the feature otherwise. An unmatched
     * link is only logged.
     */
    fun showFeatureFromLink(link: String?) {

        if (_appConfig == null) {

            _showFeatureFromLink = link
        } else {

            _showFeatureFromLink = null
            val features = _appConfig!!._filteredFeatures ?: _appConfig!!._features
            // A feature with deep links matches when its list contains the link; otherwise its id
            // as text must equal the link. If nothing matches, "home" falls back to the home
            // feature.
            val feature = features?.firstOrNull {
                if (it._deepLinks != null) {
                    it._deepLinks!!.contains(link)
                } else {
                    it._id.toString() == link
                }
            } ?: if ("home" == link) _appConfig?.getHomeFeature() else null
            if (feature == null) {
                Log.w(TAG, "Invalid feature link: $link")
            } else {

                Log.d(TAG, "showFeatureFromLink: $link -> ${feature._name} (${feature._displayType})")
                // HOME_SCREEN features are shown by clearing the back stack instead of selecting
                // them again.
                if (feature._displayType == Feature.DisplayType.HOME_SCREEN) {
                    clearBackStack()
                } else {
                    feature.onSelected(this, this)
                }
            }
        }
    }

    /**
     * Closes the drawer and opens the feature behind the last broadcast. A home screen feature or
     * a child of the home feature just returns home. Otherwise the broadcast's fragment class is
     * created and shown in a separate activity.
     */
    fun showNowPlaying() {

        if (_lastNowPlayingBroadcast == null) {
            return
        }
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        val broadcast = _lastNowPlayingBroadcast!!
        val feature = broadcast._feature
        if (feature._displayType == Feature.DisplayType.HOME_SCREEN) {

            clearBackStack()
            return
        }

        // a feature under the home feature is shown by going home
        val homeFeature = _homeFeature
        // Example: a broadcast feature whose parent is the home feature's id is already reachable
        // from home, so only the back stack is cleared.
        if (homeFeature != null && feature._parent == homeFeature._id) {

            clearBackStack()
            return
        }

        // otherwise, create the now playing fragment
        val fragmentClass = broadcast._fragmentClass
        val fragment: Fragment? = if (fragmentClass == null) {

            null
        } else {

            try {

                // The class is instantiated by name through its no-argument constructor. Any
                // reflection failure is rethrown as a RuntimeException with the class name or
                // cause.
                val newFragment = Class.forName(fragmentClass).asSubclass(Fragment::class.java).newInstance()
                val arguments = broadcast._fragmentArguments
                if (arguments != null) {

                    newFragment.arguments = arguments
                }
                newFragment
            } catch (e: InstantiationException) {

                throw RuntimeException("Failed to instantiate fragment", e)
            } catch (e: IllegalAccessException) {

                throw RuntimeException("Default constructor not public", e)
            } catch (e: ClassNotFoundException) {

                throw RuntimeException("Could not find fragment class: $fragmentClass", e)
            }
        }
        // Without a fragment class there is nothing to show, so the method returns.
        showFeatureContentFragment(fragment ?: return)
    }

    /**
     * Decides where a feature's fragment goes from its detail and display types. Detail types
     * other than FULLSCREEN and NORMAL show nothing.
     */
    override fun showFeatureFragment(feature: Feature, fragment: Fragment) {

        Log.d(TAG, "showFeatureFragment of class " + fragment.javaClass.name)
        val detailDisplayType = feature._detailDisplayType
        val displayType = feature._displayType
        if (detailDisplayType === Feature.DetailDisplayType.FULLSCREEN) {
            if (displayType === Feature.DisplayType.MENU_ITEM) {
                clearBackStack()

                // show inside the home container when there is one
                if (_homeFragment is FeatureContainerFragment) {
                    (_homeFragment as FeatureContainerFragment).showFeatureContentFragment(fragment, detailDisplayType)
                } else {
                    // Without a home container, the fragment is added over the main content with a
                    // back-stack entry, so back removes it.
                    val ft = supportFragmentManager.beginTransaction()
                    ft.addToBackStack(null)
                    ft.add(R.id.mainFullscreenContent, fragment)
                    if (fragment is FeatureWithNav) {

                        ft.setPrimaryNavigationFragment(fragment)
                    }
                    ft.commit()
                }
            } else {
                // A FULLSCREEN fragment for anything other than a menu item opens in
                // FragmentContainerActivity, rebuilt from its class name and arguments.
                startActivity(FragmentContainerActivity.createIntent(this, fragment.javaClass.name, fragment.arguments))
            }
        } else if (detailDisplayType === Feature.DetailDisplayType.NORMAL) {
            if (displayType === Feature.DisplayType.MENU_ITEM) {
                clearBackStack()
            }

            // show inside the home container when there is one
            if (_homeFragment is FeatureContainerFragment) {
                (_homeFragment as FeatureContainerFragment).showFeatureContentFragment(fragment, detailDisplayType)
            } else {
                val ft = supportFragmentManager.beginTransaction()
                ft.addToBackStack(null)
                ft.add(R.id.mainFullscreenContent, fragment)
                if (fragment is FeatureWithNav) {

                    ft.setPrimaryNavigationFragment(fragment)
                }
                ft.commit()
            }
        }
    }

    /**
     * FULLSCREEN always opens a separate activity. Other types go to the nearest
     * FeatureContainerFragment above the current fragment, then the home container, and finally
     * the main content with a back-stack entry.
     */
    override fun showFeatureContentFragment(
        currentFragment: Fragment,
        detailDisplayType: Feature.DetailDisplayType?,
        fragmentToShow: Fragment
    ) {
        if (detailDisplayType === Feature.DetailDisplayType.FULLSCREEN) {
            startActivity(FragmentContainerActivity.createIntent(this, fragmentToShow.javaClass.name, fragmentToShow.arguments))
        } else {

            // find a container to play with
            val parentContainerFragment = findContainerFragment(currentFragment)
            // findContainerFragment walks up the parent chain, so a fragment nested in several
            // fragments still finds its closest container.
            if (parentContainerFragment != null) {
                Log.d(TAG, "showFeatureContentFragment using found container " + parentContainerFragment.javaClass.simpleName)
                parentContainerFragment.showFeatureContentFragment(fragmentToShow, detailDisplayType)
            } else if (_homeFragment is FeatureContainerFragment) {
                Log.d(TAG, "showFeatureContentFragment using home fragment " + _homeFragment!!.javaClass.simpleName)
                (_homeFragment as FeatureContainerFragment).showFeatureContentFragment(fragmentToShow, detailDisplayType)
            } else {
                Log.d(TAG, "showFeatureContentFragment with no container fragment")
                val ft = supportFragmentManager.beginTransaction()
                ft.addToBackStack(null)
                ft.add(R.id.mainFullscreenContent, fragmentToShow)
                if (fragmentToShow is FeatureWithNav) {

                    ft.setPrimaryNavigationFragment(fragmentToShow)
                }
                ft.commit()
            }
        }
    }

    /**
     * Shown on the activity's fragment manager under a fixed tag.
     */
    override fun showFeatureDialogFragment(dialogFragment: DialogFragment) {
        dialogFragment.show(supportFragmentManager, "dialog feature")
    }

    /**
     * This overload always opens FragmentContainerActivity, unlike the three-argument one.
     */
    override fun showFeatureContentFragment(fragment: Fragment) {
        startActivity(FragmentContainerActivity.createIntent(this, fragment.javaClass.name, fragment.arguments))
    }

    /**
     * A registration client may rewrite the link before it is shown. The link then opens in a
     * WebLinkFragment hosted by FragmentContainerActivity.
     */
    override fun showWebsite(linkType: Int, linkTarget: Int, link: String?) {

        val registrationClient = _registrationClient
        val linkToDisplay = if (registrationClient != null) registrationClient.processWebLink(link) else link
        startActivity(FragmentContainerActivity.createIntent(
            this, WebLinkFragment::class.java.name,
            WebLinkFragment.createArguments(linkTarget, linkType, linkToDisplay)
        ))
    }

    /**
     * Stops audio before finishing so playback does not continue after quitting.
     */
    override fun quit() {
        audioManager.stop()
        finish()
    }

    /**
     * Asks for the notification permission at most once per installation, with the flag saved
     * before asking. A later answer reaches onRequestPermissionsResult. Every path that does not
     * ask goes straight to onPromptsDone.
     */
    fun notificationPermissionRequest() {

        if (Build.VERSION.SDK_INT >= TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // Once the flag is set, later calls skip the system dialog and finish the prompts.
            if (!_sharedPreferences.getBoolean(PREF_NOTIFICATION_ASKED, false)) {

                _sharedPreferences.edit().putBoolean(PREF_NOTIFICATION_ASKED, true).apply()
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE_POST_NOTIFICATIONS_PERMISSION)
                return
            }
        }
        onPromptsDone()
    }

    /** The start-up prompts are answered: the weather may ask for the location now. */
    fun onPromptsDone() {

        _promptsPending = false
        _weatherFragment?.let { it._handler.post(it._updateRunnable) }
    }

    /**
     * Runs the record-audio prompt. Without a stored denial it explains and then asks. After a
     * denial it waits until midnight seven days later, then offers the disabled dialog with a
     * settings shortcut. Otherwise it moves on to the notification prompt or finishes.
     */
    fun pelrorioPermissionRequest() {

        val lastDenial = _sharedPreferences.getLong(PREF_PELRORIO_DENIED, 0)
        // 0 means no refusal has been stored yet.
        if (lastDenial == 0L) {

            val alertDialogFragment = AlertDialogFragment.newInstance(
                R.string.feature_audio_player_pelrorio_permission_title,
                R.string.feature_audio_player_pelrorio_permission_message,
                R.string.feature_audio_player_pelrorio_permission_positive,
                R.string.feature_audio_player_pelrorio_permission_negative
            )
            alertDialogFragment._listener = object : AlertDialogFragment.AlertDialogFragmentListener {

                // The system request's answer reaches onRequestPermissionsResult, which finishes
                // the prompts.
                override fun onAlertDialogPositiveButton() {

                    ActivityCompat.requestPermissions(
                        this@MainCommonActivity, arrayOf(Manifest.permission.RECORD_AUDIO),
                        REQUEST_CODE_PERMISSION_PELRORIO
                    )
                }

                // Refusing stores the time, which starts the seven-day wait, then moves on to
                // notifications or finishes.
                override fun onAlertDialogNegativeButton() {

                    _sharedPreferences.edit().putLong(PREF_PELRORIO_DENIED, System.currentTimeMillis()).apply()
                    if (SDK_INT >= TIRAMISU &&
                        hasPushMessaging() &&
                        ContextCompat.checkSelfPermission(this@MainCommonActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    ) {

                        notificationPermissionRequest()
                    } else {

                        onPromptsDone()
                    }
                }

                // Dismissing does not store a refusal, so the prompt can appear again on a later
                // config.
                override fun onAlertDialogNeutralButton(dialog: AlertDialogFragment?) {

                    dialog?.dismiss()
                }
            }
            // Cancelling counts as a refusal and finishes the prompts without asking about
            // notifications.
            alertDialogFragment.setCancelListener {

                _sharedPreferences.edit().putLong(PREF_PELRORIO_DENIED, System.currentTimeMillis()).apply()
                onPromptsDone()
            }
            alertDialogFragment.show(supportFragmentManager, "pelrorio permission")
        } else {

            // The wait ends at the start of the day of the denial plus seven days. Example: a
            // refusal on a Monday at 15:00 waits until the next Monday at 00:00.
            val cal = Calendar.getInstance().also {

                it.timeInMillis = lastDenial
                it.set(Calendar.HOUR_OF_DAY, 0)  // start of that day
                it.set(Calendar.MINUTE, 0)
                it.set(Calendar.SECOND, 0)
                it.set(Calendar.MILLISECOND, 0)
                it.add(Calendar.DAY_OF_MONTH, 7) // one week later
            }

            val midnight = cal.timeInMillis
            val now = System.currentTimeMillis()

            // After the wait, the disabled dialog is shown. Both of its buttons store a new denial
            // time, which starts another seven-day wait.
            if (midnight < now) {

                val alertDialogFragment = AlertDialogFragment.newInstance(
                    R.string.feature_audio_player_pelrorio_disabled_title,
                    R.string.feature_audio_player_pelrorio_disabled_message,
                    R.string.feature_audio_player_pelrorio_disabled_positive,
                    R.string.feature_audio_player_pelrorio_disabled_negative
                )
                alertDialogFragment._listener = object : AlertDialogFragment.AlertDialogFragmentListener {

                    // Positive declines again and continues to the notification prompt or
                    // finishes.
                    override fun onAlertDialogPositiveButton() {

                        _sharedPreferences.edit().putLong(PREF_PELRORIO_DENIED, System.currentTimeMillis()).apply()
                        if (SDK_INT >= TIRAMISU &&
                            hasPushMessaging() &&
                            ContextCompat.checkSelfPermission(this@MainCommonActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                        ) {

                            notificationPermissionRequest()
                        } else {

                            onPromptsDone()
                        }
                    }

                    // Negative opens this app's system settings page, where the permission can be
                    // granted. If no activity handles it, the error is ignored and the prompts
                    // still finish.
                    override fun onAlertDialogNegativeButton() {

                        _sharedPreferences.edit().putLong(PREF_PELRORIO_DENIED, System.currentTimeMillis()).apply()

                        // finally launch settings list
                        val settingsIntent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null)
                        )
                        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT)
                        settingsIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NO_HISTORY or
                                    Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        )
                        try {

                            startActivity(settingsIntent)
                        } catch (_: ActivityNotFoundException) {
                        }
                        onPromptsDone()
                    }

                    override fun onAlertDialogNeutralButton(dialog: AlertDialogFragment?) {

                        dialog?.dismiss()
                    }
                }
                alertDialogFragment.setCancelListener {

                    _sharedPreferences.edit().putLong(PREF_PELRORIO_DENIED, System.currentTimeMillis()).apply()
                    onPromptsDone()
                }
                alertDialogFragment.show(supportFragmentManager, "pelrorio denied")
            } else {

                // Still within the wait, the record-audio prompt is skipped.
                if (SDK_INT >= TIRAMISU &&
                    hasPushMessaging() &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {

                    notificationPermissionRequest()
                } else {

                    onPromptsDone()
                }
            }
        }
    }

    /**
     * True only when the application implements PushManagerInterface and reports a provider other
     * than NONE.
     */
    override fun hasPushMessaging(): Boolean {

        return (application is PushManagerInterface) &&
                (application as PushManagerInterface).getPushMessagingProvider() != PushProvider.NONE
    }

    /**
     * Both request codes only log the answer and finish the prompts. An empty result array, which
     * happens when the request is interrupted, is logged as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSION_PELRORIO) {

            Log.d(
                TAG, "request record audio permission: " + if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) "granted" else "denied"
            )
            onPromptsDone()
        } else if (requestCode == REQUEST_CODE_POST_NOTIFICATIONS_PERMISSION) {

            Log.d(
                TAG, ("request post notification permission: " +
                        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) "granted" else "denied")
            )
            onPromptsDone()
        }
    }

    override fun setPushMessagingEnabled(isEnabled: Boolean) {

        if (application is PushManagerInterface) {

            (application as PushManagerInterface).setPushMessagingEnabled(isEnabled)
        }
    }

    /**
     * The now-playing receiver is registered only while the activity is in the foreground, so
     * broadcasts received while paused are missed.
     */
    override fun onResume() {
        super.onResume()

        // re-set up analytics
        _analyticsUtil!!.initialize()
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                _nowPlayingBroadcastReceiver,
                IntentFilter("com.quavaren.wallaby.NOW_PLAYING")
            )
    }

    /**
     * Pairs with the registration in onResume.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_nowPlayingBroadcastReceiver)
    }

    /**
     * Remembers which fragment started the resolution and with which code. onActivityResult can
     * then route the result to it.
     */
    override fun startResolutionForResult(
        fragment: Fragment?,
        resolvable: ResolvableApiException,
        requestCode: Int
    ) {

        _playServicesResolutionFragment = fragment
        _playServicesResolutionRequestCode = requestCode
        resolvable.startResolutionForResult(this, requestCode)
    }

    /**
     * Locks the drawer closed, hides the up button and, through onPrepareOptionsMenu, all options
     * items. onBackPressed also sends the task to the background while this is active.
     */
    override fun loginStarted() {

        Log.d(TAG, "loginStarted")
        _isRegistrationLoginActive = true
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
        }
        invalidateOptionsMenu()
    }

    /**
     * Undoes loginStarted: unlocks the drawer, shows the up button and shows the options items
     * again.
     */
    override fun loginFinished() {

        Log.d(TAG, "loginFinished")
        _isRegistrationLoginActive = false
        binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }
        invalidateOptionsMenu()
    }

    /**
     * Unregisters again in case onPause did not run. Any registration session ends with the
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()

        // clear broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_nowPlayingBroadcastReceiver)
        if (_registrationClient != null) {

            _registrationClient!!.endSession()
        }
    }

    /**
     * Refilters features for the new user level, then rebuilds menu, home and bottom navigation as
     * if the config were new. The back stack is cleared first so no page of the old level stays on
     * screen. Requires a config.
     */
    override fun onUserLevelChanged() {

        // refilter features for the new user level and rebuild the navigation
        _appConfig!!.filterFeatures(_registrationClient)
        clearBackStack()
        configureMenu(true)
        configureHome(true)
        configureBottomNav(true)
    }

    /**
     * Every item is hidden during login or while the drawer is open.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {

        // hide menu items when we are in login or have drawer open
        val visible = !_isRegistrationLoginActive && !binding.drawerLayout.isDrawerOpen(GravityCompat.START)
        for (i in 0 until menu.size()) {

            menu.getItem(i).isVisible = visible
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The hardware menu key toggles the drawer, but during login it is swallowed without opening
     * it. Only key-down is consumed; key-up reaches super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_MENU && event.action == KeyEvent.ACTION_DOWN) {

            if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {

                binding.drawerLayout.closeDrawer(GravityCompat.START)
            } else {

                if (!_isRegistrationLoginActive) {

                    showMenu()
                }
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * False when the application does not implement PushManagerInterface.
     */
    override fun isPushMessagingEnabled(): Boolean {

        return (application is PushManagerInterface) &&
                (application as PushManagerInterface).isPushMessagingEnabled()
    }

    /**
     * A required update has no second button and cannot be cancelled; its positive button opens
     * the store and finishes the activity. An optional update offers a continue button that leaves
     * things as they are.
     */
    fun showUpdateDialog(required: Boolean) {

        val updateDialog =
            if (required) {

                val updateDialog = AlertDialogFragment.newInstance(
                    R.string.app_name, R.string.app_update_required_message,
                    R.string.app_update_get_update, 0
                )
                updateDialog.setCancelable(false)
                updateDialog
            } else {

                AlertDialogFragment.newInstance(
                    R.string.app_name, R.string.app_update_available_message,
                    R.string.app_update_get_update, R.string.app_update_continue
                )
            }
        updateDialog._listener = object : AlertDialogFragment.AlertDialogFragmentListener {

            // Opens the config's store URL. If no activity can handle it, the error is ignored,
            // and a required update still finishes.
            override fun onAlertDialogPositiveButton() {

                val updateIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(_appConfig!!._settings.storeUrl)
                )
                try {

                    startActivity(updateIntent)
                } catch (anfe: ActivityNotFoundException) {
                }
                if (required) {

                    finish()
                }
            }

            override fun onAlertDialogNegativeButton() {}
            override fun onAlertDialogNeutralButton(dialog: AlertDialogFragment?) {

                dialog?.dismiss()
            }
        }
        updateDialog.show(supportFragmentManager, "alert")
    }

    /**
     * Preference keys shared across calls and launches, and request codes that
     * onRequestPermissionsResult tells apart.
     */
    companion object {

        private const val TAG = "MainCommonActivity"

        private const val PREF_SPLASH_AD_TIMESTAMP = "splash_ad_timestamp"
        private const val PREF_APIS = "apis"
        private const val PREF_MAIN_TEXT = "main_text"
        private const val PREF_HEADER = "header"
        private const val PREF_HEADER_SECOND = "header_secont"
        private const val PREF_TALL_HEADER = "tall_header"
        private const val PREF_HIDE_HEADER_LINE = "hide_header_line"
        private const val PREF_LOGO = "logo"
        private const val PREF_NOTIFICATION_ASKED = "notifications_asked"
        private const val PREF_PELRORIO_DENIED = "pelrorio_denied"
        /**
         * These two codes must stay distinct, because onRequestPermissionsResult uses them to tell
         * the two prompts apart.
         */
        private const val REQUEST_CODE_PERMISSION_PELRORIO = 2015
        private const val REQUEST_CODE_POST_NOTIFICATIONS_PERMISSION = 2016

        /**
         * Walks up the parent-fragment chain and returns the nearest FeatureContainerFragment. It
         * returns null for a null fragment or a fragment with no such ancestor. Example: a
         * fragment in a pager inside a container finds the container two levels up.
         */
        @JvmStatic
        fun findContainerFragment(currentFragment: Fragment?): FeatureContainerFragment? {

            val parentFragment = currentFragment?.parentFragment
            return if (parentFragment != null) {

                Log.d(TAG, "findContainerFragment checking " + parentFragment.javaClass.simpleName)
                if (parentFragment is FeatureContainerFragment) {

                    parentFragment
                } else {

                    findContainerFragment(parentFragment)
                }
            } else {

                null
            }
        }
    }
}
