/* Stands in for the voice-ad SDK's ad events. */
package com.pelrorio.adman.event;

public class AdmanEvent {
    public static final String TYPE = "AdmanEvent";

    /**
     * In this order: loading started; ad ready, shown at once; answered with no ad; ad ready,
     * played until COMPLETED; ad failed; ad started; ad completed.
     */
    public enum Type { PREPARE, READY_SHOWN, NONE, READY, FAILED, STARTED, COMPLETED }

    public interface Listener {
        void onAdmanEvent(AdmanEvent event);
    }

    public final Type type;

    public AdmanEvent(Type type) {
        this.type = type;
    }
}
