/*
 * Bottom sheet that lists the devices in devices, with one row per device bound by DeviceAdapter
 * according to the device's subtype. Each row's buttons get a DeviceActionListener. Its
 * operationType 0 connects or disconnects and 1 toggles a switch, and its mode records the
 * subtype: 0 shareable, 1 switchable, 2 simple or other. A connected shareable device is
 * disconnected only after confirmation in the owner's "notice" dialog. Reads of devices are done
 * while holding the DeviceAdapter.class lock.
 */
package app.stream.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.camera.Device;
import app.camera.OtherDevice;
import app.camera.ShareableDevice;
import app.camera.SimpleDevice;
import app.camera.SwitchableDevice;
import app.core.AppContext;
import app.device.VibrateUtil;

import com.aliyun.wuying.aspsdk.aspengine.PolicyStatus;
import com.aliyun.wuying.aspsdk.cpd.ConnectStatus;

import app.resource.ids.ColorIds;
import app.resource.ids.LayoutIds;
import app.resource.ids.StringIds;
import app.resource.ids.ViewIds;

import java.util.ArrayList;
import java.util.List;

/** Devices dialog. */
public class MonitorDialog extends BottomSheetDialog {

  /**
   * Gives access to the notice dialog used to confirm disconnecting a shared device.
   */
  public DialogManager owner;

  /**
   * Read under the DeviceAdapter.class lock, so code that changes it must hold the same lock to
   * keep getItemCount and onBindViewHolder consistent.
   */
  public final List<Device> devices = new ArrayList<>();

  public RecyclerView recyclerView;

  public DeviceAdapter adapter;

  public MonitorDialog(Context context, DialogManager owner) {
    super(context);
    this.owner = owner;
  }

