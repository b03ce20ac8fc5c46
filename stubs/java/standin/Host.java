/*
 * The host's part of a device that Robolectric lacks, set up before the app runs, as a device
 * would have it: the stand-in servers on this machine and the device keystore provider.
 */
package standin;

public final class Host {
    private Host() {
    }

    public static void setUp() {
        StandInServer.start();
        standin.keystore.AndroidKeyStoreProvider.install();
    }
}
