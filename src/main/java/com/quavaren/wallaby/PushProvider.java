package com.quavaren.wallaby;

/** The push platform in use; NONE means no push. */
public enum PushProvider { NONE, FIREBASE }