  private void onCloseClicked(View v) {
    dismiss();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i("MonitorDialog", "onCreate");

    // The close button and the list are looked up by id and used only when present.
    View close = findViewById(ViewIds.closeButton);
    if (close != null) {
      close.setOnClickListener(this::onCloseClicked);
    }

    recyclerView = findViewById(ViewIds.deviceList);

    if (recyclerView != null) {
      recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
      adapter = new DeviceAdapter();
      recyclerView.setAdapter(adapter);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Opens the sheet fully expanded each time it starts, rather than at its collapsed peek
    // height.
    getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
  }

  public static class DeviceViewHolder extends RecyclerView.ViewHolder {
    public final TextView nameView;
    public final TextView statusView;
    public final TextView primaryButton;
    public final TextView secondaryButton;

    public DeviceViewHolder(View view) {
      super(view);
      nameView = view.findViewById(ViewIds.deviceName);
      statusView = view.findViewById(ViewIds.deviceStatus);
      primaryButton = view.findViewById(ViewIds.devicePrimaryAction);
      secondaryButton = view.findViewById(ViewIds.deviceSecondaryAction);
    }
  }

  public class DeviceAdapter extends RecyclerView.Adapter {

    @Override
    public int getItemCount() {
      synchronized (DeviceAdapter.class) {
        return devices.size();
      }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
      final Device deviceItem;
      // Only the lookup runs under the lock. Binding then uses the local reference, and
      // out-of-range positions or null entries are skipped.
      synchronized (DeviceAdapter.class) {
        if (position >= devices.size())
          return;
        deviceItem = devices.get(position);
        if (deviceItem == null)
          return;
      }
      deviceHolder.nameView.setText(deviceItem.getName());

      boolean isConnected = deviceItem.getConnectStatus() == ConnectStatus.CONNECTED;
      PolicyStatus policyStatus = deviceItem.getPolicyStatus();
      // Switchable rows: primary connects or disconnects (mode 1, no confirmation) and secondary
      // toggles the switch. Both are clickable only under PolicyStatus.ENABLE. The secondary
      // button is hidden when functionality is enabled.
      if (deviceItem instanceof SwitchableDevice) {
        deviceHolder.primaryButton.setOnClickListener(new DeviceActionListener(deviceItem, 0, 1));

        deviceHolder.secondaryButton.setOnClickListener(new DeviceActionListener(deviceItem, 1, 1));
        deviceHolder.statusView.setText(
            getContext()
                .getString(
                    policyStatus == PolicyStatus.ENABLE
                        ? StringIds.policyEnabled
                        : StringIds.policyDisabled));
        deviceHolder.primaryButton.setClickable(policyStatus == PolicyStatus.ENABLE);
        deviceHolder.secondaryButton.setClickable(policyStatus == PolicyStatus.ENABLE);
        deviceHolder.primaryButton.setText(
            isConnected ? StringIds.deviceDisconnect : StringIds.deviceConnect);
        deviceHolder.secondaryButton.setVisibility(View.VISIBLE);
        deviceHolder.secondaryButton.setText(StringIds.deviceSwitch);
        if (AppContext.functionality.isEnabled()) {
          deviceHolder.secondaryButton.setVisibility(View.GONE);
        }
      } else if (deviceItem instanceof ShareableDevice) {
        deviceHolder.primaryButton.setOnClickListener(new DeviceActionListener(deviceItem, 0, 0));
        if (policyStatus == PolicyStatus.READWRITE) {
          deviceHolder.statusView.setText(getContext().getString(StringIds.policyEnabled));
          deviceHolder.primaryButton.setClickable(true);
        } else if (policyStatus == PolicyStatus.ENABLE) {
          deviceHolder.statusView.setText(getContext().getString(StringIds.policyLimited));
        } else if (policyStatus == PolicyStatus.DISABLE) {
          deviceHolder.primaryButton.setClickable(true);
          deviceHolder.statusView.setText(getContext().getString(StringIds.policyDisabled));
          deviceHolder.primaryButton.setClickable(false);
        }
        deviceHolder.primaryButton.setText(
            isConnected ? StringIds.shareDisconnect : StringIds.deviceConnect);
        deviceHolder.secondaryButton.setVisibility(View.GONE);
        // A shared device shows a fixed shared-device name instead of its own name.
        if (((ShareableDevice) deviceItem).isShared()) {
          deviceHolder.nameView.setText(
              getContext().getResources().getString(StringIds.sharedDeviceName));
        }
      } else if (deviceItem instanceof SimpleDevice || deviceItem instanceof OtherDevice) {
        // Simple and other devices use mode 2, so disconnecting them removes the device directly,
        // like switchable devices.
        deviceHolder.primaryButton.setOnClickListener(new DeviceActionListener(deviceItem, 0, 2));
        deviceHolder.statusView.setText(
            getContext()
                .getString(
                    policyStatus == PolicyStatus.ENABLE
                        ? StringIds.policyEnabled
                        : StringIds.policyDisabled));

        deviceHolder.primaryButton.setClickable(policyStatus == PolicyStatus.ENABLE);
        deviceHolder.primaryButton.setText(
            isConnected ? StringIds.deviceDisconnect : StringIds.deviceConnect);
        deviceHolder.secondaryButton.setVisibility(View.GONE);
      }

      // The enabled colour is applied only to buttons that ended up clickable, and only to a
      // secondary button that is visible.
      if (deviceHolder.primaryButton.isClickable()) {
        deviceHolder.primaryButton.setTextColor(
            getContext().getResources().getColor(ColorIds.actionEnabled));
      }
      if (deviceHolder.secondaryButton.getVisibility() == View.VISIBLE
          && deviceHolder.secondaryButton.isClickable()) {
        deviceHolder.secondaryButton.setTextColor(
            getContext().getResources().getColor(ColorIds.actionEnabled));
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      View view =
          LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.itemDevice, viewGroup, false);
      return new DeviceViewHolder(view);
    }

    /**
     * Carries the device together with the action chosen at bind time, so each click acts on the
     * row's device as it was when bound.
     */
    public class DeviceActionListener implements View.OnClickListener {
      public final Device device;
      public final int operationType;
      public final int mode;

      public DeviceActionListener(Device device, int operationType, int mode) {
        this.device = device;
        this.operationType = operationType;
        this.mode = mode;
      }

      /**
       * Removes the device, toasts, and closes this sheet. It runs as the notice dialog's negative
       * action.
       */
      private void removeAndClose() {
        device.remove();
        String msg = getContext().getString(StringIds.shareDisconnect);
        VibrateUtil.showToast(getContext().getApplicationContext(), msg);
        MonitorDialog.this.dismiss();
      }

      /**
       * Reuses the owner's notice dialog. Its negative action disconnects and closes this sheet,
       * and its positive action only closes this sheet, leaving the device connected.
       */
      public final void setupNoticeAction() {

        owner.showDialog("notice");
        owner.noticeDialog.setHint(getContext().getString(StringIds.disconnectNoticeHint));
        owner.noticeDialog.setTitle(getContext().getString(StringIds.disconnectNoticeTitle));
        owner.noticeDialog.negativeListener = () -> removeAndClose();
        owner.noticeDialog.positiveListener = () -> dismiss();
      }

      @Override
      public void onClick(View view) {
        VibrateUtil.startFeedbackVibration();
        if (device == null) return;
        com.aliyun.wuying.sdlog.Log.i(
            "MonitorDialog",
            "onClick deviceItem = " + device.getName() + " , " + "operationTyp = " + operationType);
        if (operationType == 0) {
          // Compares status values rather than enum identity. When connected, mode 0 asks for
          // confirmation and the other modes remove at once. When not connected, the device
          // connects.
          boolean isConnected =
              device.getConnectStatus().getValue() == ConnectStatus.CONNECTED.getValue();
          if (isConnected) {
            if (mode == 0) {
              setupNoticeAction();
            } else {
              device.remove();
              String msg = getContext().getString(StringIds.deviceDisconnected);
              VibrateUtil.showToast(getContext(), msg);
            }
          } else {
            device.connect();
            String msg = getContext().getString(StringIds.deviceConnecting);
            VibrateUtil.showToast(getContext(), msg);
          }
        } else if (operationType == 1) {
          // Operation 1 is created only for SwitchableDevice rows, so this cast holds for
          // listeners built by onBindViewHolder. The toggle flips the current switch state and
          // toasts the new state.
          if (((SwitchableDevice) device).isSwitchOn()) {
            ((SwitchableDevice) device).setSwitchOn(false);

            String msg = getContext().getString(StringIds.deviceSwitchedOff);
            VibrateUtil.showToast(getContext().getApplicationContext(), msg);
          } else {
            ((SwitchableDevice) device).setSwitchOn(true);
            String msg = getContext().getString(StringIds.deviceSwitchedOn);
            VibrateUtil.showToast(getContext().getApplicationContext(), msg);
          }
        }
      }
    }
  }
}
