/* Stands in for the voice-ad SDK's switching ad view; only its module entry is used. */
package com.pelrorio.adman.variable;

public class SwitchingAdmanView {
    static class ModuleView {
        int priority;
    }
}
