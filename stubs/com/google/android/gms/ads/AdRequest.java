/*
 * Stand-in for Google Mobile Ads' AdRequest (the ads SDK is not served here). An ad service is
 * not rebuilt: the request carries nothing and the loads answer with a plain local ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
