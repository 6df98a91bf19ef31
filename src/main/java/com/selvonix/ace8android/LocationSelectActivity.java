/*
 * Lets the user pick a device location on a map and returns it to the caller. The caller's intent
 * may carry a ResultReceiver under "receiver" and a starting Location under "location", which seed
 * the marker and the coordinate panel. Each long press moves the single marker, sends the point to
 * the receiver at once and stores it as the activity result with code 1. The OK button leaves
 * through onBackPressed, so the caller gets the last stored result. The map arrives asynchronously
 * through onMapReady, so the marker and map-type handling only act after that callback.
 */
package com.selvonix.ace8android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selvonix.ace8android.utilities.LocationHelper;

import java.text.DecimalFormat;

public class LocationSelectActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Ids for the map-type submenu and its entries; onOptionsItemSelected matches on the item ids.
     */
    private static final String SUB_MENU_MAP_TYPE_STR = "Map Mode";
    private static final int SUB_MENU_MAP_TYPE_ID = 1000;
    private static final String MENU_NORMAL_STR = "Normal";
    private static final int MENU_NORMAL_ID = 1001;
    private static final String MENU_SATELLITE_STR = "Satellite";
    private static final int MENU_SATELLITE_ID = 1002;
    private static final String MENU_TERRAIN_STR = "Terrain";
    private static final int MENU_TERRAIN_ID = 1003;

    /**
     * Formats shown coordinates with exactly five decimals, e.g. 60.1699 becomes "60.16990" and
     * -0.5 becomes "-0.50000".
     */
    private static DecimalFormat df = new DecimalFormat("#0.00000");

    private GoogleMap map;
    private Intent intent;
    private ResultReceiver resultReceiver;
    private LocationHelper locationHelper;
    private Location initialLocation;
    /**
     * The one marker for the chosen point; it stays null until the first location is placed.
     */
    private Marker selectedMarker;
    /**
     * Location shown in the confirm panel; while null, updateLocation keeps the panel hidden.
     */
    private Location currentLocation = null;

    private LinearLayout locationConfirmContainer;
    private Button locationConfirmButton;
    private TextView latitude;
    private TextView longitude;

    /**
     * Adds a plain marker at pos to the given map.
     */
    private Marker createMarker(GoogleMap mMap, LatLng pos) {
        return mMap.addMarker(new MarkerOptions().position(pos));
    }

    /**
     * Reuses the existing marker when there is one and creates it only the first time, so the map
     * never holds more than one selection marker.
     */
    private Marker moveMarker(Marker marker, LatLng pos) {
        if (marker != null) {
            marker.setPosition(pos);
        } else {
            marker = createMarker(map, pos);
        }
        return marker;
    }

    /**
     * Null is ignored; otherwise the marker moves and the location becomes the activity result in
     * the same step.
     */
    private void moveSelectedMarker(Location location) {
        if (location != null) {
            selectedMarker = moveMarker(selectedMarker, new LatLng(location.getLatitude(), location.getLongitude()));
            setResult(location);
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();

        if (intent != null) {
            // Provisional result; onMapReady replaces it with RESULT_CANCELED, and a selected
            // location later replaces it with code 1.
            setResult(Activity.RESULT_OK);
            if (intent.getExtras() != null) {
                resultReceiver = (ResultReceiver) intent.getExtras().get("receiver");
                initialLocation = (Location) intent.getExtras().get("location");
                // Seeding currentLocation here lets onResume show the starting coordinates before
                // the map is ready.
                currentLocation = initialLocation;
            }
        }
        setContentView(R.layout.activity_location_activity);

        ActionBar ab = getSupportActionBar();

        // When the theme supplies an action bar only a subtitle is added; otherwise the layout's
        // toolbar is installed and titled with the app name and version.
        if (ab != null) {
            ab.setSubtitle("Set device location");
        } else {
            setSupportActionBar((Toolbar)findViewById(R.id.application_map_toolbar));
            String title = getResources().getString(R.string.app_name) + " v" + getResources().getString(R.string.versionName);
            getSupportActionBar().setTitle(title);
        }
        // The map fragment is added in code, and getMapAsync routes the ready map to onMapReady on
        // this activity.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        mapFragment.getMapAsync(this);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.map_container, mapFragment)
                .commit();

        locationConfirmContainer = findViewById(R.id.location_confirm_container);
        locationConfirmButton = findViewById(R.id.ok_location_button);

        locationConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing through back navigation returns whatever result was last set.
                onBackPressed();
            }
        });


        latitude = findViewById(R.id.map_location_latitude);
        longitude = findViewById(R.id.map_location_longitude);

        locationHelper = new LocationHelper(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each map-type item changes the map and marks itself checked; the group is single-choice,
        // so the previous check clears.
        if (map == null && item.getGroupId() == SUB_MENU_MAP_TYPE_ID) {
            return true;
        }
        switch (item.getItemId()) {
            // map is only assigned in onMapReady.
            case MENU_NORMAL_ID: {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                item.setChecked(true);
                return true;
            }
            case MENU_SATELLITE_ID: {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                item.setChecked(true);
                return true;
            }
            case MENU_TERRAIN_ID: {
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                item.setChecked(true);
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds a single-choice submenu with Normal checked, matching the type set in onMapReady.
        SubMenu subMenu = menu.addSubMenu(0, SUB_MENU_MAP_TYPE_ID, 1, SUB_MENU_MAP_TYPE_STR);
        MenuItem normal = subMenu.add(SUB_MENU_MAP_TYPE_ID, MENU_NORMAL_ID, MENU_NORMAL_ID, MENU_NORMAL_STR);
        subMenu.add(SUB_MENU_MAP_TYPE_ID, MENU_SATELLITE_ID, MENU_SATELLITE_ID, MENU_SATELLITE_STR);
        subMenu.add(SUB_MENU_MAP_TYPE_ID, MENU_TERRAIN_ID, MENU_TERRAIN_ID, MENU_TERRAIN_STR);
        subMenu.setGroupCheckable(SUB_MENU_MAP_TYPE_ID, true, true);
        normal.setChecked(true);

        MenuItem subMenuItem = subMenu.getItem();
        subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the confirm panel on every return to the foreground, including the first
        // start.
        updateLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        if (intent != null) {
            // Resets the result to cancelled once the map is ready; only a selected location
            // changes it again.
            setResult(Activity.RESULT_CANCELED);
        }
        this.map = map;
        this.map.setOnMapLongClickListener(mapLongClickListener);
        this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // A starting location gets the marker, a zoom-11 camera move, and becomes the result right
        // away.
        if (initialLocation != null) {
            moveSelectedMarker(initialLocation);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(initialLocation.getLatitude(), initialLocation.getLongitude()), 11));
            currentLocation = initialLocation;
        }
        // My-location is enabled only with fine or coarse permission; otherwise fine location is
        // requested with code 200 and onRequestPermissionsResult finishes the job.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);
        } else {
            this.map.setMyLocationEnabled(true);
        }

    }

    private final GoogleMap.OnMapLongClickListener mapLongClickListener = new GoogleMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latLng) {
            if (map != null) {
                // Builds a Location from the pressed point so the same path serves both the result
                // intent and the receiver.
                Location location = new Location("LongPressLocationProvider");
                location.setLatitude(latLng.latitude);
                location.setLongitude(latLng.longitude);
                moveSelectedMarker(location);
                onLocationSelected(location);
                // Must be set before updateLocation, which reads it to fill the panel.
                currentLocation = location;
                updateLocation();
            }
        }
    };


    /**
     * Pushes the point to the caller immediately with result code 1, while the activity is still
     * open; without a receiver nothing is sent.
     */
    private void onLocationSelected(Location location) {
        if (resultReceiver != null) {
            Bundle data = new Bundle();
            data.putParcelable("location", location);
            resultReceiver.send(1, data);
        }
    }

    /**
     * Code 1 is the value LocationSourceIntent names LOCATION_RESULT_OK.
     */
    private void setResult(Location location) {
        Intent result = new Intent();
        result.putExtra("location", location);
        setResult(1, result);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 200:
                // Only one permission is requested, so the first grant result decides; the map may
                // not be ready yet, hence the null check.
                if (checkPermission(grantResults)) {
                    if (map != null) {
                        map.setMyLocationEnabled(true);
                    }
                }
                break;
        }
    }

    private boolean checkPermission(int[] grantResults) {
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the panel and coordinates when a location exists and hides it otherwise; visibility is
     * only written when it changes.
     */
    private void updateLocation() {
        if (currentLocation == null) {
            if (locationConfirmContainer.getVisibility() != View.GONE) {
                locationConfirmContainer.setVisibility(View.GONE);
            }
        } else {
            if (locationConfirmContainer.getVisibility() != View.VISIBLE) {
                locationConfirmContainer.setVisibility(View.VISIBLE);
            }
            longitude.setText(df.format(currentLocation.getLongitude()));
            latitude.setText(df.format(currentLocation.getLatitude()));
        }
    }
}
