/*
 * Hosts a map view and runs place search, place-detail lookup, walking-route display and heading
 * guidance for the hosting activity. Search, detail and route requests go through sendJsonRequest
 * on a shared Volley queue. Their responses are parsed in handleJSON or inline listeners, which
 * place markers or build PolylineOptions and record a MapBackEntry so the map can be rebuilt
 * later. The activity must implement ActivityLocationInterface, which supplies current and target
 * positions and receives target and marker-visibility updates; it is also cast to
 * FullscreenActivity. Two Handlers drive repeating runnables: one refreshes the bearing toward the
 * active marker every second, and the other redraws the chosen route and its walked part every
 * three seconds until arrival. Every map call needs mMap, which is set only when getMapAsync
 * delivers the map in onResume.
 */
package com.torrito.walkway;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenMapFragment extends Fragment {

    private static final String TAG = "FullScreenMapFragment";

    /**
     * Base for the place endpoints; each request appends one of the path suffixes below plus a
     * query string.
     */
    private static final String PLACES_API_BASE = "https://places-api.example";
    private static final String TYPE_TEXTSEARCH = "/textsearch";
    private static final String TYPE_NEARBYSEARCH = "/nearbysearch";
    private static final String TYPE_DETAILS = "/details";

    private static final String DIRECTIONS_API_BASE = "https://maps.googleapis.com/maps/api/directions";
    private static final String OUT_JSON = "/json";

    private static final int DELAY_3_SECONDS = 3000;
    private static final int DELAY_1_SECOND = 1000;
    private static final int DELAY_500_MILLISECONDS = 500;
    /**
     * Distance in meters within which a route point counts as reached by drawWalkRoute, and within
     * which the final point counts as arrival.
     */
    public static final int ROUTE_UPDATE_RANGE = 30;

    private static final int MAP_MESSAGE_ID = 100;

    /**
     * Endpoint that receives the event messages sent on selection, turn and arrival.
     */
    private static final String SEND_MESSAGE_API_BASE_WALKWAY = PLACES_API_BASE + "/sendmessage";

    /**
     * Set in onAttach and read by nearly every method for the current and target positions, so it
     * must stay non-null while the fragment is attached.
     */
    private ActivityLocationInterface mLocationCallbacks;

    private MapView mMapView = null;
    private Marker mCurLocationMarker = null;
    private GoogleMap mMap;
    private GroundOverlay mCurLocationOverlay;
    /**
     * Snapshot of the markers last shown, replaced by each search, route or direct place.
     * onMapLoaded replays it through restoreSavedBackEntry, and getMapBackEntry hands it out.
     */
    private MapBackEntry mMapBackEntry;

    private List<Address> mAddrList;
    private DirectionAnalysis mDirection;
    private RequestQueue mVolleyQueue;

    /**
     * One entry per route in mAllRoutes, with the same index. mapClearAll sets it to null, and map
     * clicks then no longer select a route.
     */
    private PolylineOptions[] mPolyOptions;
    private List<Route> mAllRoutes;
    private String mRoutePlaceName;
    private String mRouteSnippet;
    /**
     * Index of the route that mRouteTargetRunnable follows; it is written by startRouteRunnable
     * and reset to 0 by disableAllMarkerStates.
     */
    private int mAlternativeRoute = 0;

    /**
     * Start of the step whose point was last reached. drawWalkRoute compares against it so that it
     * vibrates once per new step, not on every poll.
     */
    private LatLng mLastStartStep = null;
    private ProgressBar mProgressBar;

    /**
     * Each Handler is bound to the looper of the thread that creates the fragment, so its
     * runnables run on that thread.
     */
    private Handler mTargetHandler = new Handler();
    private Handler mRouteTargetHandler = new Handler();
    /**
     * Marker that startTargetHandler aims the bearing at; while it is null the target loop keeps
     * rescheduling without changing the bearing.
     */
    private Marker mActiveMarker = null;

    /**
     * Read by drawWalkRoute to decide whether to reopen the destination info window after each
     * redraw.
     */
    private int mMarkerVisibility = View.INVISIBLE;

    /**
     * Fails fast with a clearer message when the host does not implement the callback interface,
     * because later calls depend on it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mLocationCallbacks = (ActivityLocationInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ActivityLocationInterface");
        }
    }

    /**
     * Returns "" when the preference is unset. Any value other than "miles" selects the kilometre
     * divisor, and the same string is printed as the unit label, so an unset preference shows a
     * number with no unit.
     */
    private String getDistanceUnitSetting() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sharedPref.getString(SettingsFragment.DistanceKey, "");
    }

    /**
     * Defaults to true, so the phone vibrates on turns until the user turns the setting off.
     */
    private boolean getVibrateOnTurnSetting() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sharedPref.getBoolean(SettingsFragment.VibrateKey, true);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleMapOptions options = new GoogleMapOptions();
        options.mapType(GoogleMap.MAP_TYPE_NORMAL)
                .compassEnabled(true)
                .rotateGesturesEnabled(true)
                .tiltGesturesEnabled(true);

        // The queue comes from a singleton built on the application context, so it is shared
        // beyond this fragment; onStop cancels only the requests tagged by this fragment.
        mVolleyQueue = RequestSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue();
        mAddrList = new ArrayList<Address>();

        try {
            // Initialising the maps library lets factories such as BitmapDescriptorFactory work
            // before the map is ready; a failure here is only printed.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_mapview, container, false);
        mMapView = (MapView) v.findViewById(R.id.mapView);

        // MapView needs the fragment lifecycle forwarded to it: onCreate here, then onResume,
        // onPause and onDestroy below.
        mMapView.onCreate(savedInstanceState);

        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        mProgressBar.setIndeterminate(true);
        // Hidden until sendJsonRequest shows it; the listeners hide it again.
        mProgressBar.setVisibility(View.INVISIBLE);

        return v;
    }

    /**
     * Straight-line distance in meters between the current and target positions, using
     * Location.distanceTo.
     */
    private double circularDistanceToTarget() {
        Location targetLocation = new Location("MapToLens");
        Location currentLocation = new Location("MapToLens");

        targetLocation.setLatitude(mLocationCallbacks.getTargetLocation().latitude);
        targetLocation.setLongitude(mLocationCallbacks.getTargetLocation().longitude);
        currentLocation.setLatitude(mLocationCallbacks.getCurrentLocation().latitude);
        currentLocation.setLongitude(mLocationCallbacks.getCurrentLocation().longitude);

        return currentLocation.distanceTo(targetLocation);
    }

    /**
     * Meters, unlike the next method; withinRadius compares this value against the radius setting.
     */
    private double circularDistanceToLatLngMeters(LatLng latlng) {
        return SphericalUtil.computeDistanceBetween(mLocationCallbacks.getCurrentLocation(), latlng);
    }

    /**
     * Converts meters to the chosen unit for display. For example, 3218 m gives 2.0 for "miles"
     * (3218 / 1609) and 3.218 for any other setting, shown as 3.2 after formatting.
     */
    private double circularDistanceToLatLng(LatLng latlng) {
        if (getDistanceUnitSetting().contentEquals("miles")) {
            return SphericalUtil.computeDistanceBetween(mLocationCallbacks.getCurrentLocation(), latlng) / 1609.0;
        } else {
            return SphericalUtil.computeDistanceBetween(mLocationCallbacks.getCurrentLocation(), latlng) / 1000.0;
        }
    }

    /**
     * Length of a whole path in the display unit, using the same divisors as
     * circularDistanceToLatLng.
     */
    private double polylineComputeLength(List<LatLng> path) {
        if (getDistanceUnitSetting().contentEquals("miles")) {
            return SphericalUtil.computeLength(path) / 1609.0;
        } else {
            return SphericalUtil.computeLength(path) / 1000.0;
        }
    }

    /*
    Returns false to let the map run its default marker click behaviour, true to consume the click.
     */
    private boolean onMarkerClicked(Marker marker) {

        // The title identifies the own-position marker from addCurLocationMarker; clicks on it are
        // consumed, so the map shows no default info window or centring for it.
        if (!marker.getTitle().contentEquals("Current Location")) {
            // Every other marker snippet is built as address, newline, distance, with an optional
            // third line, so the first part is the address.
            String[] separated = marker.getSnippet().split("\\n");
            String addr = separated[0];

            mLocationCallbacks.onTargetSelected(marker.getPosition(), marker.getTitle(), addr);
            // The query string is URL-encoded; if encoding fails only the message is skipped,
            // because the target was already reported to the activity.
            try {
                StringBuilder urlString = new StringBuilder();
                urlString.append("ver=" + URLEncoder.encode(this.getString(R.string.app_version), "utf8"));
                urlString.append("&select_dest=true");
                urlString.append("&marker_name=" + URLEncoder.encode(marker.getTitle(), "utf8"));
                urlString.append("&marker_snippet=" + URLEncoder.encode(marker.getSnippet(), "utf8"));

                SendApiServer.sendMessage(this.getActivity(), SEND_MESSAGE_API_BASE_WALKWAY, urlString.toString());
            } catch (UnsupportedEncodingException e) {
                //Failed to send message. Ignore for now.
            }

            // Becoming the active marker makes the one-second target loop aim the bearing at this
            // marker.
            mActiveMarker = marker;
            setMarkerVisibility(View.VISIBLE, true);

            return false;
        }
        return true;
    }

    /**
     * Turns a place-search response into markers. The current position always goes into the
     * bounds, so the builder is never empty. Each result lands in the new back entry, but only
     * results inside the radius get a map marker and widen the camera bounds. Statuses other than
     * OK show a toast for the two named cases and otherwise nothing, leaving numAll at 0 so "No
     * locations found" appears.
     */
    private void handleJSON(JSONObject obj) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng latlng = new LatLng(mLocationCallbacks.getCurrentLocation().latitude, mLocationCallbacks.getCurrentLocation().longitude);

        int numAll = 0;
        int num = 0;
        // A fresh entry is made even when the status is not OK, so a failed search leaves an empty
        // back entry.
        mMapBackEntry = new MapBackEntry();

        try {
            builder.include(latlng);
            String status = obj.getString("status");

            if (!status.contentEquals("OK")) {
                if (status.contentEquals("OVER_QUERY_LIMIT")) {
                    Toast.makeText(getActivity(), "Search limit reached. Try again later.", Toast.LENGTH_LONG).show();
                } else if (status.contentEquals("CONN_AUTH_ERROR")) {
                    Toast.makeText(getActivity(), "Connection Authentication Error. Try again later, or restart WalkWay.", Toast.LENGTH_LONG).show();
                }
            } else {
                JSONArray resultArray = obj.getJSONArray("results");
                // numAll is set before the loop, so a JSONException part way through still counts
                // every result. The markers already added stay, and the camera fits them if any
                // were inside the radius.
                numAll = resultArray.length();

                for (int i = 0; i < numAll; i++) {
                    JSONObject jsonResults = resultArray.getJSONObject(i);
                    JSONObject jsonGeo = jsonResults.getJSONObject("geometry");
                    JSONObject jsonLoc = jsonGeo.getJSONObject("location");
                    jsonResults.getJSONArray("types");

                    LatLng latlngDest = new LatLng(jsonLoc.getDouble("lat"), jsonLoc.getDouble("lng"));
                    String name = jsonResults.getString("name");
                    String addr;
                    if (jsonResults.has("vicinity"))
                        addr = jsonResults.getString("vicinity");
                    else
                        addr = jsonResults.getString("formatted_address");

                    // Drops a leading part that only repeats the name. For example, "Cafe Roma, 12
                    // Main St, Town" with name "Cafe Roma" gives " 12 Main St" (leading space
                    // kept), and "12 Main St, Town" gives "12 Main St".
                    String[] separated = addr.split(",");
                    if (separated[0].contentEquals(name) && (separated.length > 1)) {
                        addr = separated[1];
                    } else {
                        addr = separated[0];
                    }

                    // The snippet becomes "address\n2.3 miles", which the info window adapter
                    // splits back into address and distance lines.
                    StringBuilder marker_snippet = new StringBuilder();
                    marker_snippet.append(addr);
                    marker_snippet.append('\n');
                    marker_snippet.append(String.format(Locale.US, "%.1f %s",
                            circularDistanceToLatLng(latlngDest),
                            getDistanceUnitSetting()
                    ));

                    // The back entry keeps the address without distance and includes places
                    // outside the radius; restoreSavedBackEntry filters again and recomputes
                    // distances.
                    mMapBackEntry.addMarker(latlngDest, name, addr);

                    if (withinRadius(latlngDest)) {
                        num++;
                        builder.include(latlngDest);

                        mMap.addMarker(new MarkerOptions()
                                .position(latlngDest)
                                .draggable(false)
                                .alpha(0.7f)
                                .title(name)
                                .snippet(marker_snippet.toString()));
                    }
                }
            }

        } catch (JSONException e) {
            Toast.makeText(getActivity(), "JSON Exception", Toast.LENGTH_SHORT).show();
        }

        // handleMapSearch cleared mActiveMarker, so this loop only reschedules until a marker
        // click gives it a target.
        mProgressBar.setVisibility(View.INVISIBLE);
        startTargetHandler(true);

        if (numAll == 0) {
            Toast.makeText(getActivity(), "No locations found", Toast.LENGTH_SHORT).show();
        } else if (num == 0) {
            Toast.makeText(getActivity(), "No locations within radius.", Toast.LENGTH_SHORT).show();
        } else {
            // Fits every marker placed plus the current position, with 100 pixels of padding.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
        }
    }

    /**
     * mMap.clear also removes the own-position marker, so it is re-added. Unlike mapClearRoute,
     * this also drops the route polylines and the active marker.
     */
    private void mapClearAll() {
        mMap.clear();
        mPolyOptions = null;
        mActiveMarker = null;
        addCurLocationMarker();
    }

    /**
     * Keeps mPolyOptions and mActiveMarker, so drawRoute can redraw the same routes after the
     * clear.
     */
    private void mapClearRoute() {
        mMap.clear();
        addCurLocationMarker();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Orientation is unlocked to follow the sensor on every resume.
        Activity activity = this.getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        // The direction helper is a singleton tied to this activity; the route and target loops
        // send bearings and arrow colours to it.
        mDirection = DirectionAnalysis.getInstance(activity.getApplicationContext(), (FullscreenActivity) this.getActivity());
        mMapView.onResume(); //Call the MapView onResume

        // Each resume asks for the map again and reinstalls every listener on the delivered
        // instance.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Until this runs, mMap is null; the public entry points check it and show "Map
                // Not Finished Loading" instead.
                mMap = googleMap;
                try {
                    // getInfoWindow returns a full custom view for every marker, so
                    // getInfoContents is never used and returns null.
                    mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        @Override
                        public View getInfoWindow(Marker marker) {
                            View customView = FullScreenMapFragment.this.getActivity().getLayoutInflater().inflate(R.layout.infowindow, null);

                            // The own-position window shows coordinates to three decimals instead
                            // of address and distance.
                            if (marker.getTitle().contentEquals("Current Location")) {
                                ((TextView) customView.findViewById(R.id.markerName)).setText(marker.getTitle());
                                ((TextView) customView.findViewById(R.id.markerAddress)).setTypeface(Typeface.DEFAULT_BOLD);
                                ((TextView) customView.findViewById(R.id.markerAddress)).setText(String.format("Lat: %.3f", marker.getPosition().latitude));
                                ((TextView) customView.findViewById(R.id.markerDistance)).setText(String.format("Lon: %.3f", marker.getPosition().longitude));
                                ((TextView) customView.findViewById(R.id.markerETA)).setText("");
                            } else {
                                // Every other marker added by this class has at least address and
                                // distance lines; route destination markers from drawRoute add a
                                // third line with the walking time.
                                String[] items = marker.getSnippet().split("\\n");
                                String timetowalk = null;
                                String addr = items[0];
                                String distancetotravel = items[1];

                                ((TextView) customView.findViewById(R.id.markerName)).setText(marker.getTitle());
                                ((TextView) customView.findViewById(R.id.markerAddress)).setTypeface(Typeface.DEFAULT);
                                ((TextView) customView.findViewById(R.id.markerAddress)).setText(addr);
                                ((TextView) customView.findViewById(R.id.markerDistance)).setText(distancetotravel);

                                // The ETA row appears only for markers with a third line and is
                                // removed from layout otherwise.
                                if (items.length > 2) {
                                    timetowalk = items[2];
                                    customView.findViewById(R.id.markerETA).setVisibility(View.VISIBLE);
                                    ((TextView) customView.findViewById(R.id.markerETA)).setText(timetowalk);
                                } else {
                                    customView.findViewById(R.id.markerETA).setVisibility(View.GONE);
                                }
                            }

                            return customView;
                        }

                        @Override
                        public View getInfoContents(Marker marker) {
                            return null;
                        }
                    });

                    // A new map instance starts empty, so the own-position marker is placed here
                    // and any old polyline options are dropped.
                    mapClearAll();

                    LatLng latlng = mLocationCallbacks.getCurrentLocation();
                    // Zoom 10 is only a starting view; onMapLoaded then restores the saved entry
                    // or recentres.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 10));

                    mMap.setOnMarkerClickListener(
                            new GoogleMap.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(Marker marker) {
                                    return onMarkerClicked(marker);
                                }
                            });
                    // A click near a drawn route switches guidance to that route, and a click
                    // elsewhere hides the destination marker state.
                    mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng point) {
                            ((FullscreenActivity) getActivity()).getViewMode();
                            // Largest distance in meters at which a click still selects a route
                            double minMeters = 40075.0 * 1000 * 20 / (256.0 * Math.pow(2, mMap.getCameraPosition().zoom));
                            int selectedRoute = -1;
                            int routeidx = 0;
                            // Picks the route whose nearest vertex is closest to the click, within
                            // the threshold above. At zoom 15 the threshold is 40075000 * 20 /
                            // (256 * 32768), about 95.5 m, roughly 20 screen pixels at the
                            // equator. Ties keep the earlier route because the test is strict.
                            if (mPolyOptions != null) {
                                for (PolylineOptions polyoption : mPolyOptions) {
                                    for (LatLng latlng : polyoption.getPoints()) {

                                        double dist = SphericalUtil.computeDistanceBetween(latlng, point);

                                        if (dist < minMeters) {
                                            selectedRoute = routeidx;
                                            minMeters = dist;
                                        }
                                    }
                                    routeidx++;
                                }
                                // The old polylines are cleared and the loops stopped before the
                                // redraw, so the new route loop is the only one running; it starts
                                // at once with the chosen index.
                                if (selectedRoute != -1) {
                                    mapClearRoute();
                                    disableAllHandler();
                                    drawRoute(selectedRoute).showInfoWindow();
                                    setMarkerVisibility(View.VISIBLE, true); //Enable Dest Marker
                                    startRouteRunnable(false, selectedRoute);
                                } else {
                                    // Clicks off every route hide the marker state without
                                    // notifying the activity. With no routes at all, the activity
                                    // is told as well.
                                    setMarkerVisibility(View.INVISIBLE, false); //Disable Dest Marker
                                }
                            } else {
                                setMarkerVisibility(View.INVISIBLE, true); //Disable Dest Marker
                            }
                        }
                    });

                    // Runs once the map has rendered. At that point the surrounding views have
                    // their heights, so the padding keeps map content clear of the overlaid
                    // controls.
                    mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            // Map Loaded
                            TypedValue tv = new TypedValue();
                            Activity activity = FullScreenMapFragment.this.getActivity();
                            int actionBarHeight = 0;
                            if (FullScreenMapFragment.this.getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                            }
                            // An extra 84 dp at the top, converted to pixels; for example, density
                            // 2.0 gives 168 px.
                            float pxHeight = 84 * FullScreenMapFragment.this.getResources().getDisplayMetrics().density;
                            int bottom = 0;
                            int top = 0;
                            bottom += activity.findViewById(R.id.fullscreen_content_controls).getHeight();
                            bottom += activity.findViewById(R.id.adView_banner).getHeight();
                            bottom += activity.findViewById(R.id.radiusSeekBar).getHeight();
                            bottom += activity.findViewById(R.id.radiusText).getHeight();
                            top += activity.findViewById(R.id.autocomplete).getHeight();
                            // Top padding covers the action bar, the extra band and the search
                            // box; bottom padding covers the control bar, banner, seek bar and
                            // radius label.
                            mMap.setPadding(0, actionBarHeight + (int) pxHeight + top, 0, bottom);

                            // The field survives while the fragment instance lives, so any earlier
                            // search or route is redrawn here; without one the map just centres on
                            // the user.
                            if (mMapBackEntry != null) { //Restores the map to the last saved state.
                                restoreSavedBackEntry(mMapBackEntry);
                            } else {
                                moveMapToCurLocation();
                            }
                        }
                    });
                } catch (NullPointerException e) {
                    // Any null reached while setting up listeners ends the setup here with a log
                    // line, leaving the listeners after the failing call unset.
                    Log.e(TAG, "MapView not initialized to set current location");
                }
            }

        });


    }

    /**
     * Only moves the existing marker; routes and bearings update on their own loops. Before the
     * first addCurLocationMarker the call does nothing.
     */
    public void setCurLocation(LatLng latLng) {
        if (mCurLocationMarker != null) {//Avoid Exception from move marker before added to setCurrentLocation
            mCurLocationMarker.setPosition(latLng);
        }
    }

    /**
     * The marker is stored so that setCurLocation can move it. Because mMap.clear removes it, both
     * clear helpers call this afterwards.
     */
    private void addCurLocationMarker() {

        LatLng latlng = new LatLng(mLocationCallbacks.getCurrentLocation().latitude, mLocationCallbacks.getCurrentLocation().longitude);

        mCurLocationMarker = mMap.addMarker(new MarkerOptions()
                .position(latlng)
                .draggable(false)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.walkingman_logo_32))
                .title("Current Location"));

    }

    /**
     * Keeps the current zoom when it is above 10 and otherwise uses 14. For example, zoom 8
     * animates to 14 and zoom 16 stays at 16.
     */
    public void setCenterToCurLocation() {

        LatLng latlng = new LatLng(mLocationCallbacks.getCurrentLocation().latitude, mLocationCallbacks.getCurrentLocation().longitude);

        float zoom;
        if (mMap.getCameraPosition().zoom > 10) {
            zoom = mMap.getCameraPosition().zoom;
        } else {
            zoom = 14;
        }

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom));
    }

    public void handleMapSearch(String loc) {
        // Read before any checks; the search is centred on this position even if the user moves
        // while the request runs.
        final LatLng curloc = new LatLng(mLocationCallbacks.getCurrentLocation().latitude, mLocationCallbacks.getCurrentLocation().longitude);

        // The loops and marker state are reset even when the search then stops for a missing map
        // or token.
        disableAllHandler();
        disableAllMarkerStates();

        if (mMap == null) {
            Toast.makeText(this.getActivity(), "Map Not Finished Loading", Toast.LENGTH_SHORT).show();
            return;
        }

        String client_token = ((FullscreenActivity) this.getActivity()).getUserToken();
        if (client_token == null) {
            Toast.makeText(this.getActivity(), "Cannot Authenticate User Connection. Restart WalkWay.", Toast.LENGTH_SHORT).show();
            return;
        } else {

            // A null query stops after the reset, leaving the old markers on the map.
            if (loc != null) {

                String placeType;

                mapClearAll();

                try {
                    StringBuilder urlString;
                    // A query that PlaceTypes recognises becomes a nearby search by type, ranked
                    // by distance. Any other query becomes a free-text search, lowercased with the
                    // device locale. Both use a fixed 3000 m radius.
                    if ((placeType = PlaceTypes.getType(loc)) != null) { //NearbySearch by Place Type
                        urlString = new StringBuilder(PLACES_API_BASE + TYPE_NEARBYSEARCH);
                        urlString.append("?ver=" + URLEncoder.encode(this.getString(R.string.app_version), "utf8"));
                        // Coordinates are sent with three decimals under Locale.US, so the decimal
                        // point is always a dot; three decimals of latitude is about 110 m.
                        urlString.append("&location=" + String.format(Locale.US, "%.3f", curloc.latitude) + "," + String.format(Locale.US, "%.3f", curloc.longitude));
                        urlString.append("&radius=" + URLEncoder.encode(String.valueOf(3000), "utf8"));
                        urlString.append("&rankby=distance");
                        urlString.append("&types=" + URLEncoder.encode(placeType, "utf8"));
                        urlString.append("&token=" + URLEncoder.encode(client_token, "utf8"));
                    } else { //TextSearch
                        urlString = new StringBuilder(PLACES_API_BASE + TYPE_TEXTSEARCH);
                        urlString.append("?ver=" + URLEncoder.encode(this.getString(R.string.app_version), "utf8"));
                        urlString.append("&location=" + String.format(Locale.US, "%.3f", curloc.latitude) + "," + String.format(Locale.US, "%.3f", curloc.longitude));
                        urlString.append("&radius=" + URLEncoder.encode(String.valueOf(3000), "utf8"));
                        urlString.append("&query=" + URLEncoder.encode(loc.toLowerCase(getResources().getConfiguration().locale), "utf8"));
                        urlString.append("&token=" + URLEncoder.encode(client_token, "utf8"));
                    }

                    // Volley delivers the response on the main thread, so handleJSON can touch the
                    // map and views directly.
                    sendJsonRequest(urlString.toString(), new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    handleJSON(response);
                                }

                            });

                } catch (UnsupportedEncodingException e) {
                    //Encoding failed; the search is not sent.
                }
            }
        }
    }

    /**
     * Shows the progress bar and queues a GET request. The error path hides the bar and toasts,
     * while each success listener must hide the bar itself, as handleJSON and the inline listeners
     * do.
     */
    private void sendJsonRequest(String url, Response.Listener<JSONObject> listener) {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (com.android.volley.Request.Method.GET, url, null, listener, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(FullScreenMapFragment.this.getActivity(), "Network Error", Toast.LENGTH_SHORT).show();
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                });

        // The tag lets onStop cancel this request so its handler does not run after the
        // fragment stops.
        jsObjRequest.setTag(TAG);
        mProgressBar.setVisibility(View.VISIBLE);
        mVolleyQueue.add(jsObjRequest);
    }

    /**
     * Looks the place up by its id with a place-details request and shows it as the one selected
     * marker.
     */
    public void handleMapPlaceId(String placeId) {
        // Needs the same user token as a search; without it nothing is sent.
        String client_token = ((FullscreenActivity) this.getActivity()).getUserToken();
        if (client_token == null) {
            Toast.makeText(this.getActivity(), "Cannot Authenticate User Connection. Restart WalkWay.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            StringBuilder urlString = new StringBuilder(PLACES_API_BASE + TYPE_DETAILS);
            urlString.append("?ver=" + URLEncoder.encode(this.getString(R.string.app_version), "utf8"));
            urlString.append("&placeid=" + URLEncoder.encode(placeId, "utf8"));
            urlString.append("&token=" + URLEncoder.encode(client_token, "utf8"));

            sendJsonRequest(urlString.toString(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    try {
                        // A missing result, geometry, location, name or address in the response
                        // leads to the same "No locations found" toast as an empty search.
                        JSONObject result = response.getJSONObject("result");
                        JSONObject jsonLoc = result.getJSONObject("geometry").getJSONObject("location");
                        // The formatted address becomes the snippet base, and handleMapDirectPlace
                        // adds the distance line.
                        handleMapDirectPlace(result.getString("name"), result.getString("formatted_address"),
                                new LatLng(jsonLoc.getDouble("lat"), jsonLoc.getDouble("lng")));
                    } catch (JSONException e) {
                        Toast.makeText(getActivity(), "No locations found", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            //Encoding failed; the request is not sent.
        }
    }

    /**
     * Asks for walking routes, with alternatives, from the current location to the target.
     */
    public void handleMapRouteRequest() {
        // Both positions come from the activity at call time; the coordinates are appended with
        // default double formatting and no token.
        LatLng origin = mLocationCallbacks.getCurrentLocation();
        LatLng dest = mLocationCallbacks.getTargetLocation();
        String url = DIRECTIONS_API_BASE + OUT_JSON
                + "?origin=" + origin.latitude + "," + origin.longitude
                + "&destination=" + dest.latitude + "," + dest.longitude
                + "&mode=walking&alternatives=true";

        sendJsonRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mProgressBar.setVisibility(View.INVISIBLE);
                List<Route> routes = new ArrayList<Route>();
                try {
                    JSONArray jsonRoutes = response.getJSONArray("routes");
                    // Each route concatenates the decoded polyline of every step of every leg, in
                    // order, so a route covers the full walk even when it has several legs.
                    for (int i = 0; i < jsonRoutes.length(); i++) {
                        Route route = new Route();
                        JSONArray legs = jsonRoutes.getJSONObject(i).getJSONArray("legs");
                        for (int j = 0; j < legs.length(); j++) {
                            JSONArray steps = legs.getJSONObject(j).getJSONArray("steps");
                            for (int k = 0; k < steps.length(); k++) {
                                route.addStep(PolyUtil.decode(steps.getJSONObject(k).getJSONObject("polyline").getString("points")));
                            }
                        }
                        routes.add(route);
                    }
                } catch (JSONException e) {
                    // A parse error anywhere discards routes already built, so either every route
                    // is shown or the user sees the "No walking route found" toast.
                    routes.clear();
                }
                if (routes.isEmpty()) {
                    Toast.makeText(getActivity(), "No walking route found", Toast.LENGTH_SHORT).show();
                } else {
                    handleMapRoute(routes, mLocationCallbacks.getTargetName(), mLocationCallbacks.getTargetAddr());
                }
            }
        });
    }

    /**
     * Draws every route, highlighting routeid and returning its destination marker. It needs
     * mPolyOptions to be set, and returns null when routeid matches no index. The highlighted
     * route is blue at z-index 10 above the grey ones at 0. Its marker sits on the route's last
     * point.
     */
    private Marker drawRoute(int routeid) {
        Marker dest_marker = null;
        List<LatLng> points;
        for (int i = 0; i < mPolyOptions.length; i++) {
            if (i == routeid) {
                points = mPolyOptions[i].getPoints();

                mPolyOptions[i].width(20);
                mPolyOptions[i].color(Color.BLUE);
                mPolyOptions[i].zIndex(10);

                String distance_to_travel = String.format(Locale.US, "%.1f %s", polylineComputeLength(points), getDistanceUnitSetting());
                // Assumes 12 minutes per kilometre: for example, a 2500 m route gives 2500 * 12 /
                // 1000 = 30, shown as "30 min walk".
                String time_to_walk = String.format(Locale.US, "%.0f min walk", SphericalUtil.computeLength(points) * 12 / 1000);

                // Three lines, so the info window shows the distance and the ETA row.
                String marker_snippet = mRouteSnippet + "\n" + distance_to_travel + "\n" + time_to_walk;
                String destination_name = mRoutePlaceName;

                dest_marker = mMap.addMarker(new MarkerOptions()
                        .position(points.get(points.size() - 1))
                        .draggable(false)
                        .alpha(0.7f)
                        .title(destination_name)
                        .snippet(marker_snippet));
            } else {
                mPolyOptions[i].width(20);
                mPolyOptions[i].color(Color.GRAY);
                mPolyOptions[i].zIndex(0);
            }
            // Every polyline is re-added on each call because the callers clear the map first.
            mMap.addPolyline(mPolyOptions[i]);
        }

        // The heading set here points from the current position to the first point of the first
        // route, whichever route is highlighted.
        double bearing = SphericalUtil.computeHeading(mLocationCallbacks.getCurrentLocation(), mPolyOptions[0].getPoints().get(0));
        mDirection.setTargetBearing(bearing);

        return dest_marker;

    }

    /**
     * Maps an angle into [min, max). For example, wrap(190, -180, 180) is mod(370, 360) - 180 =
     * -170.
     */
    private double wrap(double degrees, double min, double max) {
        if (degrees >= min && degrees < max) return degrees;
        return mod(degrees - min, max - min) + min;
    }

    /**
     * Unlike %, the result never takes the sign of a negative x: mod(-30, 360) is (-30 + 360) %
     * 360 = 330.
     */
    private double mod(double x, double y) {
        return (x % y + y) % y;
    }

    /**
     * Returns the point at the same distance and heading from origin as point2 is from point1,
     * which shifts the segment so it starts at origin.
     */
    LatLng compensateRouteTarget(LatLng point1, LatLng point2, LatLng origin) {
        double bearing = SphericalUtil.computeHeading(point1, point2);
        return SphericalUtil.computeOffset(origin, SphericalUtil.computeDistanceBetween(point1, point2), bearing);
    }

    /**
     * Moves headings from the -180..0 range into 180..360. For example, -90 becomes 270.
     */
    private double positify(double heading) {
        if (heading < 0) return heading + 360;
        else return heading;
    }

    private boolean samesign(double a, double b) {
        return ((a < 0) && (b < 0)) || ((a >= 0) && (b >= 0));
    }

    private double averageHeading(double heading1, double heading2) {

        // When both headings have the same sign, or lie at most 180 apart, the plain mean is used.
        // For example, 10 and 50 give 30. Zero counts as non-negative.
        if (samesign(heading1, heading2) || Math.abs(heading1 - heading2) <= 180) {
            return (heading1 + heading2) / 2;
        } else {
            // Opposite signs more than 180 apart are averaged on 0..360 and wrapped back. For
            // example, 170 and -170 become 170 and 190, average 180, and wrap gives -180, which
            // points due south like 180.
            double avgheading = (positify(heading1) + positify(heading2)) / 2;
            return wrap(avgheading, -180, 180);
        }
    }

    /**
     * Removes only pending posts; each loop reschedules itself from inside its own run, so once
     * removed it stays stopped until started again.
     */
    private void disableAllHandler() {
        mRouteTargetHandler.removeCallbacks(mRouteTargetRunnable);
        mTargetHandler.removeCallbacks(mTargetRunnable);
    }

    /**
     * Also tells the activity that the destination marker is hidden, through setMarkerVisibility
     * with updateHeading true.
     */
    private void disableAllMarkerStates() {
        mAlternativeRoute = 0;
        mActiveMarker = null;
        setMarkerVisibility(View.INVISIBLE, true); //Disable Dest Marker
    }

    /**
     * Stores the route index that the runnable reads on each run. Posting does not remove an
     * earlier pending post, so the map click path and handleMapRoute call disableAllHandler before
     * starting.
     */
    private void startRouteRunnable(boolean wait, int new_routeid) {
        mAlternativeRoute = new_routeid;

        if (wait) {
            mRouteTargetHandler.postDelayed(mRouteTargetRunnable, DELAY_3_SECONDS);
        } else {
            mRouteTargetHandler.post(mRouteTargetRunnable);
        }
    }

    /**
     * Aims the bearing at the active marker, if any, then schedules mTargetRunnable, which calls
     * back into this method. This keeps a one-second loop running until disableAllHandler removes
     * it.
     */
    private void startTargetHandler(boolean wait) {
        if (mActiveMarker != null) {
            double bearing = SphericalUtil.computeHeading(mLocationCallbacks.getCurrentLocation(), mActiveMarker.getPosition());
            mDirection.setTargetBearing(bearing);
        }

        if (wait) {
            mTargetHandler.postDelayed(mTargetRunnable, DELAY_1_SECOND);
        } else {
            mTargetHandler.post(mTargetRunnable);
        }
    }

    private Runnable mTargetRunnable = new Runnable() {
        @Override
        public void run() {
            startTargetHandler(true);
        }
    };

    /**
     * One poll of route guidance. After arrival it hands over to the target loop; otherwise it
     * polls the same route again in three seconds.
     */
    private Runnable mRouteTargetRunnable = new Runnable() {
        @Override
        public void run() {
            LatLng currentLocation = new LatLng(
                    mLocationCallbacks.getCurrentLocation().latitude,
                    mLocationCallbacks.getCurrentLocation().longitude
            );

            if (drawWalkRoute(currentLocation, mAlternativeRoute)) {
                startTargetHandler(true);
            } else {
                startRouteRunnable(true, mAlternativeRoute);
            }
        }
    };

    /**
     * Vibrates for 3000 ms, only when the setting allows it and the device has a vibrator.
     */
    private void vibratePhone() {
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (getVibrateOnTurnSetting() && v.hasVibrator()) {
            v.vibrate(3000);
        }
    }

    /**
     * Redraws the routes and the walked part of the given route, then sets the bearing. It returns
     * true only when the route's last point is within ROUTE_UPDATE_RANGE. mAllRoutes must hold the
     * route index, because the route loop calls this every three seconds.
     */
    private boolean drawWalkRoute(LatLng curlocation, int routeid) {
        PolylineOptions walkPoly = new PolylineOptions();

        walkPoly.color(Color.MAGENTA);
        walkPoly.width(22);
        walkPoly.zIndex(20);

        List<ExpPoint> expPoints = mAllRoutes.get(routeid).getExpPoints();
        int pointindex = 0;
        // Starting at 100 km means a point farther than that is never chosen as closest, and
        // closest_index stays -1.
        double closest_point = 100000; //100km distance
        int closest_index = -1;
        ExpPoint closest_exppoint = null;
        int passed_index = -1;
        ExpPoint passed_exppoint = null;

        for (ExpPoint exppoint : expPoints) {

            double distance_to_curpoint = SphericalUtil.computeDistanceBetween(exppoint.getPoint(), curlocation);
            if (distance_to_curpoint < closest_point) {
                closest_point = distance_to_curpoint;
                closest_index = pointindex;
                closest_exppoint = exppoint;
            }

            // The index keeps being overwritten, so passed_index ends as the highest point within
            // 30 m, not the nearest one.
            if (distance_to_curpoint < ROUTE_UPDATE_RANGE) {
                passed_index = pointindex;
                passed_exppoint = exppoint;
            }

            pointindex++;

        }

        // The map is cleared and every route redrawn on each poll, so old walked lines do not pile
        // up.
        mapClearRoute();
        Marker destMarker;
        if (mMarkerVisibility == View.VISIBLE) {
            destMarker = drawRoute(routeid);
            destMarker.showInfoWindow();
        } else {
            drawRoute(routeid);
        }

        pointindex = 0;

        // The walked line covers points up to the larger of the two indexes. For example, passed 4
        // and closest 6 draw points 0 to 6 in magenta, above the route lines at z-index 20.
        for (ExpPoint exppoint : expPoints) {
            if (pointindex <= passed_index || pointindex <= closest_index) {
                walkPoly.add(exppoint.getPoint());
            }
            pointindex++;
        }

        mMap.addPolyline(walkPoly);

        LatLng firststeppoint = expPoints.get(0).getStartStep();

        // Arrival means the last point is within range. The bearing points at it, the phone
        // vibrates, the arrow toggles and the arrival message is sent, and the true result ends
        // the route loop.
        if (passed_index == expPoints.size() - 1) {
            double bearing = SphericalUtil.computeHeading(mLocationCallbacks.getCurrentLocation(), expPoints.get(passed_index).getPoint());
            mDirection.setTargetBearing(bearing);
            vibratePhone();
            mDirection.setToggleArrowColor();

            Toast.makeText(this.getActivity(), "Arrived at Destination", Toast.LENGTH_LONG).show();
            try {
                StringBuilder urlString = new StringBuilder();
                urlString.append("ver=" + URLEncoder.encode(this.getString(R.string.app_version), "utf8"));
                urlString.append("&arrived_dest=true");

                SendApiServer.sendMessage(this.getActivity(), SEND_MESSAGE_API_BASE_WALKWAY, urlString.toString());
            } catch (UnsupportedEncodingException e) {
                //Failed to send message. Ignore for now.
            }

            return true;
        }

        if (passed_index != -1) { //On Target
            LatLng passedstep = passed_exppoint.getStartStep();

            // The step start is compared by reference with the one stored last time and with the
            // route's first step. A match means no new turn, so only the arrow colour is reset.
            if ((passedstep == mLastStartStep) || passedstep == firststeppoint) {
                mDirection.resetArrowColor();
            } else {
                vibratePhone();
                try {
                    StringBuilder urlString = new StringBuilder();
                    urlString.append("ver=" + URLEncoder.encode(this.getString(R.string.app_version), "utf8"));
                    urlString.append("&origin=" + curlocation.latitude + "," + curlocation.longitude);
                    urlString.append("&vibrate_phone=true");

                    SendApiServer.sendMessage(this.getActivity(), SEND_MESSAGE_API_BASE_WALKWAY, urlString.toString());
                } catch (UnsupportedEncodingException e) {
                    //Failed to send message. Ignore for now.
                }
                mDirection.setToggleArrowColor();
            }

            // While on the route, the arrow follows the reached segment from its start to its end.
            double bearing = SphericalUtil.computeHeading(passed_exppoint.getStart(), passed_exppoint.getEnd());

            mDirection.setTargetBearing(bearing);
            mLastStartStep = passed_exppoint.getStartStep();
        } else {
            // Off the route, it blends the closest segment's heading with the heading from the
            // user to that segment's end. For example, 80 and 100 give 90, which steers back
            // toward the route.
            double bearing1 = SphericalUtil.computeHeading(closest_exppoint.getStart(), closest_exppoint.getEnd());
            double bearing2 = SphericalUtil.computeHeading(mLocationCallbacks.getCurrentLocation(), closest_exppoint.getEnd());

            double avgbearing = averageHeading(bearing1, bearing2);
            mDirection.setTargetBearing(avgbearing);
        }

        // False keeps the route loop polling.
        return false;
    }

    /**
     * Replaces the drawn routes with new ones and starts guidance on the first. The back entry
     * holds only the target marker, so a later restore shows the destination but no routes. If
     * routes is null, the map is left cleared with only the own-position marker.
     */
    public void handleMapRoute(List<Route> routes, String name, String snippet) {
        if (mMap == null) {
            Toast.makeText(this.getActivity(), "Map Not Finished Loading", Toast.LENGTH_SHORT).show();
            return;
        }

        mapClearRoute();
        disableAllHandler();

        mMapBackEntry = new MapBackEntry();
        mMapBackEntry.addMarker(
                new LatLng(mLocationCallbacks.getTargetLocation().latitude,
                        mLocationCallbacks.getTargetLocation().longitude),
                name, snippet);

        mAllRoutes = routes;

        if (mAllRoutes != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            List<LatLng> points;
            // One PolylineOptions per route, and every point goes into the bounds so the camera
            // fits all alternatives.
            mPolyOptions = new PolylineOptions[mAllRoutes.size()];

            for (int i = 0; i < mAllRoutes.size(); i++) {
                points = mAllRoutes.get(i).getLatLngPoints();
                mPolyOptions[i] = new PolylineOptions();
                mPolyOptions[i].addAll(points);

                for (int j = 0; j < points.size(); j++) {
                    builder.include(points.get(j));
                }
            }

            mRoutePlaceName = name;
            mRouteSnippet = snippet;
            // Name and snippet are stored first because drawRoute reads them to build the
            // destination marker.
            Marker destMarker = drawRoute(0);
            destMarker.showInfoWindow();
            setMarkerVisibility(View.VISIBLE, true); //Enable Dest Marker

            // The route loop starts at once on route 0; map clicks can switch it to another index
            // later.
            startRouteRunnable(false, 0);

            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));

        }
    }

    /**
     * The field is always updated; the activity is notified only when updateHeading is true.
     */
    private void setMarkerVisibility(int visibility, boolean updateHeading) {
        mMarkerVisibility = visibility;
        if (updateHeading) {
            mLocationCallbacks.setMarkerVisibility(visibility);
        }
    }

    /**
     * Radius values of 50 and above turn the filter off; below that the limit is radius * 100
     * meters. For example, radius 10 admits places closer than 1000 m, and radius 0 admits none.
     */
    private boolean withinRadius(LatLng latlng) {
        double distance_to_marker;

        distance_to_marker = circularDistanceToLatLngMeters(latlng);
        int radius = ((FullscreenActivity) this.getActivity()).getRadiusDistance();

        return radius >= 50 || distance_to_marker < 100 * radius;
    }

    /**
     * Clears everything and shows one place as the selected target. A null name leaves a cleared
     * map and an empty back entry.
     */
    public void handleMapDirectPlace(String name, String snippet, LatLng latlng) {
        if (mMap == null) {
            Toast.makeText(this.getActivity(), "Map Not Finished Loading", Toast.LENGTH_SHORT).show();
            return;
        }

        mapClearAll();
        disableAllHandler();
        disableAllMarkerStates();
        mMapBackEntry = new MapBackEntry();

        if (name != null) {

            Marker marker;

            LatLngBounds.Builder builder = new LatLngBounds.Builder().include(mLocationCallbacks.getCurrentLocation());

            StringBuilder marker_snippet = new StringBuilder();
            marker_snippet.append(snippet);
            marker_snippet.append('\n');
            marker_snippet.append(String.format(Locale.US, "%.1f %s",
                    circularDistanceToLatLng(latlng),
                    getDistanceUnitSetting()
            ));

            // The place is recorded even when it falls outside the radius, so restoring can show
            // it if the radius later allows.
            mMapBackEntry.addMarker(latlng, name, snippet);

            if (withinRadius(latlng)) {
                marker = mMap.addMarker(new MarkerOptions()
                        .position(latlng)
                        .draggable(false)
                        .alpha(0.7f)
                        .title(name)
                        .snippet(marker_snippet.toString()));

                builder.include(latlng);

                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
                marker.showInfoWindow();
                // Calling the click handler reports the place as the target, makes it the active
                // marker and shows the marker state, undoing the reset above.
                onMarkerClicked(marker);
                startTargetHandler(true);
            } else {
                Toast.makeText(this.getActivity(), "Selection not within radius.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Rebuilds the markers of a saved entry, with distances recomputed from the current position
     * because stored snippets hold only the address. A null entry is ignored.
     */
    public void restoreSavedBackEntry(MapBackEntry restoreBackEntry) {
        if (restoreBackEntry != null) {
            mapClearAll();
            // The reset leaves no active marker, so the target loop started below only reschedules
            // until a marker is clicked.
            disableAllHandler();
            disableAllMarkerStates();

            List<MarkerEntry> markerlist = restoreBackEntry.getMarkerEntries();
            LatLngBounds.Builder builder = new LatLngBounds.Builder().include(mLocationCallbacks.getCurrentLocation());

            for (MarkerEntry markerentry : markerlist) {

                // Radius filtering uses the present setting, so the same entry can show more or
                // fewer markers than when it was saved.
                if (withinRadius(markerentry.getlatlng())) {
                    String distance_to_travel = String.format(Locale.US, "%.1f %s", circularDistanceToLatLng(markerentry.getlatlng()), getDistanceUnitSetting());
                    String marker_snippet = markerentry.getsnippet() + "\n" + distance_to_travel;

                    mMap.addMarker(new MarkerOptions()
                            .position(markerentry.getlatlng())
                            .draggable(false)
                            .alpha(0.7f)
                            .title(markerentry.getname())
                            .snippet(marker_snippet));
                    builder.include(markerentry.getlatlng());
                }
            }

            // The argument becomes the current entry, so getMapBackEntry returns it afterwards.
            mMapBackEntry = restoreBackEntry;
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));

            View seekbar = getActivity().findViewById(R.id.seekbarComponents);
            // Shows the radius controls, which this view state uses.
            seekbar.setVisibility(View.VISIBLE);

            startTargetHandler(true);
        }

    }

    /**
     * Same zoom rule as setCenterToCurLocation, but the camera jumps instead of animating.
     */
    public void moveMapToCurLocation() {
        float zoom;
        if (mMap.getCameraPosition().zoom > 10) {
            zoom = mMap.getCameraPosition().zoom;
        } else {
            zoom = 14;
        }

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLocationCallbacks.getCurrentLocation(), zoom));
    }

    /**
     * Null until a search, route, direct place or restore has set it.
     */
    public MapBackEntry getMapBackEntry() {
        return mMapBackEntry;
    }

    public boolean isMapAvailable() {
        return mMap != null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Requests are cancelled by the tag set in sendJsonRequest; other requests on the shared
        // queue are untouched.
        mVolleyQueue.cancelAll(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both guidance loops stop here. onResume does not post them itself; they start again from
        // the next search, selection, route or restore.
        disableAllHandler();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Last of the lifecycle calls forwarded to the MapView.
        mMapView.onDestroy();
    }
}
