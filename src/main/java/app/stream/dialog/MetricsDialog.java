/*
 * Shows a grid of stream statistics for the current cloud instance. setupViews reads the latest
 * StatisticsInfo from the presenter's activity and formats it into the string fields. It then
 * chooses the frame rate, quality and picture-mode labels from per-instance prefs and builds the
 * MetricItem list that MetricAdapter binds into a 4-column grid spaced by GridSpacingDecoration.
 * The two latency items are highlighted and coloured by their value. Long-pressing the title opens
 * "monitor_setting", and the close button dismisses the dialog. resumed follows onResume and
 * onPause and feeds isDialogShowing.
 */
package app.stream.dialog;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppContext;
import app.device.ScreenSizeUtil;
import app.device.StreamResolution;
import app.device.VibrateUtil;
import app.prefs.FlutterPrefs;

import com.aliyun.wuying.aspsdk.aspengine.IStatisticsListener;
import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

import app.resource.ids.LayoutIds;
import app.resource.ids.StringIds;
import app.resource.ids.ViewIds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** Stream metrics dialog. */
public class MetricsDialog extends BaseDialog implements View.OnClickListener {

  /**
   * Owned by the dialog and handed to the adapter by reference, so the adapter shows exactly what
   * is added here. It is cleared in onDestroy.
   */
  public final List<MetricItem> items = new ArrayList<>();
  public RecyclerView recyclerView;
  public MetricAdapter adapter;
  public boolean resumed;

  /**
   * These start empty and stay empty when no statistics are available. An empty ping then fails to
   * parse in the adapter and shows as "0ms".
   */
  public String ping = "";
  public String gatewayRtt = "";
  public String renderFps = "";
  public String streamType = "";
  public String upstream = "";
  public String downstream = "";
  public String totalDownstream = "";

  @Override
  public boolean isDialogShowing() {
    // Counts the dialog as showing only between onResume and onPause, so a dialog that is visible
    // but paused reports false.
    return dialog != null && dialog.isShowing() && isVisible() && resumed;
  }

  /**
   * Returns null without showing when the presenter has no fragment manager.
   */
  public MetricsDialog show(DialogManager presenter) {
    if (presenter.getFragmentManager() == null) {
      return null;
    }
    super.showNow(presenter.getFragmentManager(), "MetricsDialog");
    Log.i("MetricsDialog", "show " + this);
    return this;
  }

  /**
   * Returning true consumes the long press so no click follows. The presenter is used without a
   * null check.
   */
  private boolean onMonitorLongClick(View v) {
    getPresenter().showDialog("monitor_setting");
    return true;
  }

  // Helper class for spacing
  public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    public final int spanCount;
    public final int spacing;

