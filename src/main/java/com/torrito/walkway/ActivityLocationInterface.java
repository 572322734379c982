/*
 * Callbacks that the host activity gives to location and direction code: current and target
 * positions, the target's name and address, marker visibility, and the geomagnetic field whose
 * declination DirectionAnalysis reads.
 */
package com.torrito.walkway;

import android.hardware.GeomagneticField;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public interface ActivityLocationInterface {
    public LatLng getCurrentLocation();
    public void setMockLocation(Location l);
    public LatLng getTargetLocation();
    public void onTargetSelected(LatLng latlng, String placeName, String addr);
    public String getTargetAddr();
    public String getTargetName();
    public void setMarkerVisibility(int visibility);
    public GeomagneticField getField();
}
