/*
 * Checks the rules that routes and the arrow rest on, using built inputs instead of the server.
 * The route test turns step polylines into ExpPoints, and the heading test reaches the fragment's
 * private averageHeading by reflection. The arrow test feeds DirectionAnalysis bearing, heading
 * and pitch cases. The renderer test records OpenGLRenderer's GL calls through a proxy. The arrow
 * state is the static field sRotation: the arrow test reads it and the renderer test sets it
 * directly.
 */
package com.torrito.walkway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** The rules walking routes rest on: route expansion, heading average, arrow rotation and drawing. */
@RunWith(RobolectricTestRunner.class)
public class RouteRulesTest {

    @Test
    public void stepsExpandEverySevenAndAHalfMetresClosingOnlyTheLastStep() {
        // a to b runs 100 m north, b to c 10 m east and c to d 20 m east. The two steps share c.
        LatLng a = new LatLng(47.6062, -122.3321);
        LatLng b = SphericalUtil.computeOffset(a, 100, 0);
        LatLng c = SphericalUtil.computeOffset(b, 10, 90);
        LatLng d = SphericalUtil.computeOffset(c, 20, 90);
        Route route = new Route();
        route.addStep(Arrays.asList(a, b, c));
        route.addStep(Arrays.asList(c, d));

        // At 7.5 m spacing, 100 m splits into 13 pieces, 10 m into 1 and 20 m into 2. That gives
        // 14 + 1 + 3 + 1 = 19 points.
        List<ExpPoint> points = route.getExpPoints();
        // 100 m: its start and 13 points 7.7 m apart; 10 m: its start only; no closing c.
        // 20 m: its start and 2 points 10 m apart; then the closing d.
        assertEquals(19, points.size());
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).isStartStep()) {
                starts.add(i);
            }
            if (i > 0 && i < 14) {
                assertEquals(100 / 13.0, SphericalUtil.computeDistanceBetween(points.get(i - 1).getPoint(), points.get(i).getPoint()), 0.01);
            }
            // The first 15 points, up to and including b at index 14, belong to the step that
            // starts at a. The rest belong to the step that starts at c.
            assertSame(i < 15 ? a : c, points.get(i).getStartStep());
        }
        assertEquals(Arrays.asList(0, 15), starts);
        // Index 14 is the 10 m segment's start point b, with c as its end.
        assertEquals(b, points.get(14).getPoint());
        assertEquals(c, points.get(14).getEnd());
        ExpPoint closing = points.get(18);
        assertEquals(Arrays.asList(d, d, d), Arrays.asList(closing.getPoint(), closing.getStart(), closing.getEnd()));
    }

    @Test
    public void averageHeadingTakesTheShortWayRound() throws Exception {
        // averageHeading is private, so it is looked up and opened by reflection.
        Method average = FullScreenMapFragment.class.getDeclaredMethod("averageHeading", double.class, double.class);
        average.setAccessible(true);
        FullScreenMapFragment fragment = new FullScreenMapFragment();

        // 170 and -160 are 30° apart across ±180, so the midpoint 185 wraps to -175. The next case
        // mirrors it to 175. For 170 and -170 the midpoint 180 comes out as -180.
        assertEquals(-175.0, (double) average.invoke(fragment, 170.0, -160.0), 1e-9);
        assertEquals(175.0, (double) average.invoke(fragment, -170.0, 160.0), 1e-9);
        assertEquals(-180.0, (double) average.invoke(fragment, 170.0, -170.0), 1e-9);
        // Across north, not across the ±180 line.
        assertEquals(10.0, (double) average.invoke(fragment, -20.0, 40.0), 1e-9);
    }

    @Test
    public void arrowRotationWrapsIntoOneTurnAndFlipsFaceDown() throws Exception {
        FullscreenActivity activity = AppHarness.start();
        // The cases bear out rotation = heading − (bearing − declination), wrapped into one turn.
        // For example 400 − 10 gives 30, and -300 − 100 gives -400, which wraps to 320.
        DirectionAnalysis direction = DirectionAnalysis.getInstance(activity, activity);
        double declination = activity.getField().getDeclination();
        // {bearing, heading, pitch, rotation}
        double[][] cases = {
                {-30, 350, 0, 20 + declination},   // bearing below 0
                {declination - 10, 355, 0, 5},     // magnetic bearing below 0
                {declination + 100, -300, 0, 320}, // heading below 0, turn below 0
                {declination + 10, 400, 0, 30},    // heading past 360
                {declination + 10, 10, 120, 180},  // face down
        };
        for (double[] c : cases) {
            direction.setTargetBearing(c[0]);
            // The pitch is passed as an int. At 120 the face-down flip turns 0 into 180.
            direction.calcArrowRotation(c[1], (int) c[2]);
            assertEquals(Arrays.toString(c), c[3], DirectionAnalysis.getRotation(), 1e-3);
        }
    }

    @Test
    public void theRendererTurnsTheArrowByTheRotationAndSkipsAnInvalidOne() throws Exception {
        List<String> calls = new ArrayList<>();
        // The proxy records each method name, with arguments only for glRotatef, and returns null
        // for every call.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + (method.getName().equals("glRotatef") ? Arrays.toString(args) : ""));
                    return null;
                });
        OpenGLRenderer renderer = new OpenGLRenderer(AppHarness.app());
        // Setup runs first, and the list is cleared before each frame so only onDrawFrame's calls
        // count.
        renderer.onSurfaceCreated(gl, null);
        // sRotation is a private static field, so it is set by reflection with a null receiver.
        Field rotation = DirectionAnalysis.class.getDeclaredField("sRotation");
        rotation.setAccessible(true);

        rotation.set(null, 123.0);
        calls.clear();
        renderer.onDrawFrame(gl);
        int turn = calls.indexOf("glRotatef[123.0, 0.0, 0.0, 1.0]");
        // The z-axis turn by 123 must come after at least one earlier call and before the draw.
        assertTrue(calls.toString(), turn > 0 && turn < calls.indexOf("glDrawArrays"));

        // With the invalid value, the frame issues no GL call at all.
        rotation.set(null, (double) DirectionAnalysis.INVALID_ROTATION);
        calls.clear();
        renderer.onDrawFrame(gl);
        assertEquals(new ArrayList<String>(), calls);
    }
}
