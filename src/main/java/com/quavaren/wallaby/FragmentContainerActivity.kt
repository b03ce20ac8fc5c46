/*
 * Activity that hosts one fragment and serves it the feature-support, event-tracking and Volley
 * provider interfaces, mostly by reading WallabyCommonApplication and its appConfig. createIntent
 * packs the fragment class name and arguments into extras, and onCreate builds that class through
 * the fragment factory on first creation only. Later navigation replaces the content and adds a
 * back-stack entry. Home, menu and quit all finish the activity. Hooks with nothing to act on
 * here, such as menu listeners, the actions dialog and event logging, are empty.
 */
package com.quavaren.wallaby

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.quavaren.registration.RegistrationClient
import com.quavaren.volley.VolleyProvider
import com.quavaren.wallaby.api.ApiType
import com.quavaren.wallaby.feature.Feature
import com.quavaren.wallaby.feature.FeatureSupportInterface
import com.quavaren.wallaby.feature.MenuChangeListener

/**
 * Shows one fragment, named by class with its arguments, full screen, and gives it the host's
 * services: the answers come from the application and the config that the app stored; navigation
 * shows the next fragment in place, or finishes back to the main screen. The sign-in session lives
 * with the main screen, so there is no registration client here.
 */
class FragmentContainerActivity : AppCompatActivity(), FeatureSupportInterface, EventTrackerInterface, VolleyProvider {

    /**
     * This is a getter, so each use casts the current application, and it fails if the application
     * is not a WallabyCommonApplication.
     */
    private val app get() = application as WallabyCommonApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment itself, so building it again
        // would add a duplicate.
        if (savedInstanceState == null) {
            // The !! throws when the class extra is absent, so start this activity through
            // createIntent.
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, intent.getStringExtra(EXTRA_CLASS)!!)
            fragment.arguments = intent.getBundleExtra(EXTRA_ARGUMENTS)
            // There is no back-stack entry here, so back from the first fragment finishes the
            // activity.
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }

    private fun show(fragment: Fragment) {
        // addToBackStack lets back return to the previous fragment before leaving the activity.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit()
    }

    override fun getRequestQueue() = app.requestQueue
    override fun getImageLoader() = app.imageLoader
    override fun logEvent(eventType: EventTrackerInterface.EventType, vararg arguments: String) {}
    override fun getAdvertisingId(): String? = app.advertisingId
    override fun getRegistrationClient(): RegistrationClient? = null
    /**
     * A missing config or setting reads as not Celsius, since only an explicit true counts.
     */
    override fun isDefaultWeatherUnitCelcius() = app.appConfig?._settings?.celsius == true
    override fun getApiOfType(type: ApiType) = ApiType.getApiOfType(type, app.appConfig, app)
    override fun getStoreUrl(): String? = app.appConfig?._settings?.storeUrl
    /**
     * Returns only AUDIO_PLAYER features, or an empty list when there is no config.
     */
    override fun getFeaturesOfType() = app.appConfig?.getFeaturesOfType(Feature.FeatureType.AUDIO_PLAYER) ?: ArrayList()
    /**
     * Reads the laid-out height, so it is 0 before the first layout pass.
     */
    override fun getContentAreaHeight() = findViewById<View>(android.R.id.content).height
    override fun getFeaturesWithParent(parentId: Int) = app.appConfig?.getFeaturesWithParent(parentId) ?: ArrayList()
    override fun showActionsDialog() {}
    /**
     * Reports the splash ad as done at once and never runs readyRunnable.
     */
    override fun isSplashAdComplete(readyRunnable: Runnable?) = true
    override fun registerMenuChangeListener(listener: MenuChangeListener) {}
    override fun unregisterMenuChangeListener(listener: MenuChangeListener) {}
    override fun showHome() = finish()
    override fun showMenu() = finish()
    override fun showFeatureFragment(feature: Feature, fragment: Fragment) = show(fragment)
    override fun showFeatureContentFragment(currentFragment: Fragment, detailDisplayType: Feature.DetailDisplayType?, fragmentToShow: Fragment) =
        show(fragmentToShow)
    override fun showFeatureDialogFragment(dialogFragment: DialogFragment) = dialogFragment.show(supportFragmentManager, "dialog feature")
    override fun showFeatureContentFragment(fragment: Fragment) = show(fragment)
    override fun showWebsite(linkType: Int, linkTarget: Int, link: String?) =
        show(WebLinkFragment().apply { arguments = WebLinkFragment.createArguments(linkTarget, linkType, link) })
    override fun quit() = finish()
    override fun hasPushMessaging() = app.pushMessagingProvider != PushProvider.NONE
    override fun setPushMessagingEnabled(isEnabled: Boolean) = app.setPushMessagingEnabled(isEnabled)
    override fun isPushMessagingEnabled() = app.isPushMessagingEnabled

    companion object {
        private const val EXTRA_CLASS = "com.quavaren.wallaby.FRAGMENT_CLASS"
        private const val EXTRA_ARGUMENTS = "com.quavaren.wallaby.FRAGMENT_ARGUMENTS"

        /**
         * The arguments bundle may be null, and the fragment then gets null arguments.
         */
        @JvmStatic
        fun createIntent(context: Context, fragmentClassName: String, arguments: Bundle?): Intent =
            Intent(context, FragmentContainerActivity::class.java)
                .putExtra(EXTRA_CLASS, fragmentClassName)
                .putExtra(EXTRA_ARGUMENTS, arguments)
    }
}
