/*
 * Hosts the map screen and keeps the device's latest location. Fixes arrive from GPS updates,
 * registered only between onResume and onPause, and from mock locations routed through
 * DebugLocationSource; each one goes to the map fragment and to DirectionAnalysis. Searches, place
 * picks and route requests first save the map's state on MapBackStack. Back closes a Settings or
 * Help overlay first, then restores saved map states, and only then leaves. The activity also
 * holds the selected target, the seek bar radius and the auth token that AuthTokenTask fetches at
 * creation.
 */
package com.torrito.walkway;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Fragment;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * The launcher activity: the map fragment with the search field, radius bar and controls over it,
 * the arrow overlay, and the action bar with Settings and Help.
 */
public class FullscreenActivity extends AppCompatActivity
        implements ActivityLocationInterface, SettingsFragment.SettingsFragmentListener {

    private static final String TAG = "FullscreenActivity";
    private static final String MAP_FRAGMENT_TAG = "map";
    /**
     * Passed with SCOPE to AuthTokenTask; only accounts of this type are looked up.
     */
    private static final String ACCOUNT_TYPE = "com.google";
    private static final String SCOPE = "oauth2:email";
    private static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
    /**
     * Minimum time between GPS updates. The minimum distance is 0, so small moves still arrive.
     */
    private static final int LOCATION_UPDATE_MILLISECONDS = 1000;

    /**
     * Stored in mViewMode: showOverlay sets it, and Back resets it to VIEW_MODE_MAP.
     */
    public static final int VIEW_MODE_MAP = 0;
    public static final int VIEW_MODE_SETTINGS = 1;
    public static final int VIEW_MODE_HELP = 2;

    private FullScreenMapFragment mMapFragment;
    private PlacesAutoCompleteAdapter mAdapter;
    private DelayAutoCompleteTextView mAutocompleteView;
    private SeekBar mRadiusSeekBar;
    private TextView mRadiusText;
    private LocationManager mLocationManager;

    /**
     * Never null after onCreate, which falls back to an empty GPS Location (0, 0).
     * getCurrentLocation and getField rely on that.
     */
    private Location mCurrentLocation;
    /**
     * The three target fields stay null until onTargetSelected sets them together.
     */
    private LatLng mTargetLocation;
    private String mTargetName;
    private String mTargetAddr;
    /**
     * Null until setUserToken is called.
     */
    private String mUserToken;
    private int mViewMode = VIEW_MODE_MAP;

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        // With readAgain false, defaults are written only when they have not been applied before,
        // so values the user chose are kept.
        PreferenceManager.setDefaultValues(this, R.xml.settings_preferences, false);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mCurrentLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (mCurrentLocation == null) {
            // Without a last known fix, the map starts at latitude 0, longitude 0 until the first
            // update arrives.
            mCurrentLocation = new Location(LocationManager.GPS_PROVIDER);
        }
        // Mock locations set through setMockLocation arrive here like GPS ones.
        DebugLocationSource.getInstance().activate(new LocationSource.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                updateLocation(location);
            }
        });

        // After recreation, the FragmentManager has already restored the tagged fragment. Reusing
        // it avoids adding a second map.
        mMapFragment = (FullScreenMapFragment) getFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mMapFragment == null) {
            mMapFragment = new FullScreenMapFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.map_container, mMapFragment, MAP_FRAGMENT_TAG).commit();
        }

        mAutocompleteView = (DelayAutoCompleteTextView) findViewById(R.id.autocomplete);
        mAdapter = new PlacesAutoCompleteAdapter(this, android.R.layout.simple_dropdown_item_1line, mAutocompleteView);
        mAutocompleteView.setAdapter(mAdapter);
        mAutocompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) parent.getItemAtPosition(position);
                // A suggestion that names a place category runs a category search. One with a
                // known place id opens that place. Any other item is ignored.
                if (PlaceTypes.getType(item) != null) {
                    searchPlaces(item);
                } else if (mAdapter.getPlaceId(item) != null) {
                    pushMapBackEntry();
                    mMapFragment.handleMapPlaceId(mAdapter.getPlaceId(item));
                }
            }
        });
        mAutocompleteView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed. Returning false leaves other actions to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchPlaces(v.getText().toString());
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.gotoLocationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapFragment.setCenterToCurLocation();
            }
        });
        findViewById(R.id.routeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current map state is saved first, so Back can return from the route view.
                pushMapBackEntry();
                mMapFragment.handleMapRouteRequest();
            }
        });

        mRadiusText = (TextView) findViewById(R.id.radiusText);
        mRadiusSeekBar = (SeekBar) findViewById(R.id.radiusSeekBar);
        mRadiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, user-driven or not, refreshes the label.
                updateDistanceUnitDisplay();
                // The shown markers are filtered again with the new radius.
                mMapFragment.restoreSavedBackEntry(mMapFragment.getMapBackEntry());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Sets the label once for the seek bar's starting progress, before any change.
        updateDistanceUnitDisplay();

        Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
        // Uses the first Google account's name, or null when there is none. The token arrives
        // later, through setUserToken.
        new AuthTokenTask(this, accounts.length > 0 ? accounts[0].name : null, SCOPE).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removeUpdates in onPause, so GPS updates stop while the activity is not in
        // the foreground.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                LOCATION_UPDATE_MILLISECONDS, 0, mLocationListener);
        // DirectionAnalysis is resumed and paused together with the GPS registration.
        DirectionAnalysis.getInstance(getApplicationContext(), this).onResume(false, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocationManager.removeUpdates(mLocationListener);
        DirectionAnalysis.getInstance(getApplicationContext(), this).onPause();
    }

    private void updateLocation(Location location) {
        // Stored first, because getCurrentLocation below reads this field.
        mCurrentLocation = location;
        mMapFragment.setCurLocation(getCurrentLocation());
        DirectionAnalysis.getInstance(getApplicationContext(), this).setCurLocation(location);
    }

    private void pushMapBackEntry() {
        MapBackEntry entry = mMapFragment.getMapBackEntry();
        // Nothing is pushed when the map has no state to save.
        if (entry != null) {
            MapBackStack.getInstance().push(entry);
        }
    }

    private void searchPlaces(String text) {
        // Shared by the search key and by category suggestions. Each search can be undone with
        // Back.
        pushMapBackEntry();
        mMapFragment.handleMapSearch(text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_fullscreen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            showOverlay(new SettingsFragment(), VIEW_MODE_SETTINGS);
            return true;
        } else if (item.getItemId() == R.id.action_help) {
            showOverlay(new HelpFragment(), VIEW_MODE_HELP);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showOverlay(Fragment fragment, int viewMode) {
        mViewMode = viewMode;
        // addToBackStack puts the overlay on the fragment back stack, which onBackPressed checks
        // before the map history.
        getFragmentManager().beginTransaction()
                .replace(R.id.overlay_container, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed() {
        // Order matters: overlays close first, then saved map states are restored, and only with
        // both empty does the default Back finish the activity.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            // Help or Settings closes first.
            getFragmentManager().popBackStack();
            mViewMode = VIEW_MODE_MAP;
        } else if (!MapBackStack.getInstance().isEmpty()) {
            mMapFragment.restoreSavedBackEntry(MapBackStack.getInstance().pop());
        } else {
            super.onBackPressed();
        }
    }

    public int getViewMode() {
        return mViewMode;
    }

    /**
     * The seek bar's steps are 100 m each; its top step means any distance.
     */
    public int getRadiusDistance() {
        // The raw progress in steps. Progress 10 is 1000 m.
        return mRadiusSeekBar.getProgress();
    }

    @Override
    public void updateDistanceUnitDisplay() {
        int radius = getRadiusDistance();
        String unit = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(SettingsFragment.DistanceKey, "km");
        // The top step shows "Any distance" whatever the unit.
        if (radius >= mRadiusSeekBar.getMax()) {
            mRadiusText.setText("Search Radius: Any distance");
        } else if (unit.contentEquals("miles")) {
            // Progress 10 gives 1000 / 1609.0 = 0.62, shown as "0.6 miles". Locale.US keeps the
            // decimal point a dot.
            mRadiusText.setText(String.format(Locale.US, "Search Radius: %.1f miles", radius * 100 / 1609.0));
        } else {
            // Progress 10 gives 1000 / 1000.0, shown as "1.0 km".
            mRadiusText.setText(String.format(Locale.US, "Search Radius: %.1f km", radius * 100 / 1000.0));
        }
    }

    public String getUserToken() {
        return mUserToken;
    }

    public void setUserToken(String token) {
        mUserToken = token;
    }

    public void show(final String message) {
        // Posting to the UI thread lets background work call this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FullscreenActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called off the UI thread by AuthTokenTask; starts the intent that lets the user recover.
     */
    public void handleException(final UserRecoverableAuthException e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivityForResult(e.getIntent(), REQUEST_CODE_RECOVER_FROM_AUTH_ERROR);
            }
        });
    }

    @Override
    public LatLng getCurrentLocation() {
        // A new LatLng is built from the latest fix on each call.
        return new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
    }

    @Override
    public void setMockLocation(Location l) {
        // DebugLocationSource hands the location to the listener activated in onCreate, so it
        // reaches updateLocation like a GPS fix.
        DebugLocationSource.getInstance().setLocationChanged(l);
    }

    @Override
    public LatLng getTargetLocation() {
        return mTargetLocation;
    }

    @Override
    public void onTargetSelected(LatLng latlng, String placeName, String addr) {
        mTargetLocation = latlng;
        mTargetName = placeName;
        mTargetAddr = addr;
    }

    @Override
    public String getTargetAddr() {
        return mTargetAddr;
    }

    @Override
    public String getTargetName() {
        return mTargetName;
    }

    @Override
    public void setMarkerVisibility(int visibility) {
        // Expects one of View.VISIBLE, INVISIBLE or GONE.
        findViewById(R.id.transition_content_controls).setVisibility(visibility);
    }

    @Override
    public GeomagneticField getField() {
        // Recomputed on each call from the latest fix and the current time. Location reports
        // altitude 0 when the fix has none.
        return new GeomagneticField((float) mCurrentLocation.getLatitude(),
                (float) mCurrentLocation.getLongitude(), (float) mCurrentLocation.getAltitude(),
                System.currentTimeMillis());
    }
}
