/* Stands in for the voice-ad SDK's VAST media file. */
package com.pelrorio.vast.model;

public class VASTMedia {
    public String url;
}
