// Stand-in for Google Maps' GoogleMap (Google Maps draws nothing without Play services), with the
// members MapsActivity calls. Its view shows the camera's target and the markers as text; a tap on
// it becomes a point near the target for the click listener.
package com.google.android.gms.maps;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    /** Listens for taps on the map. */
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final List<MarkerOptions> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private OnMapClickListener clickListener;
    private TextView view;

    void attach(TextView mapView) {
        view = mapView;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null) {
                    // Web Mercator near the target: 256 pixels span the world at zoom 0.
                    double degreesPerPixel = 360 / (256 * Math.pow(2, zoom));
                    clickListener.onMapClick(new LatLng(
                            target.latitude - (event.getY() - v.getHeight() / 2f) * degreesPerPixel,
                            target.longitude + (event.getX() - v.getWidth() / 2f) * degreesPerPixel));
                }
                return true;
            }
        });
        show();
    }

    /** True when the style is a JSON array of rules, as map styles are. */
    public boolean setMapStyle(MapStyleOptions style) {
        try {
            new JSONArray(style.json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        show();
    }

    /** Shows or hides the device's location; the stand-in has no device location to show. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
        show();
    }

    /** Moves the camera; the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Moves the camera at once. */
    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        show();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    private void show() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder("Map at " + target + ", zoom " + zoom);
        for (MarkerOptions marker : markers) {
            text.append('\n').append(marker.title).append(": ").append(marker.position);
        }
        view.setText(text);
    }
}
