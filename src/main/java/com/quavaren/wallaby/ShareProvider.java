/*
 * Declares how a Shareable item is passed on to be shared.
 */
package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Shareable;

public interface ShareProvider {
    void shareItem(Shareable shareable);
}
