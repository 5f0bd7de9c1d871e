// Stand-in for Google Mobile Ads' internal ad loader (not on Maven Central) that h.java passes its
// calls to. It serves no ads: every call is taken and nothing is loaded or shown.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.b_2;
import com.google.android.gms.ads.u;

public final class qe2 {

    public qe2(Context context) {
    }

    public Bundle a() {
        return new Bundle();
    }

    public void a(u.a_2 handler) {
    }

    public void a(AdRequest request) {
    }

    public void a(u.d_2 callback) {
    }

    public void a(String value) {
    }

    public void a(boolean enabled) {
    }

    public void a(b_2 listener) {
    }

    public void a(db2 listener) {
    }

    public void b() {
    }

    public void b(boolean enabled) {
    }
}
