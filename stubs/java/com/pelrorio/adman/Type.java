/* Stands in for the voice-ad SDK's ad types. */
package com.pelrorio.adman;

public enum Type { VOICE }
