/*
 * Sends the phone's motion-sensor readings and GPS fixes to a connected remote device. Sensor
 * events are copied and passed to a thread pool. handleSensorEvent then turns each reading into a
 * batch of setprop shell commands and sends it through the callback's AdbShellChannel, while
 * location fixes go to the bridge's sendLocationData. One shared instance comes from getInstance,
 * which also fetches the system services once an application context exists. startSensors and
 * startLocation register this object as a listener and set the per-sensor and location flags, and
 * the stop methods clear those flags and unregister. Nothing leaves the phone until setCallback is
 * given an AdbShellChannel.SensorBridge, because every forwarding path casts the callback to that
 * type and skips work while it is null.
 */
package app.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.core.AppContext;

import com.aliyun.wuying.sdlog.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SensorUtil implements SensorEventListener, LocationListener {
    private static final String TAG = "SensorUtil";

    public static class SensorHolder {
    }

    /**
     * Has no methods. handleSensorEvent, startLocation and onLocationChanged cast it to
     * AdbShellChannel.SensorBridge, so any other implementation makes those casts throw
     * ClassCastException.
     */
    public interface SensorCallback {
    }

    /**
     * Six pool threads run handleSensorEvent, which is synchronized, so events are handled one at
     * a time and the fields written there (accelerometerValues, magneticValues, pendingIds)
     * are checked and set together.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(6);
    public LocationManager locationManager;
    /**
     * Set true only after requestLocationUpdates succeeds, so a failed start can be tried again
     * and a second start does not register the listener twice.
     */
    public boolean locationActive = false;
    public SensorManager sensorManager;
    /**
     * Default sensors found by init; each stays null when the device has none, and startSensors
     * and the stop methods skip null ones.
     */
    public Sensor accelerometer;
    public Sensor gyroscope;
    public Sensor magneticField;
    public Sensor rotationVector;
    public Sensor orientation;
    /**
     * One flag per sensor, set just before registering and cleared just before unregistering, so
     * repeated start or stop calls never register or unregister a sensor twice.
     */
    public boolean accelerometerActive = false;
    public boolean orientationActive = false;
    public boolean rotationActive = false;
    public boolean gyroscopeActive = false;
    public boolean magneticActive = false;
    /**
     * True from the end of startSensors until stopAll, and it is the guard that makes startSensors
     * run its registrations only once.
     */
    public boolean sensorsActive = false;

    public static SensorUtil instance;

    public final SensorHolder sensorHolder = new SensorHolder();

    public SensorCallback callback;

    /**
     * Creation and init both happen under the class lock, so concurrent first calls share one
     * object. init is retried on every call until it yields a SensorManager, so a caller that runs
     * before the context exists still gets the instance and has its services filled in by a later
     * call.
     */
    public static SensorUtil getInstance() {
        synchronized (SensorUtil.class) {
            if (instance == null) {
                instance = new SensorUtil();
            }
            // The services come from the application context, which StreamLauncher sets.
            if (instance.sensorManager == null && AppContext.context != null) {
                instance.init(AppContext.context);
            }
            return instance;
        }
    }

    /**
     * Gets the sensor and location services and the sensors startSensors registers. A sensor the
     * phone lacks stays null.
     */
    public void init(Context context) {
        // If getSystemService returns null, that manager stays null. startLocation then returns
        // false, and startSensors registers nothing and returns false.
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        }
    }

    /**
     * Latest readings, kept so the accelerometer case can derive orientation from the pair.
     * magneticValues stays null until the first magnetic event, and the derivation is skipped
     * until then. These are the clones made in onSensorChanged, so later events never overwrite
     * them in place.
     */
    public float[] accelerometerValues;
    public float[] magneticValues;

    /**
     * Unregisters only this sensor; sensorsActive stays true, so startSensors will not register it
     * again until stopAll resets that flag.
     */
    public final void stopAccelerometer() {
        if (sensorManager != null && accelerometer != null && accelerometerActive) {
            accelerometerActive = false;
            sensorManager.unregisterListener(this, accelerometer);
        }
    }

    /**
     * Replaces the callback for all later events; null stops all forwarding but leaves every
     * listener registered.
     */
    public void setCallback(SensorCallback callback) {
        this.callback = callback;
    }

    /**
     * Each forwarding case sends one setprop batch and stores the request id in its own
     * pendingIds slot: 0 gyroscope, 1 accelerometer, 2 magnetic field, 3 rotation vector, 5
     * gravity, 6 step detector. While a slot is non-empty, new readings for that sensor are
     * dropped, so at most one command per sensor is outstanding. If buildJson returns null,
     * nothing is sent and the slot stays empty, so the next reading tries again.
     */
    public final synchronized void handleSensorEvent(int type, float[] values) {
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER:
                // Stored even when no callback is set, so the pair is current as soon as one is.
                accelerometerValues = values;
                if (callback != null) {
                    // The reading is sent only while the channel is connected and slot 1 holds no
                    // request id.
                    AdbShellChannel channel = ((AdbShellChannel.SensorBridge) callback).channel;
                    if (channel.connected && TextUtils.isEmpty(channel.pendingIds[1])) {
                        // Example: values {0.1, 9.8, 0.3} give three setprop commands joined by "
                        // ; " in one request, setting x to 0.1, y to 9.8 and z to 0.3.
                        String command = "setprop hardware.sensors.accelerometer.x " + values[0]
                                + " ; setprop hardware.sensors.accelerometer.y " + values[1]
                                + " ; setprop hardware.sensors.accelerometer.z " + values[2];
                        String requestId = channel.nextId();
                        String message = channel.buildJson(requestId, command);
                        if (message == null) {
                            Log.i("AspAdbUtil", "Send Accelerometer Data is null");
                        } else {
                            channel.sendString(message);
                            channel.pendingIds[1] = requestId;
                        }
                    }
                    // Without an orientation sensor, derive the orientation from accelerometer and magnetic field
                    if (orientation == null && magneticValues != null) {
                        // r receives the 3x3 rotation matrix; the inclination matrix is not
                        // needed, hence the null.
                        float[] r = new float[9];
                        float[] orientationAngles = new float[3];
                        SensorManager.getRotationMatrix(r, null, accelerometerValues, magneticValues);
                        SensorManager.getOrientation(r, orientationAngles);
                        // getOrientation gives azimuth, pitch and roll in radians, with azimuth in
                        // [-π, π]. Adding 360 to negative values maps yaw into [0, 360), so
                        // -1.5708 rad becomes -90° and then 270°. Pitch and roll keep their signed
                        // degree values.
                        double yaw = Math.toDegrees(orientationAngles[0]);
                        if (yaw < 0) {
                            yaw += 360;
                        }
                        double pitch = Math.toDegrees(orientationAngles[1]);
                        double roll = Math.toDegrees(orientationAngles[2]);
                        ((AdbShellChannel.SensorBridge) callback).sendOrientationData((float) yaw, (float) pitch, (float) roll);
                    }
                }
                break;

            // Same scheme as the accelerometer, using slot 0; gyroscope readings are not stored.
            case Sensor.TYPE_GYROSCOPE:
                if (callback != null) {
                    AdbShellChannel channel = ((AdbShellChannel.SensorBridge) callback).channel;
                    if (channel.connected && TextUtils.isEmpty(channel.pendingIds[0])) {
                        String command = "setprop hardware.sensors.gyroscope.x " + values[0]
                                + " ; setprop hardware.sensors.gyroscope.y " + values[1]
                                + " ; setprop hardware.sensors.gyroscope.z " + values[2];
                        String requestId = channel.nextId();
                        String message = channel.buildJson(requestId, command);
                        if (message == null) {
                            Log.i("AspAdbUtil", "Send Gyroscope Data is null");
                        } else {
                            channel.sendString(message);
                            channel.pendingIds[0] = requestId;
                        }
                    }
                }
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                // Kept for the accelerometer case, which derives orientation only after at least
                // one magnetic reading has arrived.
                this.magneticValues = values;
                if (callback != null) {
                    AdbShellChannel channel = ((AdbShellChannel.SensorBridge) callback).channel;
                    if (channel.connected && TextUtils.isEmpty(channel.pendingIds[2])) {
                        String command = "setprop hardware.sensors.magnetic_field.x " + values[0]
                                + " ; setprop hardware.sensors.magnetic_field.y " + values[1]
                                + " ; setprop hardware.sensors.magnetic_field.z " + values[2];
                        String requestId = channel.nextId();
                        String message = channel.buildJson(requestId, command);
                        if (message == null) {
                            Log.i("AspAdbUtil", "Send Magnetic Field Data is null");
                        } else {
                            channel.sendString(message);
                            channel.pendingIds[2] = requestId;
                        }
                    }
                }
                break;

            case Sensor.TYPE_ROTATION_VECTOR:
                if (callback != null) {
                    AdbShellChannel channel = ((AdbShellChannel.SensorBridge) callback).channel;
                    if (channel.connected && TextUtils.isEmpty(channel.pendingIds[3])) {
                        // This batch has five properties, taken from values[0] through values[4].
                        String command = "setprop hardware.sensors.rotation_vector.x " + values[0]
                                + " ; setprop hardware.sensors.rotation_vector.y " + values[1]
                                + " ; setprop hardware.sensors.rotation_vector.z " + values[2]
                                + " ; setprop hardware.sensors.rotation_vector.a " + values[3]
                                + " ; setprop hardware.sensors.rotation_vector.b " + values[4];
                        String requestId = channel.nextId();
                        String message = channel.buildJson(requestId, command);
                        if (message == null) {
                            Log.i("AspAdbUtil", "Send Rotation Vector Data is null");
                        } else {
                            channel.sendString(message);
                            channel.pendingIds[3] = requestId;
                        }
                    }
                }
                break;

            case Sensor.TYPE_ORIENTATION:
                // Forwarded directly only when the device has an orientation sensor; otherwise the
                // accelerometer case supplies orientation. There is no pendingIds slot here, so
                // every reading is passed on.
                if (callback != null && orientation != null) {
                    ((AdbShellChannel.SensorBridge) callback).sendOrientationData(values[0], values[1], values[2]);
                }
                break;

            case Sensor.TYPE_GRAVITY:
                if (callback != null) {
                    AdbShellChannel channel = ((AdbShellChannel.SensorBridge) callback).channel;
                    if (channel.connected && TextUtils.isEmpty(channel.pendingIds[5])) {
                        String command = "setprop hardware.sensors.gravity.x " + values[0]
                                + " ; setprop hardware.sensors.gravity.y " + values[1]
                                + " ; setprop hardware.sensors.gravity.z " + values[2];
                        String requestId = channel.nextId();
                        String message = channel.buildJson(requestId, command);
                        if (message == null) {
                            Log.i("AspAdbUtil", "Send Gravity Data is null");
                        } else {
                            channel.sendString(message);
                            channel.pendingIds[5] = requestId;
                        }
                    }
                }
                break;

            case Sensor.TYPE_STEP_COUNTER:
                // step counts are read but not forwarded
                if (callback != null) {
                    float steps = values[0];
                    boolean connected = ((AdbShellChannel.SensorBridge) callback).channel.connected;
                }
                break;

            case Sensor.TYPE_STEP_DETECTOR:
                Log.d(TAG, (type == Sensor.TYPE_MAGNETIC_FIELD ? "Magnetic Field" :
                        type == Sensor.TYPE_ORIENTATION ? "Orientation" :
                                type == Sensor.TYPE_GYROSCOPE ? "Gyroscope" :
                                        type == Sensor.TYPE_ACCELEROMETER ? "Accelerometer" :
                                                type == Sensor.TYPE_ROTATION_VECTOR ? "Rotation Vector" :
                                                        type == Sensor.TYPE_GRAVITY ? "Gravity" :
                                                                type == Sensor.TYPE_STEP_DETECTOR ? "Step Detector" :
                                                                        type == Sensor.TYPE_STEP_COUNTER ? "Step Counter" :
                                                                                "Unknown Sensor") + "Step detected by Step Detector"
                );
                if (callback != null) {
                    AdbShellChannel channel = ((AdbShellChannel.SensorBridge) callback).channel;
                    if (channel.connected && TextUtils.isEmpty(channel.pendingIds[6])) {
                        String requestId = channel.nextId();
                        // Each detected step sets the property to the fixed value 1, not a running
                        // total. A step that arrives while slot 6 is busy is dropped.
                        String message = channel.buildJson(requestId, "setprop hardware.sensors.step.count 1");
                        if (message == null) {
                            Log.i("AspAdbUtil", "Send Step Counter Data is null");
                        } else {
                            channel.sendString(message);
                            channel.pendingIds[6] = requestId;
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns true if updates are running after the call, including when they already were.
     * Returns false when there is no LocationManager or the request throws, for example
     * SecurityException without location permission; locationActive then stays false. No
     * permission check is done here; checkLocationPermission is a separate call.
     */
    @SuppressLint("MissingPermission")
    public boolean startLocation() {
        if (locationManager == null) {
            return false;
        }
        if (!locationActive) {
            try {
                // The last known GPS fix, if there is one, is sent at once so the bridge has a
                // position before the first update arrives.
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null && callback != null) {
                    ((AdbShellChannel.SensorBridge) callback).sendLocationData(location);
                }
                // Updates at most every 1000 ms with no minimum distance, delivered to
                // onLocationChanged.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
                locationActive = true;
            } catch (Exception e) {
                Log.e(TAG, "openLocationListener failed");
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the listener only when it was started, so repeated calls do nothing.
     */
    public void stopLocation() {
        if (locationManager == null) {
            return;
        }
        if (locationActive) {
            locationActive = false;
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Both fine and coarse location must be granted. Fine is checked first, and the first missing
     * permission is logged and ends the check with false.
     */
    public boolean checkLocationPermission(final Context context) {
        final boolean fineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fineLocation) {
            Log.i(TAG, "ACCESS_FINE_LOCATION: 权限未开启");
            return false;
        }
        final boolean coarseLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!coarseLocation) {
            Log.i(TAG, "ACCESS_COARSE_LOCATION: 权限未开启");
            return false;
        }
        return true;
    }

    /**
     * Registers each present sensor at SENSOR_DELAY_UI. Returns true if at least one of
     * accelerometer, gyroscope, magnetic field, rotation vector or orientation was found; gravity
     * and step detector do not count. Each newResult starts from the running result, so a later
     * sensor's failure is logged only when every earlier one was also missing. Example: a device
     * with a gyroscope but no accelerometer logs only the accelerometer failure and returns true.
     */
    public boolean startSensors() {
        if (sensorsActive) {
            return true;
        }
        boolean result = false;
        if (sensorManager != null && accelerometer != null) {
            if (!accelerometerActive) {
                accelerometerActive = true;
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
            result = true;
        }
        if (!result) {
            stopAccelerometer();
            Log.e(TAG, "openAccelerometerListener failed");
        }

        boolean newResult = result;
        if (sensorManager != null && gyroscope != null) {
            if (!gyroscopeActive) {
                gyroscopeActive = true;
                sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_UI);
            }
            newResult = true;
        }
        if (!newResult) {
            stopGyroscope();
            Log.e(TAG, "openGyroscopeListener failed");
        }
        result = result | newResult;

        newResult = result;
        if (sensorManager != null && magneticField != null) {
            if (!magneticActive) {
                magneticActive = true;
                sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_UI);
            }
            newResult = true;
        }
        if (!newResult) {
            stopMagneticField();
            Log.e(TAG, "openMagneticFieldListener failed");
        }
        result = result | newResult;

        newResult = result;
        if (sensorManager != null && rotationVector != null) {
            if (!rotationActive) {
                rotationActive = true;
                sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_UI);
            }
            newResult = true;
        }
        if (!newResult) {
            stopRotationVector();
            Log.e(TAG, "openRotationListener failed");
        }
        result = result | newResult;

        newResult = result;
        if (sensorManager != null && orientation != null) {
            if (!orientationActive) {
                orientationActive = true;
                sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_UI);
            }
            newResult = true;
        }
        if (!newResult) {
            stopOrientation();
            Log.e(TAG, "openOrientationListener failed");
        }

        // Gravity and step readings have their own cases in handleSensorEvent; register them too.
        for (int type : new int[]{Sensor.TYPE_GRAVITY, Sensor.TYPE_STEP_DETECTOR}) {
            // These two get no active flag, so only the unregisterListener(this) in stopAll
            // removes them.
            Sensor extra = sensorManager == null ? null : sensorManager.getDefaultSensor(type);
            if (extra != null) {
                sensorManager.registerListener(this, extra, SensorManager.SENSOR_DELAY_UI);
            }
        }

        // Set even when nothing could be registered, so later calls return true without looking
        // for sensors again.
        sensorsActive = true;
        return result | newResult;
    }

    /**
     * The per-sensor stops clear their flags, and the final unregisterListener(this) also removes
     * gravity and step detector. Location updates keep running; stopLocation ends them.
     */
    public void stopAll() {
        stopAccelerometer();
        stopGyroscope();
        stopMagneticField();
        stopRotationVector();
        stopOrientation();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        sensorsActive = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix goes to the bridge without throttling; nothing is sent while no callback is
        // set.
        if (callback != null) {
            ((AdbShellChannel.SensorBridge) callback).sendLocationData(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.i(TAG, "onProviderDisabled: 位置服务已禁用，请在设置中启用 " + provider);
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        // Moves processing off the sensor callback thread. With six threads, events are not
        // guaranteed to be handled in arrival order. The system reuses the event object, so its
        // type and values are copied here, before this callback returns.
        final int type = event.sensor.getType();
        final float[] values = event.values.clone();
        executor.submit(() -> handleSensorEvent(type, values));
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The remaining stop methods follow stopAccelerometer: each acts only on a present, registered
     * sensor and clears its flag before unregistering.
     */
    public final void stopGyroscope() {
        if (sensorManager != null && gyroscope != null && gyroscopeActive) {
            gyroscopeActive = false;
            sensorManager.unregisterListener(this, gyroscope);
        }
    }

    public final void stopMagneticField() {
        if (sensorManager != null && magneticField != null && magneticActive) {
            magneticActive = false;
            sensorManager.unregisterListener(this, magneticField);
        }
    }

    public final void stopRotationVector() {
        if (sensorManager != null && rotationVector != null && rotationActive) {
            rotationActive = false;
            sensorManager.unregisterListener(this, rotationVector);
        }
    }

    public final void stopOrientation() {
        if (sensorManager != null && orientation != null && orientationActive) {
            orientationActive = false;
            sensorManager.unregisterListener(this, orientation);
        }
    }
}
