/*
 * Abstract base for a sign-in client. The constructor captures the host activity, its
 * RegistrationFeatureProvider callbacks and the Registration feature, and opens the private
 * "settings" preferences for subclasses. Subclasses must supply the loyalty fragment, the login
 * check and the session start, end and welcome steps. The other hooks by default do nothing,
 * return the URL unchanged, or report back as not handled.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.feature.Registration;

/**
 * Base of the sign-in clients: holds the host activity, its registration callbacks, the
 * registration feature and the app's "settings" preferences (where the stream play count lives).
 */
public abstract class RegistrationClient {
    public final AppCompatActivity activity;
    public final RegistrationFeatureProvider provider;
    public final Registration feature;
    protected final SharedPreferences sharedPreferences;

    public RegistrationClient(AppCompatActivity activity, RegistrationFeatureProvider provider, Registration feature) {
        this.activity = activity;
        this.provider = provider;
        this.feature = feature;
        // This needs an activity that is already created, and MODE_PRIVATE limits the file to this
        // app.
        sharedPreferences = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public abstract Fragment getLoyaltyFragment();

    public abstract boolean isLoggedIn();

    public boolean onBackPressed() {
        return false;
    }

    public abstract void startSession();

    public abstract void endSession();

    public abstract void showWelcome();

    public String processWebLink(String url) {
        return url;
    }

    public void handleIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Subclasses that override this must call super, or the provider never hears of the level
     * change.
     */
    public void onUserLevelChanged() {
        provider.onUserLevelChanged();
    }
}
