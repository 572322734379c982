// Plain stand-in for the Google Maps SDK class GoogleMap, written for this app's callers:
// keeps markers, polylines, the camera, padding, listeners and the shown info window in memory,
// and lets a caller deliver a user's tap (clickMarker, clickMap). Its MapView draws the contents.
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    static final float MAX_ZOOM = 21f;
    static final float NO_SIZE_ZOOM = 14f;
    static final double TILE_SIZE = 256.0;

    private final MapView view;

    // Package-private so the MapView can draw them.
    final List<Marker> markers = new ArrayList<Marker>();
    final Map<Marker, BitmapDescriptor> icons = new IdentityHashMap<Marker, BitmapDescriptor>();
    final List<Polyline> polylines = new ArrayList<Polyline>();
    Marker infoWindowMarker;
    View infoWindowView;

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;

    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;

    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public void showInfoWindow(Marker marker) {
            showInfoWindowOf(marker);
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }

        @Override
        public void markerMoved(Marker marker) {
            view.invalidate();
        }
    };

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markerOwner);
        markers.add(marker);
        if (options.getIcon() != null) {
            icons.put(marker, options.getIcon());
        }
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public void clear() {
        markers.clear();
        icons.clear();
        polylines.clear();
        hideInfoWindow();
        view.invalidate();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** Calls back once the MapView has been laid out (posted to the main looper). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback == null) {
            return;
        }
        view.runAfterLayout(new Runnable() {
            @Override
            public void run() {
                OnMapLoadedCallback pending = mapLoadedCallback;
                mapLoadedCallback = null;
                if (pending != null) {
                    pending.onMapLoaded();
                }
            }
        });
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            camera = fitBounds(update.bounds, update.padding);
        } else {
            float zoom = Math.max(0f, Math.min(MAX_ZOOM, update.zoom));
            camera = new CameraPosition(update.target, zoom, camera.tilt, camera.bearing);
        }
        view.invalidate();
    }

    /** No animation here: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        view.invalidate();
    }

    // ---- Test accessors: what the map holds, and a user's taps. ----

    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    /**
     * A tap on the marker: calls the click listener; when it does not consume the tap (no listener
     * or it returns false), shows the marker's info window and centres the camera on the marker.
     * Returns true when the listener consumed the tap.
     */
    public boolean clickMarker(Marker marker) {
        if (!markers.contains(marker)) {
            throw new IllegalArgumentException("marker is not on this map: " + marker);
        }
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        marker.showInfoWindow();
        camera = new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing);
        view.invalidate();
        return false;
    }

    /** A tap on the map away from markers: closes the shown info window, then calls the listener. */
    public void clickMap(LatLng point) {
        hideInfoWindow();
        view.invalidate();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** The view of the info window now shown, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    // ---- Info window ----

    private void showInfoWindowOf(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) {
            hideInfoWindow();
        } else {
            infoWindowMarker = marker;
            infoWindowView = window;
            view.measureInfoWindow(window);
        }
        view.invalidate();
    }

    private void hideInfoWindow() {
        infoWindowMarker = null;
        infoWindowView = null;
    }

    // ---- Projection: Web Mercator around the camera target, 256-px tiles. ----

    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double mercatorY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** Screen position of a point in the MapView, honouring the padding. */
    PointF toScreen(LatLng point) {
        double worldSize = TILE_SIZE * Math.pow(2, camera.zoom);
        double dx = mercatorX(point.longitude) - mercatorX(camera.target.longitude);
        if (dx > 0.5) {
            dx -= 1.0;
        } else if (dx < -0.5) {
            dx += 1.0;
        }
        double dy = mercatorY(point.latitude) - mercatorY(camera.target.latitude);
        float centreX = paddingLeft + (view.getWidth() - paddingLeft - paddingRight) / 2f;
        float centreY = paddingTop + (view.getHeight() - paddingTop - paddingBottom) / 2f;
        return new PointF((float) (centreX + dx * worldSize), (float) (centreY + dy * worldSize));
    }

    /** Centre of the bounds, at the largest zoom (up to 21) where they fit the padded view. */
    private CameraPosition fitBounds(LatLngBounds bounds, int padding) {
        LatLng centre = bounds.getCenter();
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return new CameraPosition(centre, NO_SIZE_ZOOM, camera.tilt, camera.bearing);
        }
        int width = Math.max(1, view.getWidth() - paddingLeft - paddingRight - 2 * padding);
        int height = Math.max(1, view.getHeight() - paddingTop - paddingBottom - 2 * padding);

        double cx = mercatorX(centre.longitude);
        double cy = mercatorY(centre.latitude);
        double halfWidth = Math.max(Math.abs(mercatorX(bounds.southwest.longitude) - cx),
                Math.abs(mercatorX(bounds.northeast.longitude) - cx));
        double halfHeight = Math.max(Math.abs(mercatorY(bounds.southwest.latitude) - cy),
                Math.abs(mercatorY(bounds.northeast.latitude) - cy));

        double zoom = MAX_ZOOM;
        if (halfWidth > 0) {
            zoom = Math.min(zoom, log2(width / (2 * halfWidth * TILE_SIZE)));
        }
        if (halfHeight > 0) {
            zoom = Math.min(zoom, log2(height / (2 * halfHeight * TILE_SIZE)));
        }
        zoom = Math.max(0, zoom);
        return new CameraPosition(centre, (float) zoom, camera.tilt, camera.bearing);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
