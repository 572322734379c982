/*
 * A single shared LocationSource that lets code push locations to whichever listener the map
 * registered through activate.
 */
package com.torrito.walkway;

import android.location.Location;

import com.google.android.gms.maps.LocationSource;

public class DebugLocationSource implements LocationSource {
    private static DebugLocationSource mInstance = new DebugLocationSource();
    LocationSource.OnLocationChangedListener mListener;

    public static DebugLocationSource getInstance() {
        return mInstance;
    }

    /**
     * Locations sent before activate or after deactivate are dropped.
     */
    public void setLocationChanged(Location location) {
        if (mListener != null) {
            mListener.onLocationChanged(location);
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        mListener = null;
    }
}
