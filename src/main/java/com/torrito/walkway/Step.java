/*
 * Holds one route step's points in insertion order. addLatLngPoints appends a batch and returns
 * the same Step, so a new Step can be created and filled in one expression.
 */
package com.torrito.walkway;

import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedList;
import java.util.List;

public class Step {

    List<LatLng> mPoints;
    List<ExpPoint> mExpPoints;

    public Step() {
        mPoints = new LinkedList<LatLng>();
        mExpPoints = new LinkedList<ExpPoint>();

    }

    public Step addLatLngPoints(List<LatLng> l) {
        mPoints.addAll(l);
        return this;
    }
    public List<LatLng> getLatLngPoints() {

        return mPoints;
    }
}