    public GridSpacingDecoration(int spanCount, int spacing) {
      this.spanCount = spanCount;
      this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      int position = parent.getChildAdapterPosition(view);
      int column = position % spanCount;

      if (position >= 0) {
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;

        // every row after the first gets top spacing
        if (position > spanCount - 1) {
          // With 4 columns, positions 4 and up get this top offset.
          outRect.top = spacing;
        }
      }
    }
  }

  @Override
  public void dismissNow() {
    // Unlike a movable panel, this dialog saves nothing on dismiss.
    Log.i("MetricsDialog", "dismissNow " + this);
    dismissInternal(false);
  }

  @Override
  public void onClick(View v) {
    VibrateUtil.startFeedbackVibration();
    // The close button is the only view registered with this listener, so any click here closes
    // the dialog.
    dismissNow();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Log.i("MetricsDialog", "onConfigurationChanged " + this);
    // Keeps the 310dp width that setupViews applies, after the screen configuration changes.
    setMoveViewSize(ScreenSizeUtil.dpToPxScaled(310.0F), 0);
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    Log.i("MetricsDialog", "onCreateView @ " + this);
    return layoutInflater.inflate(LayoutIds.dialogMetrics, viewGroup, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Detaches the adapter and empties the shared list. If setupViews never ran, recyclerView is
    // null and nothing is cleared.
    if (recyclerView != null) {
      recyclerView.setAdapter(null);
      adapter = null;
      items.clear();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    resumed = false;
  }

  @Override
  public void onResume() {
    super.onResume();
    resumed = true;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void setupViews() {
    setMoveViewSize(ScreenSizeUtil.dpToPxScaled(310.0F), 0);
    setOnClickListenerById(ViewIds.closeButton, this);

    recyclerView = findViewInRoot(ViewIds.metricsList);
    // The span count of 4 must match the 4 passed to GridSpacingDecoration, or the column offsets
    // will not line up with the real columns.
    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
    recyclerView.addItemDecoration(new GridSpacingDecoration(4, ScreenSizeUtil.dpToPxScaled(8.0F)));

    // Defaults. Without a presenter the dialog shows the default quality, the mode-0 label and,
    // from the else branch, 60 FPS.
    String qualityLabel = getString(StringIds.qualityDefault);
    int modeLabelId = StringIds.pictureModeLabel0;
    int fps = 30;

    DialogManager presenter = getPresenter();
    if (presenter != null) {
      String instanceId = StreamViewActivity.currentInstance.instanceId;

      // The activity is held weakly. If it is gone or has no statistics yet, the string fields
      // keep their previous values.
      IStatisticsListener.StatisticsInfo statsInfo = null;
      WeakReference<StreamViewActivity> activityRef = presenter.activityRef;
      if (activityRef != null && activityRef.get() != null) {
        statsInfo = activityRef.get().statisticsInfo;
      }

      if (statsInfo != null) {
        try {
          // The cast drops any fractional part of the latency. If reading either value throws,
          // both fall back to "0".
          ping = String.valueOf((int) statsInfo.mNetworkLatencyMS);
          gatewayRtt = String.valueOf((int) statsInfo.mPingGatewayRttMS);
        } catch (Exception e) {
          ping = "0";
          gatewayRtt = "0";
        }
        renderFps = statsInfo.mRenderFps + "FPS";
        streamType = statsInfo.mStreamType;
        // Converts MB/s to Mbps by multiplying by 8 and keeps two decimals, so 1.5 MB/s becomes
        // "12.00Mbps". String.format uses the default locale, so the decimal separator can differ.
        upstream = String.format("%.2f", statsInfo.mUpstreamBandwithMBPerSecond * 8.0) + "Mbps";
        downstream = String.format("%.2f", statsInfo.mDownstreamBandwithMBPerSecond * 8.0) + "Mbps";
        totalDownstream = statsInfo.mTotalDownstreamBandwidth + "MB";
      }

      // The mode is stored per instance. Mode 3 uses the stored quality (default 2) at 60 FPS.
      // Mode 0 uses the stored fps (default 30) and quality (default 4). Mode 1 uses fixed level 1
      // and keeps 30 FPS. Mode 2 uses level 2 at 60 FPS. Any other value gives 60 FPS with the
      // default quality and the mode-0 label.
      int pictureMode = FlutterPrefs.getInstance().getInt("picture_mode_" + instanceId, 0);
      if (pictureMode == 3) {
        qualityLabel = qualityText(FlutterPrefs.getInstance().getInt("picture_quality_" + instanceId, 2));
        modeLabelId = StringIds.pictureModeLabel3;
        fps = 60;
      } else if (pictureMode == 0) {
        fps = FlutterPrefs.getInstance().getInt("picture_fps_" + instanceId, 30);
        qualityLabel = qualityText(FlutterPrefs.getInstance().getInt("picture_quality_" + instanceId, 4));
        modeLabelId = StringIds.pictureModeLabel0;
      } else if (pictureMode == 1) {
        qualityLabel = getString(StringIds.qualityLevel1);
        modeLabelId = StringIds.pictureModeLabel1;
      } else if (pictureMode == 2) {
        fps = 60;
        qualityLabel = getString(StringIds.qualityLevel2);
        modeLabelId = StringIds.pictureModeLabel2;
      } else {
        fps = 60;
      }
    } else {
      fps = 60;
    }

    StreamResolution streamResolution = StreamResolution.getInstance();

    MetricItem pingItem = new MetricItem(ping, StringIds.metricNetworkLatency);
    // Highlighted items must hold whole-number strings, because the adapter parses them as
    // milliseconds and colours them.
    MetricItem.setHighlight(pingItem, true);
    items.add(pingItem);

    MetricItem gatewayRttItem = new MetricItem(gatewayRtt, StringIds.metricGatewayRtt);
    MetricItem.setHighlight(gatewayRttItem, true);
    items.add(gatewayRttItem);

    items.add(new MetricItem(renderFps, StringIds.metricRenderFps));
    items.add(new MetricItem(fps + "FPS", StringIds.metricFrameRate));
    // Always longer side first, for example 1920x1080, whatever the orientation.
    items.add(new MetricItem(streamResolution.getMaxSide() + "x" + streamResolution.getMinSide(), StringIds.metricResolution));
    items.add(new MetricItem(qualityLabel, StringIds.metricQuality));
    items.add(new MetricItem(getString(modeLabelId), StringIds.metricPictureMode));
    items.add(new MetricItem(streamType, StringIds.metricStreamType));
    items.add(new MetricItem(upstream, StringIds.metricUpstream));
    items.add(new MetricItem(downstream, StringIds.metricDownstream));
    items.add(new MetricItem(totalDownstream, StringIds.metricTotalDownstream));

    if (AppContext.functionality.isEnabled() && AppContext.functionality.isExtraEnabled()) {
      // This item is added only when both functionality flags are on.
      items.add(new MetricItem("20%", StringIds.metricPercentage));
    }

    adapter = new MetricAdapter(items);
    recyclerView.setAdapter(adapter);

    findViewInRoot(ViewIds.metricsTitle).setOnLongClickListener(this::onMonitorLongClick);
  }

  /**
   * Maps stored levels 0, 1, 2 and 4 to their own strings. Level 3 and any other value, such as -1
   * or 7, fall to qualityDefault.
   */
  public final String qualityText(int quality) {
    int stringId;
    switch (quality) {
      case 0:
        stringId = StringIds.qualityLevel0;
        break;
      case 1:
        stringId = StringIds.qualityLevel1;
        break;
      case 2:
        stringId = StringIds.qualityLevel2;
        break;
      case 3:
      default:
        stringId = StringIds.qualityDefault;
        break;
      case 4:
        stringId = StringIds.qualityLevel4;
        break;
    }
    return getString(stringId);
  }

  /**
   * Equality looks only at labelResId, so two items with the same label but different text compare
   * equal.
   */
  public static class MetricItem {
    public String text;
    public final int labelResId;
    public boolean highlighted = false;

    public MetricItem(String text, int labelResId) {
      this.text = text;
      this.labelResId = labelResId;
    }

    /**
     * Returns the flag it was given, which lets a call sit inside an expression.
     */
    public static boolean setHighlight(MetricItem item, boolean highlighted) {
      item.highlighted = highlighted;
      return highlighted;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof MetricItem) {
        return ((MetricItem) obj).labelResId == this.labelResId;
      }
      return super.equals(obj);
    }
  }

  public static class MetricViewHolder extends RecyclerView.ViewHolder {
    public final TextView valueView;
    public final TextView nameView;

    public MetricViewHolder(View view) {
      super(view);
      valueView = view.findViewById(ViewIds.metricValue);
      nameView = view.findViewById(ViewIds.metricName);
    }
  }

  /**
   * An inner class so that it can resolve label strings through the dialog's getString.
   */
  public class MetricAdapter extends RecyclerView.Adapter {
    public final List<MetricItem> items;

    public MetricAdapter(List<MetricItem> items) {
      this.items = items;
    }

    @Override
    public int getItemCount() {
      return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      MetricViewHolder metricHolder = (MetricViewHolder) holder;

      // Skips binding when the position is beyond the list, for example after onDestroy has
      // cleared it.
      if (position >= items.size())
        return;
      MetricItem item = items.get(position);
      if (item != null) {
        if (item.highlighted) {
          int value = 0;
          try {
            // Anything that is not a whole number, such as "" or "12.5", leaves value at 0.
            value = Integer.parseInt(item.text);
          } catch (Exception e) {
          }

          if (metricHolder.valueView != null) {
            // Three bands: below 50 takes the first colour, 50–99 the second, and 100 and up the
            // third. For example, 75 ms falls in the second band.
            if (value < 50) {
              metricHolder.valueView.setTextColor(0xffffdb00);
            } else if (value < 100) {
              metricHolder.valueView.setTextColor(0xff69ff00);
            } else {
              metricHolder.valueView.setTextColor(0xffff0000);
            }
          }
          metricHolder.valueView.setText(value + "ms");
        } else {
          metricHolder.valueView.setText(item.text);
        }
        // The label comes from the item's resource id, so the visible name never depends on the
        // value text.
        metricHolder.nameView.setText(getString(item.labelResId));
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      View view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.itemMetric, viewGroup, false);
      return new MetricViewHolder(view);
    }
  }
}
