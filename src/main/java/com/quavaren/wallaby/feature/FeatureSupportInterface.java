/*
 * The host activity's services for features: lookups of features, APIs and the registration
 * client, and navigation calls that show home, the menu, feature fragments, dialogs or websites.
 * Feature.onSelected uses showHome and showFeatureFragment, and TabContainer passes its own id to
 * getFeaturesWithParent to get its tabs.
 */
package com.quavaren.wallaby.feature;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;

import java.util.ArrayList;

/** The host activity's services that features and their fragments call. */
public interface FeatureSupportInterface {
    String getAdvertisingId();
    /**
     * Registration treats a null result as a feature with no screen.
     */
    RegistrationClient getRegistrationClient();
    boolean isDefaultWeatherUnitCelcius();
    Api getApiOfType(ApiType type);
    String getStoreUrl();
    /**
     * The audio manager uses the first element as its default stream when that element is an
     * AudioPlayer.
     */
    ArrayList<Feature> getFeaturesOfType();
    int getContentAreaHeight();
    ArrayList<Feature> getFeaturesWithParent(int parentId);
    void showActionsDialog();
    boolean isSplashAdComplete(Runnable readyRunnable);
    void registerMenuChangeListener(MenuChangeListener listener);
    void unregisterMenuChangeListener(MenuChangeListener listener);
    void showHome();
    void showMenu();
    void showFeatureFragment(Feature feature, Fragment fragment);
    void showFeatureContentFragment(Fragment currentFragment, Feature.DetailDisplayType detailDisplayType, Fragment fragmentToShow);
    void showFeatureDialogFragment(DialogFragment dialogFragment);
    void showFeatureContentFragment(Fragment fragment);
    void showWebsite(int linkType, int linkTarget, String link);
    void quit();
    boolean hasPushMessaging();
    void setPushMessagingEnabled(boolean isEnabled);
    boolean isPushMessagingEnabled();
}
