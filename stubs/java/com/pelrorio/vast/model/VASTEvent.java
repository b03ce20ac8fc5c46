/* Stands in for the voice-ad SDK's VAST tracking event names. */
package com.pelrorio.vast.model;

public enum VASTEvent { impression, start, pause, resume, error, complete }
