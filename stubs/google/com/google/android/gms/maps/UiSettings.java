// Stand-in for Google Maps' UiSettings (Google Maps draws nothing without Play services).
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled;

    public void a(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
