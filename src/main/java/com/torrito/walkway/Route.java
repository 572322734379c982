/*
 * Collects a walking route as ordered Steps of LatLng points and expands them on demand into a
 * denser list of ExpPoints. getExpPoints builds that list once and caches it. Each segment between
 * consecutive points yields its start point plus evenly spaced interpolated points, all tagged
 * with their step's and segment's endpoints. The last step also yields a closing point at its
 * final vertex. Because of the cache, steps added after the first getExpPoints call are not
 * reflected in it.
 */
package com.torrito.walkway;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.LinkedList;
import java.util.List;

public class Route {
    private static final String TAG = "Route";

    /**
     * Steps in the order addStep received them; getLatLngPoints concatenates them in this order.
     */
    private List<Step> mSteps = new LinkedList<>();

    private List<ExpPoint> mExpPoints = null;

    public void addStep(List<LatLng> points) {
        Step step = new Step();
        mSteps.add(step.addLatLngPoints(points));

    }

    public List<LatLng> getLatLngPoints() {
        List<LatLng> points = new LinkedList<LatLng>();
        for(Step step : mSteps) {
            points.addAll(step.getLatLngPoints());
        }

        return points;
    }


    public List<Step> getSteps() {

        return mSteps;
    }

    private boolean isLastStep(Step s, List<? extends Step> v ) {
        // Step does not override equals, so lastIndexOf matches by identity, and only the instance
        // at the end of the list counts as last.
        return v.lastIndexOf(s) == (v.size() -1);
    }

    private List<ExpPoint> genExpPoints() {

        List<ExpPoint> pts = new LinkedList<>();

        for(Step step : mSteps) {
            List<LatLng> pL = step.getLatLngPoints();

            // Only the final step gets the extra closing point at its last vertex.
            if (isLastStep(step,mSteps)) {
                pts.addAll(expandPointsFuncLast(pL));

            } else {
                pts.addAll(expandPointsFunc(pL));

            }


        }

        return pts;
    }
    public List<ExpPoint> getExpPoints() {
        if (mExpPoints == null) {
            mExpPoints = genExpPoints();
        }

        return mExpPoints;
    }

    private List<ExpPoint>  expandPointsFuncLast(List<LatLng> pL) {

        return expandPointsFunc(pL, true);

    }
    private List<ExpPoint>  expandPointsFunc(List<LatLng> pL) {

        return expandPointsFunc(pL, false);
    }

    private List<? extends LatLng>  allButFirst(List<? extends LatLng>  v){

        // Callers pass lists of at least two points; the result is a view over the same list, not
        // a copy.
        return v.subList(1, v.size());
    }

    private List<ExpPoint> expandPointsFunc(List<LatLng> pL, boolean w_last) {
        List<ExpPoint> pts = new LinkedList<ExpPoint>();

        // A step with fewer than two points contributes nothing, not even its single point.
        if (pL.size() >= 2) {
            boolean firstFlag = true;
            LatLng prevPoint = pL.get(0);
            LatLng startStep = pL.get(0);
            LatLng endStep = pL.get(pL.size()-1);

            double increment;
            double fraction;

            for (LatLng p : allButFirst(pL)) {
                if (firstFlag) {
                    // The second Builder argument is true only for the first vertex of each step
                    // and false for every later point.
                    ExpPoint.Builder builder = new ExpPoint.Builder(prevPoint, true);

                    pts.add(builder.startStep(startStep)
                            .endStep(endStep)
                            .start(prevPoint)
                            .end(p).build());

                    firstFlag = false;

                } else {
                    ExpPoint.Builder builder = new ExpPoint.Builder(prevPoint, false);

                    pts.add(builder.startStep(startStep)
                            .endStep(endStep)
                            .start(prevPoint)
                            .end(p).build());
                }


                // insert intermediate points roughly every 7.5 meters along the segment
                int numInserts = (int) Math.floor(SphericalUtil.computeDistanceBetween(prevPoint, p) / 7.5);
                // A 30 m segment gives floor(30/7.5) = 4 inserts at fractions 0.25, 0.5, 0.75 and
                // 1.0, so the last one lands on p itself. Segments shorter than 15 m give 0 or 1
                // and get no inserts.
                if (numInserts > 1) {
                    increment = 1.0 / numInserts;
                    fraction = increment;
                    for (int r = 0; r < numInserts; r++) {
                        LatLng pt = SphericalUtil.interpolate(prevPoint, p, fraction);

                        ExpPoint.Builder builder = new ExpPoint.Builder(pt, false);
                        pts.add(builder.startStep(startStep)
                                .endStep(endStep)
                                .start(prevPoint)
                                .end(p).build());
                        fraction += increment;
                    }
                }
                // The segment's end becomes the next segment's start, so each interior vertex is
                // emitted once, as a segment start.
                prevPoint = p;
            }
            LatLng lp = pL.get(pL.size()-1);
            // Only for the last step: the final vertex has no following segment, so it is added
            // here with start and end both set to that point.
            if(w_last) {
                ExpPoint.Builder builder = new ExpPoint.Builder(lp, false);

                pts.add(builder.startStep(startStep)
                        .endStep(endStep)
                        .start(lp)
                        .end(lp).build());
            }
        }
        return pts;
    }


}
