// Plain stand-in for the Google Maps SDK class MapsInitializer, written for this app's callers:
// there is nothing to load, so initialize always succeeds and returns 0.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
