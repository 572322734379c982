/*
 * Exercises walking routes through the running activity. target() searches for cafes, taps the
 * nearest and may press the route button, waiting for the blue line. Polylines are told apart by
 * colour: blue for the chosen route, grey for the other route and magenta for the walked trail.
 * Tests feed mock fixes and flat north sensor readings and let time pass so the app's loops act on
 * them. Alerts are checked by counting server log lines written after a recorded point.
 */
package com.torrito.walkway;

import static com.torrito.walkway.AppHarness.map;
import static com.torrito.walkway.AppHarness.waitFor;
import static com.torrito.walkway.AppHarness.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.SphericalUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

/** Walking routes, choosing one, walking it, and the arrow. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    /**
     * The nearest cafe, within the starting radius.
     */
    private static final String CAFE = "Lantern Bean Cafe";

    /** Searches and taps the cafe to make it the target; with route, presses the route button. */
    private static FullscreenActivity target(boolean route) throws Exception {
        FullscreenActivity activity = AppHarness.start();
        AppHarness.searchAndWait(activity, "cafe");
        map(activity).clickMarker(AppHarness.place(activity, CAFE));
        if (route) {
            activity.findViewById(R.id.routeButton).performClick();
            // The route arrives asynchronously, and the blue line is drawn once it does.
            waitFor(() -> line(activity, Color.BLUE) != null);
        }
        return activity;
    }

    /**
     * Returns the first polyline of exactly that colour, or null if none has it.
     */
    private static Polyline line(FullscreenActivity activity, int color) {
        for (Polyline polyline : map(activity).getPolylines()) {
            if (polyline.getColor() == color) {
                return polyline;
            }
        }
        return null;
    }

    private static Location fix(LatLng point, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(point.latitude);
        fix.setLongitude(point.longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** The server's log lines with the key, after the first skipped ones. */
    private static long sent(int skip, String key) {
        try {
            // Counts log lines containing the key after skipping the first skip lines, which were
            // logged before the action under test.
            return AppHarness.serverLog().stream().skip(skip).filter(line -> line.contains(key)).count();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theRouteButtonDrawsTwoRoutesAndShowsDistanceAndWalkingTime() throws Exception {
        FullscreenActivity activity = target(true);

        Polyline blue = line(activity, Color.BLUE);
        Polyline grey = line(activity, Color.GRAY);
        assertEquals(3, map(activity).getPolylines().size()); // the two routes and the walked trail
        // The chosen route sits above the other, and the walked trail (z 20) sits above both.
        assertEquals(10f, blue.getZIndex(), 0f);
        assertEquals(0f, grey.getZIndex(), 0f);
        assertNotEquals(blue.getPoints(), grey.getPoints());
        LatLng cafe = AppHarness.place(activity, CAFE).getPosition();
        for (Polyline route : new Polyline[] {blue, grey}) {
            // Both routes run from the current location to the cafe, each end within 1 m.
            assertEquals(0, SphericalUtil.computeDistanceBetween(activity.getCurrentLocation(), route.getPoints().get(0)), 1);
            assertEquals(0, SphericalUtil.computeDistanceBetween(cafe, route.getPoints().get(route.getPoints().size() - 1)), 1);
        }
        assertEquals(CAFE, window(activity, R.id.markerName));
        assertEquals("0.2 km", window(activity, R.id.markerDistance));
        // The window shows the chosen route's length (0.2 km) and its walking time.
        assertEquals("3 min walk", window(activity, R.id.markerETA));
    }

    @Test
    public void aTapOnTheGreyRouteSelectsIt() throws Exception {
        FullscreenActivity activity = target(true);
        List<LatLng> blue = line(activity, Color.BLUE).getPoints();
        List<LatLng> grey = line(activity, Color.GRAY).getPoints();

        // A tap on the grey route's middle point chooses that route.
        map(activity).clickMap(grey.get(grey.size() / 2));
        AppHarness.idle(3000); // the route loop keeps drawing the chosen one

        // The two routes swap colours, and the walking time still reads 3 minutes.
        assertEquals(grey, line(activity, Color.BLUE).getPoints());
        assertEquals(blue, line(activity, Color.GRAY).getPoints());
        assertEquals("3 min walk", window(activity, R.id.markerETA));
    }

    @Test
    public void walkingTheRouteGrowsTheTrailAlertsAtEachNewStepAndArrives() throws Exception {
        FullscreenActivity activity = target(true);
        int logged = AppHarness.serverLog().size();
        List<Integer> trail = new ArrayList<>();
        LatLng last = null;

        // The LinkedHashSet drops repeated points but keeps route order, so each point is visited
        // once.
        for (LatLng point : new LinkedHashSet<>(line(activity, Color.BLUE).getPoints())) {
            activity.setMockLocation(fix(point, 5));
            AppHarness.idle(3000);
            trail.add(line(activity, Color.MAGENTA).getPoints().size());
            last = point;
        }

        assertEquals(20f, line(activity, Color.MAGENTA).getZIndex(), 0f);
        // The trail's point count never shrinks from one fix to the next.
        assertEquals(trail.stream().sorted().collect(Collectors.toList()), trail);
        // It also strictly grows between the first, middle and last fixes.
        assertTrue(trail.toString(), trail.get(0) < trail.get(trail.size() / 2) && trail.get(trail.size() / 2) < trail.get(trail.size() - 1));
        assertEquals(last, map(activity).getMarkers().get(0).getPosition()); // the walker's marker
        assertTrue(ShadowToast.showedToast("Arrived at Destination"));
        // Four steps: entering the second, third and fourth alerts once each.
        waitFor(() -> sent(logged, "arrived_dest=true") == 1 && sent(logged, "vibrate_phone=true") >= 3);
        // Exactly three step alerts, none repeated.
        assertEquals(3, sent(logged, "vibrate_phone=true"));
    }

    @Test
    public void theArrowTurnsFromTheSensorsTowardTheTargetUntilAPoorFix() throws Exception {
        FullscreenActivity activity = target(false);
        AppHarness.idle(1000); // the target loop aims at the cafe
        // Ten flat, north-facing readings so the heading settles at 0.
        for (int i = 0; i < 10; i++) {
            Launcher.sendFlatNorthReadings(AppHarness.app());
        }
        AppHarness.idle(100);

        double bearing = SphericalUtil.computeHeading(activity.getCurrentLocation(), AppHarness.place(activity, CAFE).getPosition());
        double rotation = DirectionAnalysis.getRotation();
        // Heading north (0), the arrow turns back by the magnetic bearing of the cafe.
        assertEquals(360 - bearing + activity.getField().getDeclination(), rotation, 0.01);

        // A fix 50 m accurate counts as poor, and the app shows the low-accuracy alert fragment.
        shadowOf(AppHarness.app().getSystemService(LocationManager.class))
                .simulateLocation(fix(activity.getCurrentLocation(), 50));
        AppHarness.idle(200);
        assertTrue(activity.getFragmentManager().findFragmentByTag("LOW GPS ACCURACY") instanceof AlertFragment);

        // A good fix 100 m south changes the bearing, but the arrow no longer follows.
        activity.setMockLocation(fix(SphericalUtil.computeOffset(activity.getCurrentLocation(), 100, 180), 5));
        Launcher.sendFlatNorthReadings(AppHarness.app());
        AppHarness.idle(2000);
        // Compared exactly: the arrow keeps the rotation it had before the poor fix.
        assertEquals(rotation, DirectionAnalysis.getRotation(), 0);
    }

    @Test
    public void afterARotationTheArrowTakesTheDeclinationAtTheNewActivitysLocation() throws Exception {
        FullscreenActivity first = AppHarness.start();
        // Recreates the activity as a configuration change does, so second is a new instance.
        AppHarness.controller.recreate();
        FullscreenActivity second = AppHarness.controller.get();

        shadowOf(AppHarness.app().getSystemService(LocationManager.class))
                .simulateLocation(fix(SphericalUtil.computeOffset(first.getCurrentLocation(), 50000, 180), 5));
        for (int i = 0; i < 10; i++) {
            Launcher.sendFlatNorthReadings(AppHarness.app());
        }
        AppHarness.idle(600);

        // No target: heading north, the arrow turns by the declination alone.
        assertNotEquals(first.getField().getDeclination(), second.getField().getDeclination(), 0.01);
        // The rotation matches the second activity's declination, not the first's.
        assertEquals(second.getField().getDeclination(), DirectionAnalysis.getRotation(), 0.01);
    }
}
