// Stand-in for Google Mobile Ads' AdRequest (not on Maven Central): a request that asks for nothing.
package com.google.android.gms.ads;

public class AdRequest {

    /** The form that the ad service takes the request in; here the request itself. */
    public AdRequest a() {
        return this;
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
