/*
 * Checks the devices panel's rows for a camera and a shared storage peripheral, and what each
 * row's buttons do. The activity comes with a camera as device 0. The test appends the storage as
 * device 1, connects it, and replaces the process-wide functionality before the panel is shown, so
 * the feature flag reads off. Camera clicks are checked against the device state and the latest
 * toast. Unsharing the storage goes through a notice dialog whose negative button carries out the
 * disconnect and closes the panel.
 */
package app.stream.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.camera.Camera2ControllerTest;
import app.camera.Device;
import app.camera.SwitchableDevice;
import app.device.StreamScreenStarter;

import com.aliyun.wuying.aspsdk.aspengine.PolicyStatus;
import com.aliyun.wuying.aspsdk.cpd.ConnectStatus;
import com.aliyun.wuying.aspsdk.cpd.Peripheral;
import com.aliyun.wuying.cloudphone.R;
import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The devices panel lists the phone's camera and a shared storage of the session. */
@RunWith(RobolectricTestRunner.class)
public class MonitorDialogTest {

    /**
     * Text of the latest toast, read from the toast_text view of its custom layout; it fails if no
     * toast has been shown.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    @Test
    public void rowsConnectDisconnectSwitchAndAskBeforeUnsharing() {
        // Opened through the camera tests' helper, so devices already holds the camera at index 0.
        StreamViewActivity activity = Camera2ControllerTest.openWithCamera();
        Peripheral storage = activity.streamView.addPeripheral("USB", Peripheral.Kind.STORAGE, PolicyStatus.READWRITE);
        // Marked shared before it is wrapped, so its row shows the shared device name and asks
        // before disconnecting.
        storage.shared = true;
        activity.devices.add(Device.of(activity.streamView, storage));
        activity.streamView.connectPeripheral(storage);

        // A session whose feature flag is off shows the camera's switch button.
        app.core.AppContext.functionality = new app.functionality.CloudPhoneFunctionality() {
            @Override
            public boolean isEnabled() {
                return false;
            }
        };
        activity.dialogManager.showDialog("monitor_setting");
        StreamScreenStarter.idle();
        MonitorDialog dialog = activity.dialogManager.monitorSettingDialog;
        assertTrue(dialog.isShowing());
        // Rows follow the order of activity.devices: the camera first, the storage second.
        MonitorDialog.DeviceViewHolder camera = (MonitorDialog.DeviceViewHolder) dialog.recyclerView.findViewHolderForAdapterPosition(0);
        MonitorDialog.DeviceViewHolder shared = (MonitorDialog.DeviceViewHolder) dialog.recyclerView.findViewHolderForAdapterPosition(1);
        SwitchableDevice device = (SwitchableDevice) activity.devices.get(0);
        assertEquals(device.getName(), camera.nameView.getText().toString());
        assertEquals(activity.getString(R.string.policyEnabled), camera.statusView.getText().toString());
        assertEquals(activity.getString(R.string.deviceConnect), camera.primaryButton.getText().toString());
        assertEquals(View.VISIBLE, camera.secondaryButton.getVisibility());
        assertEquals(activity.getString(R.string.sharedDeviceName), shared.nameView.getText().toString());
        assertEquals(View.GONE, shared.secondaryButton.getVisibility());

        // The primary button toggles the connection and the secondary one the switch, each click
        // reporting the new state in a toast.
        camera.primaryButton.performClick();
        assertEquals(ConnectStatus.CONNECTED, device.getConnectStatus());
        assertEquals(activity.getString(R.string.deviceConnecting), toast());
        camera.secondaryButton.performClick();
        assertTrue(device.isSwitchOn());
        assertEquals(activity.getString(R.string.deviceSwitchedOn), toast());
        camera.secondaryButton.performClick();
        assertFalse(device.isSwitchOn());
        camera.primaryButton.performClick();
        assertEquals(ConnectStatus.DISCONNECTED, device.getConnectStatus());
        assertEquals(activity.getString(R.string.deviceDisconnected), toast());

        // On the connected shared storage the click only opens the notice. The storage stays
        // connected until the notice's negative button is pressed, which also closes the panel.
        shared.primaryButton.performClick();
        StreamScreenStarter.idle();
        assertEquals(ConnectStatus.CONNECTED, storage.getConnectStatus());
        activity.dialogManager.noticeDialog.getDialog().findViewById(R.id.noticeNegative).performClick();
        assertEquals(ConnectStatus.DISCONNECTED, storage.getConnectStatus());
        assertFalse(dialog.isShowing());
    }
}
