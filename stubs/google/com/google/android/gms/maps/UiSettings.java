// Stand-in for Google Maps' UiSettings (Google Maps draws nothing without Play services).
package com.google.android.gms.maps;

public final class UiSettings {

    /** Shows or hides the zoom controls; the stand-in draws none. */
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
