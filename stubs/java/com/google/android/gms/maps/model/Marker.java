// Plain stand-in for the Google Maps SDK class Marker, written for this app's callers:
// a marker on the map; info-window requests and moves are passed to the map that owns it.
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map side a marker reports to (implemented by the stand-in GoogleMap). */
    public interface Owner {
        void showInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);

        void markerMoved(Marker marker);
    }

    private final Owner owner;
    private final String title;
    private final String snippet;
    private final float alpha;
    private LatLng position;

    public Marker(MarkerOptions options, Owner owner) {
        this.owner = owner;
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.alpha = options.getAlpha();
        this.position = options.getPosition();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        owner.markerMoved(this);
    }

    public float getAlpha() {
        return alpha;
    }

    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return owner.isInfoWindowShown(this);
    }

    @Override
    public String toString() {
        return "Marker{title=" + title + ", position=" + position + "}";
    }
}
