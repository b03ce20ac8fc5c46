package com.quavaren.wallaby.feature;

/** Told after a drawer selection. */
public interface MenuChangeListener {
    void onMenuChange();
}
