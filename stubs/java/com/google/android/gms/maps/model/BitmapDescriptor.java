// Plain stand-in for the Google Maps SDK class BitmapDescriptor, written for this app's callers:
// names a drawable resource to be used as a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource id; read by the stand-in MapView to draw the icon. */
    public int getResourceId() {
        return resourceId;
    }
}
