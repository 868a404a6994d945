/*
 * Walks the sensor settings sheet through the location permission flow. An accelerometer is
 * registered before the screen opens. The first GPS click without permission only asks for both
 * location permissions and leaves everything off. Once permission is granted, the click starts
 * location and sensors, turns the sensor switch on, sends one shell command and saves both flags
 * per instance; the sensor switch then undoes all of it.
 */
package app.stream.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import app.device.AdbShellChannel;
import app.device.SensorUtil;
import app.device.StreamScreenStarter;
import app.prefs.FlutterPrefs;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

/**
 * Sensor settings sheet: the GPS switch asks for location permission, then starts location and
 * sensors and turns the cloud's simulated sensor off; the sensor switch turns all back.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorSettingDialogTest {

    @Test
    public void gpsSwitchStartsRealSensorsAndSensorSwitchStopsThem() {
        Application app = RuntimeEnvironment.getApplication();
        // Registered with the shadow SensorManager before the screen opens, so there is an
        // accelerometer to start.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        StreamViewActivity activity = StreamScreenStarter.open();
        activity.dialogManager.showDialog("sensor_setting");
        StreamScreenStarter.idle();
        SensorSettingDialog dialog = activity.dialogManager.sensorSettingDialog;
        assertTrue(dialog.isShowing());
        SensorUtil sensors = SensorUtil.getInstance();
        AdbShellChannel shell = AdbShellChannel.getInstance();

        // Without permission the screen's launcher asks for it and the switch goes back off.
        dialog.gpsSwitch.performClick();
        // Fine and coarse location are asked for together, in that order.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(dialog.gpsSwitch.getState());
        assertFalse(sensors.locationActive);

        // Granted on the application, so the next click finds permission held and does not ask
        // again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Clears earlier shell output so the count below holds only what this click sent.
        shell.clearSent();
        dialog.gpsSwitch.performClick();
        assertTrue(sensors.locationActive);
        assertTrue(sensors.sensorsActive);
        assertTrue(dialog.sensorSwitch.getState());
        List<String> sent = shell.getSentStrings();
        assertEquals(1, sent.size());
        // Exactly one command, setting persist.wy.sim.sensor to 0; the sensor switch below sends
        // 1.
        assertTrue(sent.get(0).contains("setprop persist.wy.sim.sensor 0"));
        FlutterPrefs prefs = FlutterPrefs.getInstance();
        // Read with default false, so true proves the flag was stored; each key is the name plus
        // the instance id.
        assertTrue(prefs.getBoolean("current_open_gps" + activity.instanceId, false));
        assertTrue(prefs.getBoolean("current_open_sensor" + activity.instanceId, false));

        shell.clearSent();
        dialog.sensorSwitch.performClick();
        assertFalse(dialog.gpsSwitch.getState());
        assertFalse(sensors.locationActive);
        assertFalse(sensors.sensorsActive);
        assertTrue(shell.getSentStrings().get(0).contains("setprop persist.wy.sim.sensor 1"));
        // Here the default is true, so false proves the flags were written back as false rather
        // than missing.
        assertFalse(prefs.getBoolean("current_open_gps" + activity.instanceId, true));
        assertFalse(prefs.getBoolean("current_open_sensor" + activity.instanceId, true));
    }
}
