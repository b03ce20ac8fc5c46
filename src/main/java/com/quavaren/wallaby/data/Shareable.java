package com.quavaren.wallaby.data;

/** Something the app can share. */
public interface Shareable {
}
