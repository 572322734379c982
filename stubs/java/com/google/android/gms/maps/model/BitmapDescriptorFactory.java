// Plain stand-in for the Google Maps SDK class BitmapDescriptorFactory, written for this app's
// callers: makes a BitmapDescriptor for a drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
