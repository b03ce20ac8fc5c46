package com.quavaren.wallaby.feature;

/** Marks a fragment with its own navigation; it becomes the primary navigation fragment. */
public interface FeatureWithNav {
}
