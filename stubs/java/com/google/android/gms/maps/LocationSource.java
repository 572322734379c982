// Plain stand-in for the Google Maps SDK interface LocationSource, written for this app's
// callers: a source of locations that pushes them to the listener it was activated with.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
