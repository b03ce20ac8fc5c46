package com.quavaren.wallaby;

/** The host's analytics logger. */
public interface EventTrackerInterface {
    enum EventType { MENU_CLICK, SLEEP_TIMER }

    /**
     * The arguments are free strings for each event type; FragmentContainerActivity ignores them.
     */
    void logEvent(EventType eventType, String... arguments);
}
