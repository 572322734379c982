/*
 * Holds one marker's position, name and snippet, which are set at construction and read through
 * package-private getters.
 */
package com.torrito.walkway;

import com.google.android.gms.maps.model.LatLng;

public class MarkerEntry {
    private LatLng mlatlng;
    private String mname;
    private String msnippet;

    MarkerEntry(LatLng latlng, String name, String snippet) {
        mlatlng = latlng;
        mname = name;
        msnippet = snippet;
    }

    LatLng getlatlng() { return mlatlng; }

    String getname() { return mname; }

    String getsnippet() { return msnippet; }
}
