package com.quavaren.wallaby;

/** The application's push provider and the user's on/off choice. */
public interface PushManagerInterface {
    /**
     * NONE means the app has no push, and ApiType then hides the JACAPUSH api.
     */
    PushProvider getPushMessagingProvider();

    void setPushMessagingEnabled(boolean enabled);

    boolean isPushMessagingEnabled();
}
