/*
 * Gives components the advertising ID and takes in the Play services lookup result.
 */
package com.quavaren.wallaby;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public interface AdvertisingIdInterface {
    String getAdvertisingId();

    void setAdvertisingIdInfo(AdvertisingIdClient.Info info);
}
