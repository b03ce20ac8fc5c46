package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/** Supplies the shared Volley queue and image loader. */
public interface VolleyProvider {
    /**
     * FragmentContainerActivity returns the application's queue and loader here.
     */
    RequestQueue getRequestQueue();

    ImageLoader getImageLoader();
}
