// Stand-in for Google Maps' BitmapDescriptor (Google Maps draws nothing without Play services).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
