/*
 * Stand-in for Google Mobile Ads' NativeAdOptions (the ads SDK is not served here).
 */
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {

    public static class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
