// Stand-in for the Google IMA SDK v3's com.google.ads.interactivemedia.v3.api.UiElement (ad UI parts the SDK may draw; the code
// names none).
package com.google.ads.interactivemedia.v3.api;

/**
 * Empty here, unlike the SDK's enum.
 */
public enum UiElement {
}
