// Stand-in for Google Maps' MarkerOptions (Google Maps draws nothing without Play services).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    public LatLng position;
    public BitmapDescriptor icon;
    public String title;
    public boolean draggable;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }

    public MarkerOptions title(String markerTitle) {
        title = markerTitle;
        return this;
    }

    public MarkerOptions draggable(boolean canDrag) {
        draggable = canDrag;
        return this;
    }
}
