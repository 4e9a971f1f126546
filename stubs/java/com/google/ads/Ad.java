/*
 * Stand-in for the AdMob SDK (an ad service, not rebuilt): only what MainActivity calls.
 */
package com.google.ads;

public interface Ad {
}
