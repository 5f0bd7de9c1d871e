/*
 * Lets the user pick a point on a styled map and hands it back to the calling activity. onCreate
 * checks the fine-location permission and requests the map only once it is granted. The permission
 * callback recreates the activity on a grant and finishes it on a denial. onMapReady places a
 * draggable marker at the latitude and longitude extras and moves it to each tapped point. Confirm
 * returns the point as the "picked_point" extra with RESULT_OK.
 */
package com.melrirel.globifieds;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap googleMap;
    /**
     * The current pick: it starts from the extras, each map tap replaces it, and Confirm returns
     * it.
     */
    protected LatLng selectedLatLng;
    protected boolean locationPermissionGranted;
    /**
     * Passed with the request and compared in onRequestPermissionsResult to recognise the answer.
     */
    private int permissionRequestCode = 1;


    /**
     * Sets the flag to true only if the permission is already held; otherwise it starts an
     * asynchronous request and returns with the flag still false, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestLocationPermission(){
        locationPermissionGranted = false;
        if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            locationPermissionGranted = true;
        }
        else{
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},permissionRequestCode);
        }
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        this.googleMap = map;
        try {
            // A style that fails to parse returns false, and a missing resource throws
            // NotFoundException; either way only a log entry is written and the map keeps its
            // default look.
            boolean success = map.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));

            if (!success) {
                Log.e("map_msg", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e("map_error", "Can't find style. Error: ", e);
        }

        //set old picked location
        Intent intent = getIntent();
        // The caller must pass "latitude" and "longitude" as numeric strings such as "45.5"; a
        // missing extra or non-numeric text makes parseDouble throw.
        selectedLatLng =new LatLng(Double.parseDouble(intent.getStringExtra("latitude")),Double.parseDouble(intent.getStringExtra("longitude")));
        // Setup goes ahead only when fine or coarse location is held, which setMyLocationEnabled
        // needs; without either it throws a SecurityException.
        if(ContextCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                ){
            requestLocationPermission();
        } else {
            map.setMyLocationEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(true);
            //Set Initial marker
            map.addMarker(new MarkerOptions()
                    .position(selectedLatLng)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                    .title(getString(R.string.selected_location))
                    .draggable(true)
            );
            // Centres the map on the starting point at zoom level 12.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 12.0f));
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    selectedLatLng = latLng;
                    //Clear old marker and put new marker in the new coordinates
                    googleMap.clear();
                    googleMap.addMarker(new MarkerOptions()
                            .position(selectedLatLng)
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                            .title(getString(R.string.selected_location))
                            .draggable(true)
                    );
                    //Move camera to the new coordinates
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(selectedLatLng));
                }
            });
            Button btnConfirm = findViewById(R.id.btnConfirm);
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Return to Submit ad activity with picked latlng
                    Intent intent = new Intent();
                    // LatLng is Parcelable, so it can travel as an intent extra.
                    intent.putExtra("picked_point",selectedLatLng);
                    setResult(Activity.RESULT_OK,intent);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // On the first run without the permission the flag is still false at this point, so the
        // map is not requested and the snackbar is shown while the request is pending.
        requestLocationPermission();
        if(locationPermissionGranted){
            mapFragment.getMapAsync(this);
        }
        else{
            Snackbar.make(findViewById(android.R.id.content), R.string.access_location_permissions_required, Snackbar.LENGTH_SHORT).show();
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // An interrupted request delivers empty arrays, which the length check sends to the
            // denial branch. A grant makes recreate run onCreate again, where the check now passes
            // and the map loads.
            if (permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationPermissionGranted = true;
                // Permission is granted. Continue with map loading after new creation.
                recreate();

            } else {
                locationPermissionGranted = false;
                Snackbar.make(findViewById(android.R.id.content), R.string.access_location_permissions_required, Snackbar.LENGTH_SHORT).show();
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
            }
        }
    }
}
