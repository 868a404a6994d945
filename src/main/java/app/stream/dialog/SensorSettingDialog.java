/*
 * Bottom sheet with two switches that start and stop location and sensor input through SensorUtil.
 * The AdbShellChannel simulated sensor is closed while real sensors run and reopened when they
 * stop. onStart shows SensorUtil's live state on the switches, and each change is saved per
 * instance in FlutterPrefs. Location depends on sensors: turning GPS on also starts sensors, and
 * turning sensors off also turns GPS off.
 */
package app.stream.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import app.device.AdbShellChannel;
import app.device.SensorUtil;
import app.prefs.FlutterPrefs;
import app.resource.ids.ViewIds;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.cloudphonecore.layout.MySwitchView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class SensorSettingDialog extends BottomSheetDialog {

    public MySwitchView gpsSwitch;

    public MySwitchView sensorSwitch;
    public SensorSettingDialog(Context context) {
        super(context);
    }

    private void onCancelClick(View view) {
        this.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("SensorSettingDialog", "onCreate");
        View root = findViewById(ViewIds.sheetContainer);
        if (root != null) {
            root.setBackgroundResource(android.R.color.transparent);
        }

        View closeButton = findViewById(ViewIds.settingClose);
        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCancelClick);
        }

        gpsSwitch = findViewById(ViewIds.gpsSwitch);
        sensorSwitch = findViewById(ViewIds.sensorSwitch);
        if (gpsSwitch != null) {
            gpsSwitch.setOnCheckedChangeListener(this::onGpsCheckedChanged);
        }
        if (sensorSwitch != null) {
            sensorSwitch.setOnCheckedChangeListener(this::onSensorCheckedChanged);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        // Each time the sheet opens, the switches show SensorUtil's current state rather than the
        // saved preferences.
        sensorSwitch.setState(SensorUtil.getInstance().sensorsActive);
        gpsSwitch.setState(SensorUtil.getInstance().locationActive);
    }

    public final void onGpsCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // With no current activity, a toggle changes nothing except the switch itself.
        StreamViewActivity activity = StreamViewActivity.currentInstance;
        if (activity != null) {
            DialogManager dialogManager = activity.dialogManager;
            String id = activity.instanceId;
            Log.i("SensorSettingDialog", "swLocation: id->" + id);
            FlutterPrefs prefs = FlutterPrefs.getInstance();
            if (isChecked) {
                // Both switches need location permission. When it is missing, the request goes
                // through DialogManager and the switch is turned back off.
                if (SensorUtil.getInstance().checkLocationPermission(getContext())) {
                    boolean locationOn = SensorUtil.getInstance().startLocation();
                    boolean sensorOn = SensorUtil.getInstance().startSensors();
                    // Location and sensors must both start. If either fails, both switches are
                    // reset and both are stopped, so neither keeps running alone.
                    if (!locationOn || !sensorOn) {
                        gpsSwitch.setState(false);
                        sensorSwitch.setState(false);
                        SensorUtil.getInstance().stopLocation();
                        SensorUtil.getInstance().stopAll();
                    } else {
                        // Real data replaces the simulated sensor, and the sensor switch and both
                        // prefs follow GPS on. Keys join the prefix and the instanceId with no
                        // separator.
                        AdbShellChannel.getInstance().closeSimulatedSensor();
                        sensorSwitch.setState(true);
                        prefs.putBoolean("current_open_gps" + id, true);
                        prefs.putBoolean("current_open_sensor" + id, true);
                    }
                } else {
                    dialogManager.requestLocationPermission();
                    gpsSwitch.setState(false);
                }
            } else {
                // Turning GPS off leaves sensors running and keeps their pref as it is.
                SensorUtil.getInstance().stopLocation();
                prefs.putBoolean("current_open_gps" + id, false);
            }
        }
    }

    public final void onSensorCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        StreamViewActivity activity = StreamViewActivity.currentInstance;
        if (activity != null) {
            DialogManager dialogManager = activity.dialogManager;
            String id = activity.instanceId;
            FlutterPrefs prefs = FlutterPrefs.getInstance();
            if (isChecked) {
                if (SensorUtil.getInstance().checkLocationPermission(getContext())) {
                    // A failed start only turns the switch back off; nothing is saved.
                    if (!SensorUtil.getInstance().startSensors()) {
                        sensorSwitch.setState(false);
                    } else {
                        AdbShellChannel.getInstance().closeSimulatedSensor();
                        prefs.putBoolean("current_open_sensor" + id, true);
                    }
                } else {
                    dialogManager.requestLocationPermission();
                    sensorSwitch.setState(false);
                }
            } else {
                // GPS cannot stay on without sensors, so it is switched off and its pref cleared
                // first.
                if (gpsSwitch.getState()) {
                    gpsSwitch.setState(false);
                    SensorUtil.getInstance().stopLocation();
                    prefs.putBoolean("current_open_gps" + id, false);
                }
                SensorUtil.getInstance().stopAll();
                // The simulated sensor is reopened once the real sensors stop.
                AdbShellChannel.getInstance().openSimulatedSensor();
                prefs.putBoolean("current_open_sensor" + id, false);
            }
        }
    }
}
