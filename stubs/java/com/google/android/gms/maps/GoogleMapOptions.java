// Plain stand-in for the Google Maps SDK class GoogleMapOptions, written for this app's callers:
// chained map settings, only recorded (the stand-in map has no gestures or map types).
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private boolean compassEnabled;
    private boolean rotateGesturesEnabled;
    private boolean tiltGesturesEnabled;

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        this.rotateGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        this.tiltGesturesEnabled = enabled;
        return this;
    }
}
