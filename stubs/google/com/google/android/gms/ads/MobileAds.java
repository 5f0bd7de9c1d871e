// Stand-in for Google Mobile Ads' MobileAds (not on Maven Central): it serves no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** Starts nothing: there is no ad service to reach. */
    public static void initialize(Context context, String applicationId) {
    }
}
