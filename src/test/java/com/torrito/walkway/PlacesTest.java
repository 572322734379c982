/*
 * Drives place search end to end under Robolectric. Each test starts the activity through
 * AppHarness, then searches, types into the autocomplete field or taps markers. It checks the
 * markers, the info window, the target, the toasts and the server log that result. The helpers
 * type and pick block until the adapter publishes or the progress bar hides, so each assertion
 * sees the finished asynchronous work. The last two tests check PlaceTypes and MapBackStack
 * directly, with no activity.
 */
package com.torrito.walkway;

import static com.torrito.walkway.AppHarness.latestToast;
import static com.torrito.walkway.AppHarness.map;
import static com.torrito.walkway.AppHarness.place;
import static com.torrito.walkway.AppHarness.places;
import static com.torrito.walkway.AppHarness.searchAndWait;
import static com.torrito.walkway.AppHarness.text;
import static com.torrito.walkway.AppHarness.titles;
import static com.torrito.walkway.AppHarness.waitFor;
import static com.torrito.walkway.AppHarness.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.SeekBar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Searching, suggestions, picking a target, the radius bar and going back, against the stand-in
 * server (stubs/places.json), and their rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    // Nearest first from the device; the app's radius starts at 1 km, the server's at 3 km.
    static final List<String> NEAR_CAFES = Arrays.asList("Lantern Bean Cafe", "Puddlejump Coffee");
    /**
     * Every cafe the server returns, in the exact order the list shows once the radius bar's top
     * lifts the distance limit.
     */
    static final List<String> ALL_CAFES = Arrays.asList("Lantern Bean Cafe", "Puddlejump Coffee",
            "Copperkettle Cafe", "Quillfeather Bakery and Cafe");

    /** Types text in the search field, lets the delay pass and waits for the filter's results. */
    static PlacesAutoCompleteAdapter type(FullscreenActivity activity, String text) throws Exception {
        DelayAutoCompleteTextView field = activity.findViewById(R.id.autocomplete);
        PlacesAutoCompleteAdapter adapter = (PlacesAutoCompleteAdapter) field.getAdapter();
        // A one-element array lets the anonymous observer set a flag that this method reads, since
        // captured locals must be effectively final.
        boolean[] published = {false};
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                published[0] = true;
            }
        };
        // Registered before setText, so a publish that lands while the delay runs is still seen.
        adapter.registerDataSetObserver(observer);
        field.setText(text);
        // Lets 750 ms pass so the field's typing delay runs out and the filter actually starts
        // before the wait.
        AppHarness.idle(750);
        // Polls until onChanged has fired at least once, that is until the filter has published
        // its rows.
        waitFor(() -> published[0]);
        // Removed so that later changes to the same adapter do not write to this call's flag.
        adapter.unregisterDataSetObserver(observer);
        return adapter;
    }

    /** Types text and picks the dropdown's item at position, waiting for what it starts. */
    static void pick(FullscreenActivity activity, String text, int position) throws Exception {
        DelayAutoCompleteTextView field = activity.findViewById(R.id.autocomplete);
        type(activity, text);
        // Robolectric's window never becomes app-visible, so the field does not open it itself.
        field.showDropDown();
        AppHarness.idle(100);
        // Passing the position as both id and position commits that row as a user tap would.
        // Whatever it starts, a place lookup or a type search, shows the progress bar.
        field.onCommitCompletion(new CompletionInfo(position, position, null));
        View progress = activity.findViewById(R.id.progressBar);
        // Returns when the bar is no longer visible. If the bar never showed, this returns at
        // once.
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    /**
     * Copies the adapter's rows in order, so tests can slice them into the type part and the
     * prediction part.
     */
    static List<String> items(PlacesAutoCompleteAdapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    @Test
    public void searchByTypeGivesItsPlacesWithinTheRadiusAndByNameItsPlace() throws Exception {
        FullscreenActivity activity = AppHarness.start();

        // "cafe" is a type, so the app lists cafes. Only the two within the 1 km starting radius
        // remain, nearest first.
        searchAndWait(activity, "cafe");
        assertEquals(NEAR_CAFES, titles(places(activity)));

        // A name rather than a type gives only the place of that name.
        searchAndWait(activity, "Saltgrass");
        assertEquals(Arrays.asList("Saltgrass Kitchen"), titles(places(activity)));
    }

    @Test
    public void typingListsMatchingTypesThenPredictions() throws Exception {
        FullscreenActivity activity = AppHarness.start();

        List<String> items = items(type(activity, "ba"));

        // The three types that start with "ba" come first in no fixed order, so they are compared
        // as sets. The server's predictions follow in order.
        assertEquals(new HashSet<>(Arrays.asList("bakery", "bank", "bar")), new HashSet<>(items.subList(0, 3)));
        assertEquals(Arrays.asList("Ninefold Savings Bank, 37 Quillby Ave, Seattle",
                "Crumbwell Bakery, 88 Alder Nook St, Seattle"), items.subList(3, items.size()));
    }

    @Test
    public void pickingAPredictionSelectsItsOneMarkerAndATypeSearches() throws Exception {
        FullscreenActivity activity = AppHarness.start();

        // For "salt", row 0 is a prediction. Picking it leaves that place's single marker, opens
        // its window and makes it the target.
        pick(activity, "salt", 0);
        Marker selected = place(activity, "Saltgrass Kitchen");
        assertEquals(1, places(activity).size());
        assertEquals("Saltgrass Kitchen", window(activity, R.id.markerName));
        assertEquals("Saltgrass Kitchen", activity.getTargetName());
        // The target location is the marker's own position.
        assertEquals(selected.getPosition(), activity.getTargetLocation());

        // For "caf", row 0 is the type "cafe", so picking it runs the same type search as
        // searchAndWait.
        pick(activity, "caf", 0);
        assertEquals(NEAR_CAFES, titles(places(activity)));
    }

    @Test
    public void tappingAMarkerMakesItTheTargetAndReportsIt() throws Exception {
        FullscreenActivity activity = AppHarness.start();
        searchAndWait(activity, "cafe");
        // Counts the log first, so the wait below accepts only a line written after the tap.
        int logged = AppHarness.serverLog().size();

        map(activity).clickMarker(place(activity, "Puddlejump Coffee"));

        assertEquals("Puddlejump Coffee", activity.getTargetName());
        // The tapped marker's coordinates become the target. Its window shows the address and a
        // 0.9 km distance, within the 1 km radius.
        assertEquals(new LatLng(47.599190, -122.326098), activity.getTargetLocation());
        assertEquals("61 Brindle St", window(activity, R.id.markerAddress));
        assertEquals("0.9 km", window(activity, R.id.markerDistance));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.transition_content_controls).getVisibility());
        // The report reaches the server asynchronously, so this polls until the newest log line
        // carries the selection query.
        waitFor(() -> {
            try {
                List<String> log = AppHarness.serverLog();
                return log.size() > logged && log.get(log.size() - 1)
                        .contains("select_dest=true&marker_name=Puddlejump+Coffee");
            } catch (Exception e) {
                // serverLog throws a checked exception that the condition cannot declare, so it is
                // rethrown unchecked.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void tappingMyOwnMarkerSelectsNothing() throws Exception {
        FullscreenActivity activity = AppHarness.start();
        searchAndWait(activity, "cafe");

        // Marker 0 is the device's own marker. The listener consumes the tap (true) but sets no
        // target, and the controls stay invisible.
        assertTrue(map(activity).clickMarker(map(activity).getMarkers().get(0)));
        assertNull(activity.getTargetName());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.transition_content_controls).getVisibility());
    }

    @Test
    public void theRadiusBarHidesFarMarkersAndItsTopShowsAll() throws Exception {
        FullscreenActivity activity = AppHarness.start();
        searchAndWait(activity, "cafe");
        SeekBar bar = activity.findViewById(R.id.radiusSeekBar);

        // Each step is 100 m: progress 5 gives 0.5 km, as the label shows, and only the nearest
        // cafe lies within it.
        bar.setProgress(5);
        assertEquals(Arrays.asList("Lantern Bean Cafe"), titles(places(activity)));
        assertEquals("Search Radius: 0.5 km", text(activity, R.id.radiusText));

        // Walked 10 km away, every result is beyond the bar's last step below the top.
        Location far = new Location(LocationManager.GPS_PROVIDER);
        far.setLatitude(47.7);
        far.setLongitude(Launcher.LONGITUDE);
        far.setAccuracy(5);
        // Distances are measured from the new fix from now on.
        activity.setMockLocation(far);
        // 49 is the last step below the top, 4.9 km, and every cafe is farther away, so no marker
        // remains.
        bar.setProgress(49);
        assertTrue(places(activity).isEmpty());
        // 50, the top, removes the limit: all four cafes show and the label reads "Any distance".
        bar.setProgress(50);
        assertEquals(ALL_CAFES, titles(places(activity)));
        assertEquals("Search Radius: Any distance", text(activity, R.id.radiusText));
    }

    @Test
    public void backRestoresTheEarlierSearchThenLeaves() throws Exception {
        FullscreenActivity activity = AppHarness.start();
        searchAndWait(activity, "cafe");
        searchAndWait(activity, "bank");
        assertEquals(Arrays.asList("Ninefold Savings Bank"), titles(places(activity)));

        // The first back pops the cafe search off the back stack and redraws it, and the activity
        // stays.
        activity.onBackPressed();
        assertEquals(NEAR_CAFES, titles(places(activity)));
        assertFalse(activity.isFinishing());

        // With no earlier search left, back goes on to finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchesWithoutShownResultsSaySo() throws Exception {
        FullscreenActivity activity = AppHarness.start();

        // An empty query finds nothing at all.
        searchAndWait(activity, "");
        assertEquals("No locations found", latestToast());

        // "library" gives the within-radius toast rather than the nothing-found one, and no
        // markers are kept.
        searchAndWait(activity, "library");
        assertEquals("No locations within radius.", latestToast());
        assertTrue(places(activity).isEmpty());
    }

    @Test
    public void aPickedPlaceOutsideTheRadiusOrUnknownIsNotShown() throws Exception {
        FullscreenActivity activity = AppHarness.start();
        ((SeekBar) activity.findViewById(R.id.radiusSeekBar)).setProgress(5);

        // Saltgrass Kitchen is found but lies beyond 0.5 km, so the pick is refused: a toast, no
        // marker and no target.
        pick(activity, "salt", 0);
        assertEquals("Selection not within radius.", latestToast());
        assertTrue(places(activity).isEmpty());
        assertNull(activity.getTargetName());

        // An id the server does not know. The lookup runs asynchronously, so the test waits for
        // its toast.
        AppHarness.fragment(activity).handleMapPlaceId("wk-no-such-place");
        waitFor(() -> "No locations found".equals(latestToast()));
    }

    @Test
    public void anAddressStartingWithTheNameShowsTheNextField() throws Exception {
        FullscreenActivity activity = AppHarness.start();
        searchAndWait(activity, "bakery");

        Marker bakery = place(activity, "Crumbwell Bakery");
        // The address "Crumbwell Bakery, 88 Alder Nook St" starts with the name, so the snippet
        // keeps the field after the name, with its leading space, then the distance on a new line.
        assertEquals(" 88 Alder Nook St\n0.4 km", bakery.getSnippet());
    }

    @Test
    public void typeNamesMatchByCaseInsensitivePrefixButLookUpExactly() {
        // match_substring matches type names by case-insensitive prefix: "Car " gives four, while
        // "afe", inside "cafe" but not a prefix, gives none.
        assertEquals(new HashSet<>(Arrays.asList("car dealer", "car rental", "car repair", "car wash")),
                new HashSet<>(PlaceTypes.match_substring("Car ")));
        assertTrue(PlaceTypes.match_substring("afe").isEmpty());
        // getType maps a shown name to its type key only on an exact match: "coffee shop" gives
        // "cafe", but "Cafe" (case) and "caf" (prefix) give null.
        assertEquals("cafe", PlaceTypes.getType("coffee shop"));
        assertNull(PlaceTypes.getType("Cafe"));
        assertNull(PlaceTypes.getType("caf"));
    }

    @Test
    public void theBackStackIsLastInFirstOutAndEmptyGivesNull() {
        MapBackStack stack = new MapBackStack();
        MapBackEntry first = new MapBackEntry();
        MapBackEntry second = new MapBackEntry();
        stack.push(first);
        stack.push(second);

        assertSame(second, stack.pop());
        assertSame(first, stack.pop());
        assertTrue(stack.isEmpty());
        // Popping an empty stack returns null instead of throwing.
        assertNull(stack.pop());
    }
}
