// Stand-in for Google Mobile Ads' callback types (not on Maven Central), as h.java names them.
package com.google.android.gms.ads;

public final class u {

    public interface a_2 {
    }

    public interface d_2 {
    }
}
