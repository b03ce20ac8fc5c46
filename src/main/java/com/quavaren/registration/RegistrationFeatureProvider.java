package com.quavaren.registration;

/**
 * The host's side of registration: session start, login screen shown or closed, user level changes
 * and web links.
 */
public interface RegistrationFeatureProvider {
    /**
     * showWelcome tells the host whether to greet the user as the session starts.
     */
    void onSessionStarted(boolean showWelcome);

    void onSessionError(String message);

    void loginStarted();

    void loginFinished();

    void onUserLevelChanged();

    void showWebsite(int linkType, int linkTarget, String link);
}
