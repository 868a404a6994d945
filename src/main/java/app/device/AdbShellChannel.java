/*
 * Sends Android shell commands over the "lync_adb_shell" channel as JSON objects that pair a
 * generated id with a command string, and matches the id-tagged replies back to what was sent. One
 * shared instance registers a SensorBridge with SensorUtil, so location and orientation readings
 * become setprop commands. When the connection opens, stored per-device preferences decide on the
 * main thread whether real sensors run or the simulated sensor is switched on. Sensor-switch ids
 * and a small array of pending ids track outstanding commands, and every connect-state change
 * empties that array.
 */
package app.device;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import app.prefs.FlutterPrefs;

import com.aliyun.wuying.aspsdk.aspengine.LyncChannel;
import com.aliyun.wuying.sdlog.Log;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdbShellChannel extends LyncChannel {

    public static final char[] upperCaseLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    public static AdbShellChannel instance;
    public String deviceKey;

    /**
     * Set only by onConnectStateChanged; the send methods do nothing while it is false.
     */
    public boolean connected = false;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressLint("SimpleDateFormat")
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    public int sequence = 0;
    public final Map<String, Long> sentTimes = new HashMap<>();

    /**
     * Ids of commands still awaiting a reply; handleAck empties the slot holding a reply's id and
     * clearPending empties them all. Slot 4 holds the outstanding orientation command.
     */
    public final String[] pendingIds = new String[7];
    /**
     * While set, onReceiveStringData passes the next reply to handleAck and then clears it;
     * openSensorId works the same way.
     */
    public String closeSensorId = null;
    public String openSensorId = null;
    public String rawDumpId = null;

    public final SecureRandom random = new SecureRandom();
    
    public static AdbShellChannel getInstance() {
        synchronized (AdbShellChannel.class) {
            if (instance == null) {
                instance = new AdbShellChannel();
            }
            return instance;
        }
    }

    public AdbShellChannel() {
        super("lync_adb_shell");

        SensorUtil.getInstance().setCallback(new SensorBridge());
    }

    /**
     * Sends the readings SensorUtil forwards through this channel.
     */
    public class SensorBridge implements SensorUtil.SensorCallback {
            public final AdbShellChannel channel = AdbShellChannel.this;

            /**
             * Sends only when slot 4 is empty, so at most one orientation command is in flight and
             * readings that arrive before its reply are dropped. The id goes into the slot only
             * after sending, and not at all if buildJson fails.
             */
            public void sendOrientationData(float x, float y, float z) {
                if (connected && TextUtils.isEmpty(pendingIds[4])) {
                    StringBuilder sbuf = new StringBuilder();
                    sbuf.append("setprop hardware.sensors.orientation.x " + x).append(" ; ");
                    sbuf.append("setprop hardware.sensors.orientation.y " + y).append(" ; ");
                    sbuf.append("setprop hardware.sensors.orientation.z " + z);
                    String id = nextId();
                    String data = buildJson(id, sbuf.toString());
                    if (data == null) {
                        Log.i("AspAdbUtil", "Send Orientation Data is null");
                        return;
                    }
                    sendString(data);
                    pendingIds[4] = id;
                }
            }

            /**
             * Location is not throttled: each reading while connected is sent, e.g. "setprop
             * persist.location.data 30.5,120.1,12.0,wgs" for latitude, longitude and altitude.
             */
            public void sendLocationData(Location location) {
                if (connected) {
                    StringBuilder sbuf = new StringBuilder();
                    sbuf.append("setprop persist.location.data ")
                        .append(location.getLatitude()).append(",")
                        .append(location.getLongitude()).append(",")
                        .append(location.getAltitude()).append(",")
                        .append("wgs");
                    String id = nextId();
                    String data = buildJson(id, sbuf.toString());
                    if (data == null) {
                        Log.i("AspAdbUtil", "Send Location Data is null");
                        return;
                    }
                    Log.i("AspAdbUtil", "Send Location Code = " + sendString(data).getValue() + " | data:" + data);
                }
            }
    }

    /**
     * Both flags default to false, so a device with no stored choice gets GPS stopped and the
     * simulated sensor switched on. The keys end with deviceKey, so a null deviceKey yields keys
     * ending in "null". Any exception is logged and the remaining steps are skipped.
     */
    private void applySensorSettings() {
        try {
            FlutterPrefs prefs = FlutterPrefs.getInstance();
            boolean openGps = prefs.getBoolean("current_open_gps" + deviceKey, false);
            boolean openSensor = prefs.getBoolean("current_open_sensor" + deviceKey, false);
            Log.i("AspAdbUtil", "Open GPS = " + openGps + " | Open Sensor = " + openSensor);

            if (openGps) {
                SensorUtil.getInstance().startLocation();
            } else {
                SensorUtil.getInstance().stopLocation();
            }

            if (openSensor) {
                closeSimulatedSensor();
                SensorUtil.getInstance().startSensors();
            } else {
                openSimulatedSensor();
                SensorUtil.getInstance().stopAll();
            }

        } catch (Exception e) {
            Log.e("AspAdbUtil", e.getLocalizedMessage());
        }
    }

    /**
     * Returns null if either argument is null or empty, and callers then log and send nothing;
     * otherwise it returns e.g. {"id":"…","cmd":"input keyevent 4"}.
     */
    public final String buildJson(String id, String data) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(data)) {
            return null;
        }

        JSONObject output = new JSONObject();
        try {
            output.put("id", id);
            output.put("cmd", data);
        } catch (JSONException e) {
            Log.e("AspAdbUtil", "Get Json Data error = " + e.getMessage());
            return null;
        }

        return output.toString();
    }

    public void closeSimulatedSensor() {
        if (connected) {
            closeSensorId = nextId();
            String data = buildJson(closeSensorId,
                "setprop persist.wy.sim.sensor 0; wya config -e simulate sensor; setprop talmevik.custom.orientation 0");
            if (data == null) {
                Log.i("AspAdbUtil", "Send close simulation sensor Data is null");
                return;
            }
            Log.i("AspAdbUtil", "Send close simulation sensor Code = " + sendString(data).getValue() + " | data:" + data);
            // Emptying the pending ids lets orientation sends resume after the mode switch.
            getInstance().clearPending();
        }
    }

    public void openSimulatedSensor() {
        if (connected) {
            openSensorId = nextId();
            String data = buildJson(openSensorId, 
                "setprop persist.wy.sim.sensor 1; wya config -e simulate sensor");
            if (data == null) {
                Log.i("AspAdbUtil", "Send open simulation sensor Data is null");
                return;
            }
            Log.i("AspAdbUtil", "Send open simulation sensor Code = " + sendString(data).getValue() + " | data:" + data);
            clearPending();
        }
    }

    /**
     * Returns the sent command's id, or null when disconnected or when the JSON was not built;
     * this id is not tracked in pendingIds.
     */
    public String sendKeyEvent(String keycode) {
        if (connected) {
            String id = nextId();
            String data = buildJson(id, "input keyevent " + keycode);
            if (data == null) {
                Log.i("AspAdbUtil", "Send keycode Data is null");
                return null;
            }
            Log.i("AspAdbUtil", "Send keycode Code = " + sendString(data).getValue() + " | data:" + data);
            return id;
        }
        return null;
    }

    /**
     * For the open or close sensor id, value 0 means success and anything else means failure.
     * Other ids log the round-trip time if sentTimes holds a send time for them, and are then
     * removed from every pendingIds slot. Malformed JSON or a missing field is logged and ignored.
     */
    public final void handleAck(String data) {
        try {
            JSONObject json = new JSONObject(data);
            String id = json.getString("id");

            if (id.equals(closeSensorId)) {
                if (json.getInt("value") == 0) {
                    Log.i("AspAdbUtil", "Send close simulation sensor success");
                } else {
                    Log.e("AspAdbUtil", "Send close simulation sensor failed");
                }
            } else if (id.equals(openSensorId)) {
                if (json.getInt("value") == 0) {
                    Log.i("AspAdbUtil", "Send open simulation sensor success");
                } else {
                    Log.e("AspAdbUtil", "Send open simulation sensor failed");
                }
            } else {
                if (sentTimes.containsKey(id)) {
                    Long value = sentTimes.get(id);
                    if (value != null) {
                        Log.i("AspAdbUtil", "Send id = " + id + " | time = " + (SystemClock.elapsedRealtime() - value));
                    }
                }

                for (int i = 0; i < pendingIds.length; i++) {
                    if (id.equals(pendingIds[i])) {
                        pendingIds[i] = null;
                    }
                }
            }

        } catch (JSONException e) {
            Log.e("AspAdbUtil", e.getLocalizedMessage());
        }
    }

    /**
     * Produces a 25-character id: a 17-digit timestamp to the millisecond, then the sequence as 8
     * hex digits, e.g. 26 gives "0000001a". After overflow the negative counter still prints as 8
     * digits. The class lock also guards the shared SimpleDateFormat, which is not thread-safe.
     */
    public final String nextId() {
        synchronized (AdbShellChannel.class) {
            StringBuilder buf = new StringBuilder();
            buf.append(timeFormat.format(new Date()));
            buf.append(String.format("%08x", sequence++));
            return buf.toString();
        }
    }

    public void clearPending() {
        Arrays.fill(pendingIds, null);
    }

    @Override
    public void onConnectStateChanged(boolean connected) {
        this.connected = connected;
        Log.i("AspAdbUtil", "Connect State Changed = " + connected);
        // Ids sent before a reconnect will not be answered, so they are dropped here; a stale slot
        // 4 would otherwise block orientation sends.
        clearPending();

        if (this.connected) {
            mainHandler.post(() -> applySensorSettings());
        }
    }

    /**
     * Routes by which marker is set, not by the reply's own id. While closeSensorId is set, the
     * next reply goes to handleAck and the marker is cleared whatever id the reply carries;
     * openSensorId is handled the same way after it. While rawDumpId is set, the reply is only
     * logged.
     */
    @Override
    public void onReceiveStringData(String data) {
        if (closeSensorId != null) {
            handleAck(data);
            closeSensorId = null;
        } else if (openSensorId != null) {
            handleAck(data);
            openSensorId = null;
        } else if (rawDumpId != null) {
            Log.i("AspAdbUtil", "Receive String Data = " + data);
            rawDumpId = null;
        } else {
            handleAck(data);
        }
    }
}
