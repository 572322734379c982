/*
 * Holds one point together with optional endpoints of its step and of a minor segment, plus a flag
 * marking the start of a step. Instances are made through Builder, where the point and the flag
 * are required and the four endpoints are optional chained setters. The built object copies those
 * values and offers only package-private getters, with no setters.
 */
package com.torrito.walkway;

import com.google.android.gms.maps.model.LatLng;

public class ExpPoint {

    private LatLng mPoint;
    private LatLng mStartStep;
    private LatLng mEndStep;
    private LatLng mStartMinor;
    private LatLng mEndMinor;
    private boolean mIsStartStep;

    /**
     * Yields a point at 0,0 that is not a step start, with all endpoints null.
     */
    private ExpPoint() {
        mPoint = new LatLng(0, 0);
        mIsStartStep = false;
    }

    private ExpPoint(Builder builder) {
        mPoint = builder.mPoint;
        mStartStep = builder.mStartStep;
        mEndStep = builder.mEndStep;
        mStartMinor = builder.mStartMinor;
        mEndMinor = builder.mEndMinor;
        mIsStartStep = builder.mIsStartStep;
    }

    LatLng getPoint() {
        return mPoint;
    }

    LatLng getStartStep() { return mStartStep; }

    LatLng getEndStep() { return mEndStep; }

    LatLng getStart() { return mStartMinor;}

    LatLng getEnd() { return mEndMinor; }

    boolean isStartStep () { return mIsStartStep; }

    public static class Builder {
        private LatLng mPoint;
        private LatLng mStartMinor;
        private LatLng mEndMinor;
        private LatLng mStartStep;
        private LatLng mEndStep;
        private boolean mIsStartStep;

        public Builder(LatLng point, boolean isStartStep) {
            mPoint = point;
            mIsStartStep = isStartStep;
        }

        public Builder startStep(LatLng point) {
            mStartStep = point;
            return this;
        }

        public Builder endStep(LatLng point) {
            mEndStep = point;
            return this;
        }

        public Builder start(LatLng point) {
            mStartMinor = point;
            return this;
        }

        public Builder end(LatLng point) {
            mEndMinor = point;
            return this;
        }

        /**
         * Endpoints left unset stay null in the built ExpPoint, so callers of its getters must
         * handle null.
         */
        public ExpPoint build() {
            return new ExpPoint(this);
        }
    }
}
