/*
 * Stand-in for the AdMob SDK (an ad service, not rebuilt): only what MainActivity calls.
 */
package com.google.ads;

public class AdRequest {
    public enum ErrorCode {
        INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
    }
}
