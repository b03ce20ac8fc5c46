package com.quavaren.media.companion;

/**
 * Marks an application that hosts the media companion service.
 */
public interface MediaFeatureProvider {
}
