// Plain stand-in for the Google Maps SDK class MarkerOptions, written for this app's callers:
// chained settings for a marker to be added to the map.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    private float alpha = 1.0f;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** The stand-in has no gestures, so no marker is ever dragged. */
    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getAlpha() {
        return alpha;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
