/*
 * Robolectric tests of FullscreenActivity, each started through AppHarness on the device that
 * Launcher.prepareDevice sets up. They cover the first screen's marker, token and radius text,
 * centring on the device, the Settings and Help overlays and Back closing them, and two sign-in
 * failures: an invalidated token and no account.
 */
package com.torrito.walkway;

import static com.torrito.walkway.AppHarness.app;
import static com.torrito.walkway.AppHarness.map;
import static com.torrito.walkway.AppHarness.text;
import static com.torrito.walkway.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The start, going to my location, settings, help and sign-in failures. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    @Test
    public void startShowsTheMapAtTheDeviceLocationAndFetchesTheToken() throws Exception {
        FullscreenActivity activity = AppHarness.start();

        // The first marker is expected to be the user's own.
        Marker me = map(activity).getMarkers().get(0);
        assertEquals("Current Location", me.getTitle());
        assertEquals(new LatLng(Launcher.LATITUDE, Launcher.LONGITUDE), me.getPosition());
        assertEquals("token-of-" + Launcher.ACCOUNT, activity.getUserToken());
        // "1.0 km" means the seek bar starts at 10 steps of 100 m, with the default kilometre
        // unit.
        assertEquals("Search Radius: 1.0 km", text(activity, R.id.radiusText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.autocomplete).getVisibility());
        // The controls that setMarkerVisibility toggles start hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.transition_content_controls).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(activity.findViewById(R.id.GLPreview) instanceof BasicGLSurfaceView);
    }

    @Test
    public void goToMyLocationCentresTheMap() throws Exception {
        FullscreenActivity activity = AppHarness.start();
        GoogleMap map = map(activity);
        // The camera is moved elsewhere and zoomed out, so the click's effect can be seen.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.62, -122.30), 8));

        activity.findViewById(R.id.gotoLocationButton).performClick();

        assertEquals(new LatLng(Launcher.LATITUDE, Launcher.LONGITUDE), map.getCameraPosition().target);
        // The button is expected to restore zoom 14 as well as the position.
        assertEquals(14f, map.getCameraPosition().zoom, 0f);
    }

    @Test
    public void settingsHideTheBarAndLeavingThemShowsTheNewUnit() throws Exception {
        FullscreenActivity activity = AppHarness.start();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // Fragment commits are asynchronous; idling the looper applies the transaction.
        AppHarness.idle(100);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.overlay_container) instanceof SettingsFragment);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.autocomplete).getVisibility());
        // Written directly, as if chosen on the settings screen. The label is only checked after
        // Back.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(SettingsFragment.DistanceKey, "miles").commit();

        activity.onBackPressed();
        AppHarness.idle(100);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.autocomplete).getVisibility());
        // The default progress of 10 steps is 1000 m, and 1000 / 1609 = 0.62, shown as 0.6.
        assertEquals("Search Radius: 0.6 miles", text(activity, R.id.radiusText));
    }

    @Test
    public void helpHidesTheControlsUntilBack() throws Exception {
        FullscreenActivity activity = AppHarness.start();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        AppHarness.idle(100);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.overlay_container) instanceof HelpFragment);
        assertEquals(activity.getString(R.string.help_text), text(activity, R.id.helpText));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gotoLocationButton).getVisibility());

        activity.onBackPressed();
        AppHarness.idle(100);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gotoLocationButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.transition_content_controls).getVisibility());
        // Back only popped the overlay, because the fragment back stack is checked before the
        // default Back.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anAccountWithoutConsentStartsTheRecoveryIntent() throws Exception {
        Launcher.prepareDevice(app());
        // With the stored token invalidated, the token fetch cannot finish silently, and the
        // activity is expected to launch the recovery intent instead.
        AccountManager.get(app()).invalidateAuthToken("com.google", "token-of-" + Launcher.ACCOUNT);
        // startPrepared is used, not start, because start waits for a token that never comes here.
        FullscreenActivity activity = AppHarness.startPrepared();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        Intent recovery = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Only the intent actions are compared.
        assertEquals(AccountManager.newChooseAccountIntent(new Account(Launcher.ACCOUNT, "com.google"), null,
                new String[] {"com.google"}, null, Launcher.SCOPE, null, null).getAction(), recovery.getAction());
        assertNull(activity.getUserToken());
    }

    @Test
    public void noAccountShowsTheErrorAndSearchesCannotAuthenticate() throws Exception {
        Launcher.prepareDevice(app());
        // With no account, a null name reaches AuthTokenTask.
        shadowOf(AccountManager.get(app())).removeAllAccounts();
        FullscreenActivity activity = AppHarness.startPrepared();
        // Waits for the toast reporting the failed token fetch.
        waitFor(() -> ShadowToast.showedToast("Unrecoverable error BadUsername"));

        AppHarness.search(activity, "cafe");
        // Without a token, the search is refused with this toast and no markers are added.
        assertEquals("Cannot Authenticate User Connection. Restart WalkWay.", AppHarness.latestToast());
        assertTrue(AppHarness.places(activity).isEmpty());
    }
}
