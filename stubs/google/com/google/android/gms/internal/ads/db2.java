// Stand-in for Google Mobile Ads' internal listener type (not on Maven Central), as h.java names it.
package com.google.android.gms.internal.ads;

public interface db2 {
}
