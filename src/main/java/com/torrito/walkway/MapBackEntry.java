/*
 * One saved map state: its markers, each with a position, a title and a snippet, kept in the order
 * added, ready to push onto MapBackStack.
 */
package com.torrito.walkway;

import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedList;
import java.util.List;

public class MapBackEntry {
    List<MarkerEntry> mMarkers;

    public MapBackEntry() {
        mMarkers = new LinkedList<MarkerEntry>();
    }

    public void addMarker(LatLng latlng, String name, String snippet) {
        mMarkers.add(new MarkerEntry(latlng, name, snippet));
    }

    public List<MarkerEntry> getMarkerEntries() { return mMarkers; }
}
