package com.quavaren.volley;

import com.android.volley.VolleyError;

/** The real error (getCause()) plus the cached, parsed response to go on with. */
public class VolleyErrorWithCachedResponse extends VolleyError {
    private final Object _response;

    /**
     * The response is stored as given; callers cast it back to their request's result type.
     */
    public VolleyErrorWithCachedResponse(VolleyError cause, Object response) {
        super(cause);
        _response = response;
    }

    public Object getResponse() {
        return _response;
    }
}
