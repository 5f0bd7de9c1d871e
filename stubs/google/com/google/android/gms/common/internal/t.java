// Stand-in for Google Play services' argument checks (not on Maven Central), as h.java names them.
package com.google.android.gms.common.internal;

public final class t {

    /** Gives the reference back, or throws with the message when it is null. */
    public static <T> T a(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }
}
