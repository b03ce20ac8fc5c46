package com.quavaren.wallaby.feature;

/** A list feature that receives row taps by position. */
public interface ListFeatureInterface {
    void onListItemClick(int position);
}
