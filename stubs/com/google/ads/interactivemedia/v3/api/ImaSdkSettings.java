// Stand-in for the Google IMA SDK v3's com.google.ads.interactivemedia.v3.api.ImaSdkSettings (no settings are used).
package com.google.ads.interactivemedia.v3.api;

/**
 * Has no settings here, unlike the SDK's class.
 */
public class ImaSdkSettings {
}
