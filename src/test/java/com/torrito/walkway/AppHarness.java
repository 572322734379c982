package com.torrito.walkway;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts FullscreenActivity under Robolectric as the launcher does, against the running stand-in
 * server, and waits on what it does.
 */
class AppHarness {
    static final Path SERVER_LOG = Paths.get("target/stubs/server.log");
    /** The last started activity's, for tests that recreate it. */
    static ActivityController<FullscreenActivity> controller;

    /** The device as the launcher prepares it. */
    static FullscreenActivity start() throws Exception {
        Launcher.prepareDevice(RuntimeEnvironment.getApplication());
        final FullscreenActivity activity = startPrepared();
        waitFor(() -> activity.getUserToken() != null);
        return activity;
    }

    /** For a device the test has prepared itself; waits for the token task and the map. */
    static FullscreenActivity startPrepared() throws Exception {
        // The app's singletons outlive a test's Application in Robolectric's sandbox.
        for (Class<?> c : new Class<?>[] {DirectionAnalysis.class, MapBackStack.class}) {
            Field instance = c.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        final FullscreenActivity activity = controller.get();
        final FullScreenMapFragment fragment = fragment(activity);
        waitFor(() -> fragment.isMapAvailable() && !map(activity).getMarkers().isEmpty());
        idle(1000);
        return activity;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Runs the main looper as if the given time had passed. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static FullScreenMapFragment fragment(FullscreenActivity activity) {
        return (FullScreenMapFragment) activity.getFragmentManager().findFragmentByTag("map");
    }

    static GoogleMap map(FullscreenActivity activity) {
        return ((MapView) activity.findViewById(R.id.mapView)).getMap();
    }

    /** The markers other than the user's own. */
    static List<Marker> places(FullscreenActivity activity) {
        List<Marker> places = new ArrayList<>();
        for (Marker marker : map(activity).getMarkers()) {
            if (!marker.getTitle().equals("Current Location")) {
                places.add(marker);
            }
        }
        return places;
    }

    static List<String> titles(List<Marker> markers) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    static Marker place(FullscreenActivity activity, String title) {
        for (Marker marker : places(activity)) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title + " among " + titles(places(activity)));
    }

    /** Submits text in the search field as the keyboard's search key does. */
    static void search(FullscreenActivity activity, String text) {
        TextView field = activity.findViewById(R.id.autocomplete);
        field.setText(text);
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
    }

    /** Searches and waits until the answer has been handled. */
    static void searchAndWait(FullscreenActivity activity, String text) throws InterruptedException {
        final View progress = activity.findViewById(R.id.progressBar);
        search(activity, text);
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    /** A text of the info window now shown on the map. */
    static String window(FullscreenActivity activity, int id) {
        return ((TextView) map(activity).getInfoWindowView().findViewById(id)).getText().toString();
    }

    static String latestToast() {
        return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
    }

    static String text(FullscreenActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lines the stand-in server logged for send-message queries. */
    static List<String> serverLog() throws Exception {
        return Files.exists(SERVER_LOG)
                ? Files.readAllLines(SERVER_LOG, StandardCharsets.UTF_8) : new ArrayList<String>();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
