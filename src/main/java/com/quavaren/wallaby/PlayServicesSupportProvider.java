/*
 * Declares how a fragment starts a Play services resolution under a request code.
 */
package com.quavaren.wallaby;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.ResolvableApiException;

public interface PlayServicesSupportProvider {
    void startResolutionForResult(Fragment fragment, ResolvableApiException resolvable, int requestCode);
}
