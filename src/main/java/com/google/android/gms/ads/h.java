/*
 * Wraps a qe2 instance created from a Context and forwards every call to it unchanged, except for
 * the listener setter, which also registers the listener in its db2 role.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.ads.db2;
import com.google.android.gms.internal.ads.qe2;

public final class h {
    private final qe2 a;

    public h(Context context) {
        this.a = new qe2(context);
        // The null check runs only after qe2 has already been built from the context.
        Preconditions.checkNotNull(context, "Context cannot be null");
    }

    public final Bundle a() {
        return this.a.a();
    }

    public final void a(com.google.android.gms.ads.u.a_2 handler) {
        this.a.a(handler);
    }

    public final void a(AdRequest adRequest) {
        this.a.a(adRequest.a());
    }

    public final void a(com.google.android.gms.ads.u.d_2 callback) {
        this.a.a(callback);
    }

    public final void a(String value) {
        this.a.a(value);
    }

    public final void a(boolean enabled) {
        this.a.a(enabled);
    }

    public final void a(b_2 listener) {
        this.a.a(listener);
        // A listener that also implements db2 is registered through both setters. Null clears
        // both. A non-null listener that is not a db2 leaves the db2 registration unchanged.
        if (listener != null && (listener instanceof db2)) {
            this.a.a((db2) listener);
        } else if (listener == null) {
            this.a.a((db2) null);
        }
    }

    public final void b() {
        this.a.b();
    }

    public final void b(boolean enabled) {
        this.a.b(enabled);
    }
}
