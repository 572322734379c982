/*
 * Runs the app on a Robolectric device. main runs the nested Start test through JUnit. Start
 * prepares the device, starts FullscreenActivity, feeds it flat-north sensor readings for about
 * four seconds, then prints the visible views and map markers and draws the window into a PNG. The
 * tests share prepareDevice and sendFlatNorthReadings, so they see the same device.
 */
package com.torrito.walkway;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric is the app's host. This gives the device a location, a Google account
 * and sensors, starts FullscreenActivity, lets it run a few seconds, prints what the screen shows
 * and saves it as target/walkway-start.png.
 */
public class Launcher {
    /**
     * The GPS fix that prepareDevice installs; tests compare marker and camera positions against
     * it.
     */
    public static final double LATITUDE = 47.6062;
    public static final double LONGITUDE = -122.3321;
    public static final String ACCOUNT = "walker@example.com";
    /**
     * Has to match the scope FullscreenActivity requests, or the stored token would not be found
     * for it.
     */
    public static final String SCOPE = "oauth2:email";

    public static void main(String[] args) {
        // Start needs RobolectricTestRunner to get an Android environment, so main runs it as a
        // JUnit class.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric's main thread is not a daemon.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's part: a location fix, a Google account with its token, and the two sensors. */
    public static void prepareDevice(Application app) {
        // Granted before the activity starts, so its location and account calls pass the
        // permission checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        location.setAccuracy(5);
        // The fix is given the current time and 5 m accuracy.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Account account = new Account(ACCOUNT, "com.google");
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(account);
        // Stored under SCOPE, so the token fetch for this account returns "token-of-" plus the
        // account name.
        accounts.setAuthToken(account, SCOPE, "token-of-" + ACCOUNT);
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        // Both sensors are registered so that getDefaultSensor finds them in
        // sendFlatNorthReadings.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** A device lying flat, its top pointing north, in a field of 50 µT. */
    public static void sendFlatNorthReadings(Application app) {
        SensorManager manager = app.getSystemService(SensorManager.class);
        Sensor magnetic = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor gravity = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The field vector (0, 30, -40) has magnitude sqrt(900 + 1600) = 50 µT. Its horizontal
        // part lies along the device's y axis, the top edge.
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetic, new float[] {0f, 30f, -40f}).build(), magnetic);
        // Gravity of 9.81 along +z alone means the screen faces up with no tilt.
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gravity, new float[] {0f, 0f, 9.81f}).build(), gravity);
    }

    /**
     * Skips an invisible view together with all its children. A text view prints its text, or its
     * hint when the text is empty.
     */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "(hint) " + text.getHint()));
        } else if (view instanceof MapView) {
            for (Marker marker : ((MapView) view).getMap().getMarkers()) {
                System.out.println(indent + "Map marker: " + marker.getTitle() + " at " + marker.getPosition());
            }
        }
        // Children are printed one level deeper, two more spaces of indent each.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w400dp-h720dp")
    public static class Start {
        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            prepareDevice(app);
            FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
            // 40 rounds of 100 ms give about 4 s. The looper runs the simulated time, while the
            // sleep gives background threads real time to finish.
            for (int i = 0; i < 40; i++) {
                sendFlatNorthReadings(app);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            View decor = activity.getWindow().getDecorView();
            print(decor, "");
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            // The bitmap takes the decor view's laid-out size.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/walkway-start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved as " + png.getAbsolutePath());
        }
    }
}
