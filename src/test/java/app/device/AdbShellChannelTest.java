/*
 * Robolectric tests of sensor and location forwarding. Fake sensors are registered with the shadow
 * sensor manager, the stream screen is opened, and events are pushed to the registered listeners.
 * The strings recorded by the shell channel are then parsed and filtered by the prefix of their
 * "cmd" field. The first test shows that, with no acks, each sensor yields one command however
 * many readings arrive, and that a GPS fix becomes a location setprop. The second blocks the
 * sensor pool so that a queued reading must keep its values after the event is changed. The third
 * seeds saved choices and checks that they are applied on open.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The phone's sensor readings and GPS fixes reach the cloud phone as setprop commands through the
 * shell channel, and the saved choices come back when the channel connects.
 */
@RunWith(RobolectricTestRunner.class)
public class AdbShellChannelTest {

    /**
     * Each sent string is parsed as JSON and only its "cmd" field is matched; a string that is not
     * JSON throws and fails the test.
     */
    private static List<String> commands(AdbShellChannel shell, String prefix) throws Exception {
        List<String> out = new ArrayList<>();
        for (String s : shell.getSentStrings()) {
            String cmd = new JSONObject(s).getString("cmd");
            if (cmd.startsWith(prefix)) out.add(cmd);
        }
        return out;
    }

    private static Sensor add(ShadowSensorManager manager, int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        manager.addSensor(sensor);
        return sensor;
    }

    private static void send(ShadowSensorManager manager, Sensor sensor, float... values) {
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    /**
     * Waits up to five seconds for the first matching command but asserts nothing; the counts
     * checked later decide the result.
     */
    private static void sendAndWait(AdbShellChannel shell, ShadowSensorManager manager, Sensor sensor, String name, float... values) throws Exception {
        send(manager, sensor, values);
        long end = System.currentTimeMillis() + 5000;
        while (commands(shell, "setprop hardware.sensors." + name).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Test
    public void readingsGoOutOneOutstandingCommandPerSensor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSensorManager manager = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accel = add(manager, Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = add(manager, Sensor.TYPE_GYROSCOPE);
        Sensor mag = add(manager, Sensor.TYPE_MAGNETIC_FIELD);
        Sensor rotation = add(manager, Sensor.TYPE_ROTATION_VECTOR);
        Sensor gravity = add(manager, Sensor.TYPE_GRAVITY);
        Sensor step = add(manager, Sensor.TYPE_STEP_DETECTOR);
        // Sensors are added before the screen opens, so they are present from the start.
        StreamViewActivity activity = StreamScreenStarter.open();
        activity.dialogManager.showDialog("sensor_setting");
        StreamScreenStarter.idle();
        // Turning the GPS switch on is what lets the simulated fix at the end produce a command.
        activity.dialogManager.sensorSettingDialog.gpsSwitch.performClick();
        AdbShellChannel shell = AdbShellChannel.getInstance();
        shell.setResponder(null); // no acks: each sensor keeps its one command outstanding
        // Drops the commands sent during startup, so each count below starts from zero.
        shell.clearSent();

        // The pool handles readings on several threads, so each first reading is awaited.
        sendAndWait(shell, manager, mag, "magnetic_field", 0f, 20f, -40f);
        // The accelerometer's first reading is awaited through its "orientation" command.
        sendAndWait(shell, manager, accel, "orientation", 0f, 0f, 9.81f);
        sendAndWait(shell, manager, gyro, "gyroscope", 0.1f, 0.2f, 0.3f);
        // These later readings arrive while the first commands are still unacknowledged, so none
        // of them may add a command.
        send(manager, rotation, 0f, 0f, 0f, 1f, 0f);
        send(manager, gravity, 0f, 0f, 9.8f);
        send(manager, step, 1f);
        send(manager, accel, 1f, 1f, 9.81f);
        send(manager, gyro, 0.4f, 0.5f, 0.6f);
        send(manager, mag, 1f, 20f, -40f);
        SensorUtil util = SensorUtil.getInstance();
        // Shutting down and awaiting termination waits for every queued reading task, so the
        // counts below are final.
        util.executor.shutdown();
        assertTrue(util.executor.awaitTermination(5, TimeUnit.SECONDS));

        // Seven names with one command each: the accelerometer accounts for both "accelerometer"
        // and "orientation", and the step detector for "step.count".
        for (String name : new String[]{"accelerometer", "gyroscope", "magnetic_field", "rotation_vector", "gravity", "step.count", "orientation"}) {
            assertEquals(name, 1, commands(shell, "setprop hardware.sensors." + name).size());
        }
        // Three setprops joined by " ; " carry the first gyroscope reading (0.1, 0.2, 0.3), not
        // the later 0.4, 0.5, 0.6.
        assertEquals("setprop hardware.sensors.gyroscope.x 0.1 ; setprop hardware.sensors.gyroscope.y 0.2 ; setprop hardware.sensors.gyroscope.z 0.3",
                commands(shell, "setprop hardware.sensors.gyroscope").get(0));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(120.25);
        fix.setAltitude(5.0);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling delivers the simulated fix; latitude 30.5, longitude 120.25 and altitude 5.0
        // become "30.5,120.25,5.0,wgs".
        StreamScreenStarter.idle();
        assertEquals("setprop persist.location.data 30.5,120.25,5.0,wgs", commands(shell, "setprop persist.location").get(0));
    }

    @Test
    public void aReadingKeepsItsValuesWhenTheSystemReusesTheEvent() throws Exception {
        Sensor gyro = add(shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)), Sensor.TYPE_GYROSCOPE);
        StreamScreenStarter.open();
        AdbShellChannel shell = AdbShellChannel.getInstance();
        SensorUtil util = SensorUtil.getInstance();
        // All six pool threads are held, so the reading waits in the queue as it would under load.
        CountDownLatch hold = new CountDownLatch(1);
        // Each submitted task blocks on the latch, so the reading submitted next has to wait in
        // the queue.
        for (int i = 0; i < 6; i++) util.executor.submit(() -> { hold.await(); return null; });
        SensorEvent event = SensorEventBuilder.newBuilder(gyro, new float[]{0.1f, 0.2f, 0.3f}).build();
        util.onSensorChanged(event);
        // The value is overwritten after onSensorChanged returns, yet the command must still
        // report x as 0.1.
        event.values[0] = 9f; // the system fills the same event with the next reading
        hold.countDown();
        util.executor.shutdown();
        assertTrue(util.executor.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals("setprop hardware.sensors.gyroscope.x 0.1 ; setprop hardware.sensors.gyroscope.y 0.2 ; setprop hardware.sensors.gyroscope.z 0.3",
                commands(shell, "setprop hardware.sensors.gyroscope").get(0));
    }

    @Test
    public void savedChoicesAreAppliedWhenTheChannelConnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        add(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)), Sensor.TYPE_ACCELEROMETER);
        // commit() writes synchronously, so both saved choices are stored before the screen opens.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.current_open_gpsacp-1", true)
                .putBoolean("flutter.current_open_sensoracp-1", true).commit();
        StreamScreenStarter.open();
        SensorUtil util = SensorUtil.getInstance();
        assertTrue(util.locationActive);
        assertTrue(util.sensorsActive);
        // Exactly one such command is expected from applying the saved choices on open.
        assertEquals(1, commands(AdbShellChannel.getInstance(), "setprop persist.wy.sim.sensor 0").size());
    }
}
