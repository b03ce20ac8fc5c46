package com.sagacom.lazer1033;

import com.google.firebase.FirebaseApp;
import com.quavaren.push.Jacapush;
import com.quavaren.wallaby.PushProvider;
import com.quavaren.wallaby.WallabyCommonApplication;

/**
 * The app's Application: push goes through Firebase and Jacapush when the user has it enabled.
 */
public class LazerApplication extends WallabyCommonApplication {
    @Override
    public PushProvider initializePush(boolean pushEnabled) {
        // Returning NONE before any initialisation means neither Firebase nor Jacapush is started
        // while the user has push turned off.
        if (!pushEnabled) return PushProvider.NONE;
        FirebaseApp.initializeApp(this);
        Jacapush.getInstance().initialize(this);
        return PushProvider.FIREBASE;
    }
}
