/*
 * Turns filtered accelerometer and magnetometer readings into the arrow angle between where the
 * device points and the bearing to a target. Sensor callbacks feed two low-pass filtered vectors.
 * A Handler message loop, started by onResume and stopped by onPause, builds a rotation matrix
 * from them every 100 ms and chooses an upright or flat orientation path. It passes the heading to
 * calcArrowRotation, which stores the result in a static field read through getRotation. Each tick
 * also checks the field magnitude and GPS accuracy, then recolours and redraws the GL arrow view
 * in the activity.
 */
package com.torrito.walkway;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class DirectionAnalysis implements SensorEventListener {
    private float[] mRotationVector;
    private float[] mRotationMatrix;
    private float[] mOutRotationMatrix;
    private float[] mInclinationMatrix;
    private float[] mGravityVector;
    private float[] mMagneticVector;
    private float[] mAxisData;
    /**
     * Target bearing in degrees from true north; calcArrowRotation shifts negative values into
     * 0..360 before using them.
     */
    private double mTargetBearing;

    private static DirectionAnalysis mInstance;
    private static Activity mActivity;
    private Context mContext;
    private ActivityLocationInterface mLocationCallbacks;
    private SensorManager mSensorManager;
    private Sensor mMagneticSensor, mGravitySensor;
    /**
     * mToastVisible suppresses repeat compass toasts for five seconds; mToggleArrowColor makes
     * each tick alternate the arrow between its two colours.
     */
    private boolean mToastVisible, mToggleArrowColor;
    private boolean mCompassAccuracyOverride = false;
    private boolean mGPSAccuracyOverride     = false;
    /**
     * Horizontal accuracy radius, in metres, above which the GPS warning is shown instead of the
     * arrow being updated.
     */
    private float mGPSAccuracyThreshold      = 30.0f;
    private int mCompassAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    private static final int MESSAGE_ID      = 0;
    public static final float INVALID_ROTATION = -1000.0f;
    /**
     * Last relative arrow angle in degrees, 0..360; it is static so getRotation can read it
     * without the instance.
     */
    private static double sRotation;
    /**
     * Placeholder until setCurLocation is called; a Location with no accuracy set reports 0, so it
     * does not trigger the GPS warning.
     */
    private Location mCurLocation;
    /**
     * Starting and floor smoothing factors for lowPass; a smaller factor gives older readings more
     * weight.
     */
    private static final float START_ALPHA = 0.2f;
    private static final float FINAL_ALPHA = 0.05f;
    private float mALPHA;
    private static final String TAG = "DirectionAnalysis";

    private DirectionAnalysis(Context context, FullscreenActivity activity) {
        mContext = context;
        mLocationCallbacks = activity;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mMagneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        mRotationVector = new float[6];
        mRotationMatrix = new float[9];
        mOutRotationMatrix = new float[9];
        mInclinationMatrix = new float[9];
        mGravityVector = new float[4];
        mMagneticVector = new float[4];
        mAxisData = new float[3];
        mAxisData[0] = 0.0f;//azimuth, rotation around the Z axis
        mAxisData[1] = 0.0f;//pitch, rotation around X axis
        mAxisData[2] = 0.0f;//roll, rotation around Y axis

        mCurLocation = new Location("temp");
        sRotation = 0.0f;
    }

    /**
     * Singleton. The activity and callbacks are replaced on every call, but the context comes only
     * from the first call.
     */
    public static DirectionAnalysis getInstance(Context context, FullscreenActivity activity) {
        mActivity = activity;
        if (mInstance == null)
            mInstance = new DirectionAnalysis(context, activity);
        mInstance.mLocationCallbacks = activity;
        return mInstance;
    }

    // Discrete low-pass filter whose smoothing factor decays towards FINAL_ALPHA
    protected float[] lowPass(float[] input, float[] output) {
        // A null output means there is no previous value, so the input is returned unfiltered.
        if (output == null) {
            return input;
        }
        // Exponential moving average: with alpha 0.2, an old value of 40 and a new reading of 50
        // give 40 + 0.2*10 = 42.
        for (int i = 0; i<input.length; i++) {
            output[i] = output[i] + mALPHA*(input[i] - output[i]);
        }
        // mALPHA is shared by both sensors, so every magnetometer and accelerometer sample shrinks
        // it by 10%. From 0.2 it drops below 0.05 after 14 samples in total and is then held at
        // FINAL_ALPHA. The filter therefore reacts quickly after onResume and smooths harder
        // later.
        if (mALPHA < FINAL_ALPHA) {
            mALPHA = FINAL_ALPHA;
        }
        else {
            mALPHA = 0.9f*mALPHA;
        }

        return output;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings are cloned because the framework may reuse the event's values array; the
        // filtered arrays are read only during Handler ticks.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                mMagneticVector = lowPass(event.values.clone(),mMagneticVector);
                break;
            case Sensor.TYPE_ACCELEROMETER:
                mGravityVector = lowPass(event.values.clone(),mGravityVector);
                break;
            default:
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mCompassAccuracy = accuracy;
        }
    }

    private float getGPSAccuracyThreshold() {
        return mGPSAccuracyThreshold;
    }

    private int getCompassAccuracy() {
        return mCompassAccuracy;
    }

    /**
     * Created on the thread that constructs the singleton, so ticks run on that thread's looper;
     * each handled message queues the next one, which forms the update loop.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Earth's field is roughly 25 to 65 microtesla, so a filtered magnitude outside that
            // range points to interference or an uncalibrated compass.
            boolean compassAccuracyBad = getMagneticVectorMagnitude() < 25.0 ||
                    getMagneticVectorMagnitude() > 65.0;
            boolean gpsAccuracyBad = false;

            if (mCurLocation.getAccuracy() > getGPSAccuracyThreshold()) {
                gpsAccuracyBad = true;
            }

            // The compass warning only shows a toast and the tick continues, while the GPS warning
            // below ends the tick.
            if (compassAccuracyBad && !mCompassAccuracyOverride) {
                showLowCompassAccuracyToast();
            }
            // Returning here skips the reschedule at the end, so the loop stops and the arrow does
            // not update until onResume posts a new message.
            if (gpsAccuracyBad && !mGPSAccuracyOverride) {
                AlertFragment.newInstance(R.string.low_gps_accuracy,
                        R.string.suggest_gps, 1)
                        .show(mActivity.getFragmentManager(), "LOW GPS ACCURACY");
                return true;
            }

            // Fills the device-to-world rotation from the latest filtered gravity and field
            // vectors.
            SensorManager.getRotationMatrix(mRotationMatrix, mInclinationMatrix, mGravityVector,
                    mMagneticVector);
            // Tilt of the device: angle between its Z axis and the world's up axis, in degrees
            final int pitch = (int) Math.toDegrees(Math.acos(mRotationMatrix[8]));
            // Pitch 0 means the screen faces up and 180 means it faces down; 45..135 means the
            // device is held roughly upright, so the axes are remapped before reading the heading.
            if (pitch >= 45 && pitch <= 135) {
                /*
                 * The second parameter passed here, remaps the world coordinate
                 * from its default, X axis pointing North and y-axis pointing 
                 * upwards which isn't useful in this case, to a custom orientation 
                 * by which the Y axis represents North and X axis representing East.
                 */
                SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_X,
                        SensorManager.AXIS_Z, mOutRotationMatrix);
                // Passing in the output rotation matrix in the above call, to get the
                // pitch and roll (in the remapped coordinate system)
                SensorManager.getOrientation(mOutRotationMatrix, mAxisData);
                double heading  = Math.toDegrees(mAxisData[0]);
                double roll = Math.toDegrees(mAxisData[2]);

                // Roll is shifted into 0..360 and added to the azimuth: an azimuth of 30 and a
                // roll of -10 give 30 + 350 = 380, which calcArrowRotation wraps to 20.
                if (roll < 0.0f) {
                    roll = 360.0f + roll;
                }
                heading += roll;
                // Pitch 0 is passed because the upright path never needs the face-down flip.
                calcArrowRotation(heading, 0);

            } else {
                // Passing in the rotation matrix in the above call, to get the
                // pitch and roll (in the chosen coordinate system)
                SensorManager.getOrientation(mRotationMatrix, mAxisData);
                // rotation around the Z axis (i.e. - a rotation that faces of the Earth)
                double heading = Math.toDegrees(mAxisData[0]);
                // Here pitch is below 45 or above 135; above 135 the device faces down, and
                // calcArrowRotation turns the heading by 180.
                calcArrowRotation(heading, pitch);
            }
            // The host activity's layout must contain the GLPreview view.
            BasicGLSurfaceView glView = (BasicGLSurfaceView)mActivity.findViewById(R.id.GLPreview);
            if (mToggleArrowColor) {
                // Compares array references, which works because setColor stores the array it is
                // given; with the toggle on, the colour alternates on every tick, about every 100
                // ms.
                if (glView.color == glView.color_hi) {
                    glView.setColor(glView.color_lo);
                }
                else {
                    glView.setColor(glView.color_hi);
                }
            }
            else {
                glView.setColor(glView.color_lo);
            }

            glView.requestRender();

            // Queues the next tick in 100 ms, giving about ten arrow updates per second.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_ID),100);
            return true;
        }
    });

    /**
     * Must alternate with onPause: a second call without a pause in between would post another
     * message and start a second loop.
     */
    public void onResume(boolean compassAccuracyOverride, boolean GPSAccuracyOverride) {
        mCompassAccuracyOverride = compassAccuracyOverride;
        mGPSAccuracyOverride     = GPSAccuracyOverride;
        resetArrowColor();
        mSensorManager.registerListener(this, mMagneticSensor, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mGravitySensor,  SensorManager.SENSOR_DELAY_GAME);
        // Restarting the smoothing factor lets the filters catch up quickly after a pause.
        mALPHA = START_ALPHA;
        // The first tick is delayed 500 ms so sensor samples reach the filters before a rotation
        // matrix is built.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_ID),500);
    }

    public void onPause() {
        // Unregister the handler in order the avoid double registering or leaks when re-creating the activity
        mHandler.removeMessages(MESSAGE_ID);
        mSensorManager.unregisterListener(this);
    }

    /**
     * Euclidean length of the first three filtered magnetometer components, in microtesla.
     */
    private double getMagneticVectorMagnitude() {
        double accum = 0.0;
        for (int i=0; i<3; i++) {
            accum += mMagneticVector[i]*mMagneticVector[i];
        }
        accum = Math.sqrt(accum);
        return accum;
    }

    private void showLowCompassAccuracyToast() {
        Toast compassAccuracyToast = Toast.makeText(mContext,"Low compass accuracy detected. Allow time for compass to stabilize or calibrate compass.", Toast.LENGTH_LONG);
        // The handler may call this every 100 ms; the flag and the five-second timer limit it to
        // one toast per five seconds.
        if (!mToastVisible) {
            mToastVisible = true;
            compassAccuracyToast.show();
            new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    mToastVisible = false;
                }
            }.start();
        }
    }

    public void setToggleArrowColor() {
        mToggleArrowColor = true;
    }

    public void resetArrowColor() { mToggleArrowColor = false; }

    public void setTargetBearing(double bearing) {
        mTargetBearing = bearing;
    }

    public double getTargetBearing() { return mTargetBearing; }

    public void setCurLocation(Location loc) {
        mCurLocation = loc;
    }

    /**
     * Stores heading minus the magnetic target bearing, wrapped into 0..360. Example: a target of
     * -90 becomes 270, and a declination of 10 makes it 260. A heading of 300 then gives 40, and a
     * heading of 100 gives -160 + 360 = 200.
     */
    public void calcArrowRotation(double heading, int pitch) {
        double targetBearing = mTargetBearing;
        if (targetBearing < 0.0) {
            targetBearing = 360.0 + targetBearing;
        }
        // Sensor headings are measured from magnetic north, so the declination from the activity's
        // GeomagneticField is subtracted to express the target the same way.
        targetBearing = targetBearing - mLocationCallbacks.getField().getDeclination();
        if (targetBearing < 0.0) {
            targetBearing = 360.0 + targetBearing;
        }

        if (pitch >= 90) {
            heading = heading + 180;
        }

        // Wraps any heading into 0..360, including an azimuth-plus-roll sum above 360.
        while (heading < 0.0) {heading = heading + 360;}
        while (heading > 360) {heading = heading - 360;}
        heading = heading - targetBearing;

        if (heading < 0) {heading = heading + 360;}
        sRotation = heading;
    }

    /**
     * Returns the value from the most recent tick, or 0 before the first tick after construction.
     */
    public static double getRotation() {
        return sRotation;
    }
}
