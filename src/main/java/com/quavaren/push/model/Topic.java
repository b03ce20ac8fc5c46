package com.quavaren.push.model;

/**
 * A push topic of the app that a device can subscribe to, as the push server lists it.
 */
public class Topic {
    /**
     * Filled from the server's JSON by field name. Nothing else sets them.
     */
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
