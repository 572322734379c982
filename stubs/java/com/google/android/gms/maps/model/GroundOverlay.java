// Plain stand-in for the Google Maps SDK class GroundOverlay, written for this app's callers:
// the app only uses it as a field type, so it is empty.
package com.google.android.gms.maps.model;

public final class GroundOverlay {
}
