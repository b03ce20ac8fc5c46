package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/** The ImageLoader on the shared queue and the shared image cache. */
public class CacheImageLoader extends ImageLoader {
    /**
     * The cache is passed in, so loaders given the same cache share bitmaps.
     */
    public CacheImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }
}
