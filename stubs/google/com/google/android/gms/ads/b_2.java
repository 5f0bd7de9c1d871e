// Stand-in for Google Mobile Ads' ad listener (not on Maven Central), as h.java names it.
package com.google.android.gms.ads;

public abstract class b_2 {
}
