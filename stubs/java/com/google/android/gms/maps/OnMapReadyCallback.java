// Plain stand-in for the Google Maps SDK interface OnMapReadyCallback, written for this app's
// callers: receives the map once MapView.getMapAsync has it ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
