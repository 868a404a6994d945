/*
 * Bottom sheet where the user sets the stream's frame rate, from 10 to 60, and one of five quality
 * levels, then pushes both to the current StreamViewActivity. onStart loads per-instance values
 * from FlutterPrefs into the fps text field, the fps seek bar and the quality seek bar. Edits come
 * back through the seek bar release handlers and through the fps field losing focus. Each of these
 * updates fps or quality and calls applyParams, which saves the pair, reports a quality change and
 * applies the settings. onCreate also limits how far the quality bar can be dragged, based on the
 * activity's retry policy.
 */
package app.stream.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;

import app.prefs.FlutterPrefs;
import app.resource.ids.ViewIds;
import app.stream.callback.RetryConfig;

import com.aliyun.wuying.aspsdk.aspengine.ASPFlowType;
import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.cloudphonecore.layout.LimitedRangeSeekBar;
import com.aliyun.wuying.cloudphonecore.utils.WyTraceMgr;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class PictureSettingDialog extends BottomSheetDialog {
    public EditText fpsInput;

    public LimitedRangeSeekBar qualitySeekBar;

    public SeekBar fpsSeekBar;

    public View focusIndicator;

    /**
     * Last committed frame rate. onStart loads it, using 30 when nothing is saved, and onFpsKey
     * uses it to refill an emptied field on Enter.
     */
    public int fps;

    /**
     * Quality level from 0 to 4. Lower numbers sit further right on the seek bar: level 0 is at
     * progress 100 and level 4 is at 0.
     */
    public int quality;

    public PictureSettingDialog(Context context) {
        super(context);
    }

    /**
     * Taking focus from the fps field triggers onFpsFocusChanged, which commits the typed value;
     * the soft keyboard is then hidden.
     */
    private void onClearFocusClick(View view) {
        if (fpsInput != null) {
            fpsInput.clearFocus();
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(fpsInput.getWindowToken(), 0);
            fpsInput.setSelection(0);
        }
    }

    private void onCancelClick(View view) {
        this.dismiss();
    }

    /**
     * Enter on an empty field restores the last fps and consumes the key. Otherwise Enter clears
     * focus, which commits the value through onFpsFocusChanged, and returning false lets other key
     * handling proceed.
     */
    private boolean onFpsKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (fpsInput.getText().toString().isEmpty()) {
                    fpsInput.setText(String.valueOf(fps)); return true;
                }
                fpsInput.clearFocus();
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("PictureSettingDialog", "onCreate");
        View root = findViewById(ViewIds.sheetContainer);
        if (root != null) {
            root.setBackgroundResource(android.R.color.transparent);
        }

        View closeButton = findViewById(ViewIds.settingClose);
        if (closeButton != null) {
            closeButton.setOnClickListener(this::onCancelClick);
        }

        fpsInput = findViewById(ViewIds.fpsInput);
        fpsSeekBar = findViewById(ViewIds.fpsSeekBar);
        qualitySeekBar = findViewById(ViewIds.qualitySeekBar);
        focusIndicator = findViewById(ViewIds.fpsFocusIndicator);
        if (focusIndicator != null) {
            focusIndicator.setOnClickListener(this::onClearFocusClick);
        }

        // Only digits can be typed, and FpsInputFilter drops edits that would go above 60 or start
        // with 0.
        fpsInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        fpsInput.setFilters(new InputFilter[]{new FpsInputFilter()});
        fpsInput.setOnFocusChangeListener(this::onFpsFocusChanged);
        fpsInput.setOnKeyListener(this::onFpsKey);

        fpsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Maps progress 0 to 100 linearly onto 10 to 60 fps, truncating: progress 50
                    // gives 25 + 10 = 35. Only user drags write the text, so the setProgress calls
                    // in onStart and onFpsFocusChanged do not loop back into the field.
                    int fps = (int) ((progress / 100.0) * 50) + 10;
                    fpsInput.setText(String.valueOf(fps));
                    fpsInput.setSelection(fpsInput.getText().length());
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // The field already holds the value from the drag, so it is read back here; an
                    // empty field parses as 0.
                    String value = fpsInput.getText().toString();
                    int result = Integer.parseInt(TextUtils.isEmpty(value) ? "0" : value);
                    StreamViewActivity activity = StreamViewActivity.currentInstance;
                    // With no current activity, fps is left unchanged and nothing is applied.
                    if (activity != null) {
                        fps = result;
                        String id = activity.instanceId;
                        FlutterPrefs.getInstance().putInt("picture_fps_" + id, fps);
                        applyParams();
                    }
                } catch (Exception e) {
                    Log.e("PictureSettingDialog", "getFpsValue: ", e);
                }
            }
        });

        qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The progress is clamped to the bar's maxProgress first, so a release past the
                // policy limit snaps to the highest allowed level.
                int progress = qualitySeekBar.getProgress();
                if (progress > qualitySeekBar.getMaxProgress()) {
                    progress = qualitySeekBar.getMaxProgress();
                }
                // Snaps to the nearest of five stops: below 10 is level 4, 10 to 34 is level 3, 35
                // to 64 is level 2, 65 to 89 is level 1, and 90 and up is level 0. A release at 40
                // gives level 2 and moves the thumb to 50.
                if (progress < 10) {
                    quality = 4;
                    qualitySeekBar.setProgress(qualityToProgress(quality));
                } else if (progress >= 10 && progress < 35) {
                    quality = 3;
                    qualitySeekBar.setProgress(qualityToProgress(quality));
                } else if (progress >= 35 && progress < 65) {
                    quality = 2;
                    qualitySeekBar.setProgress(qualityToProgress(quality));
                } else if (progress >= 65 && progress < 90) {
                    quality = 1;
                    qualitySeekBar.setProgress(qualityToProgress(quality));
                } else {
                    quality = 0;
                    qualitySeekBar.setProgress(qualityToProgress(quality));
                }
                applyParams();
            }

        });

        StreamViewActivity activity = StreamViewActivity.currentInstance;
        if (activity != null) {
            DialogManager dialogManager = activity.dialogManager;
            if (dialogManager != null) {
                // 从 activityRef 的 policy 获取 maxRetries 作为最大允许的质量等级
                int maxAllowedQuality = 2; // 默认值
                // maxRetries from the activity's retry policy sets the highest level the bar
                // allows; without an activity reference or a policy the limit stays 2.
                if (dialogManager.activityRef != null &&
                        dialogManager.activityRef.get() != null) {
                    RetryConfig policy = dialogManager.activityRef.get().policy;
                    if (policy != null) {
                        maxAllowedQuality = policy.maxRetries;
                    }
                }

                // 获取UI元素引用
                View clarityItem1 = findViewById(ViewIds.clarityItem1);
                View clarityItem2 = findViewById(ViewIds.clarityItem2);
                View clarityItem3 = findViewById(ViewIds.clarityItem3);

                // 根据允许的质量等级更新UI状态
                if (maxAllowedQuality > 0 && clarityItem2 != null) {
                    // A clarity item is dimmed to half opacity once the limit passes its
                    // threshold: above 0 dims item 2, above 1 dims item 1, and above 2 dims item
                    // 3. The default of 2 dims items 2 and 1.
                    clarityItem2.setAlpha(0.5f);
                }
                if (maxAllowedQuality > 1 && clarityItem1 != null) {
                    clarityItem1.setAlpha(0.5f);
                }
                if (maxAllowedQuality > 2 && clarityItem3 != null) {
                    clarityItem3.setAlpha(0.5f);
                }

                // 设置拖动范围限制
                int maxAllowedProgress = qualityToProgress(maxAllowedQuality);
                qualitySeekBar.minProgress = 0;
                // The drag limit is the progress of the limiting level, but never more than the
                // bar's max. A limit of 2 gives 50, so the thumb cannot move past level 2 toward
                // level 0.
                qualitySeekBar.maxProgress = Math.min(qualitySeekBar.getMax(), maxAllowedProgress);
                qualitySeekBar.clampProgress();
            }
        }

    }

    public final void applyParams() {
        // Without a current activity nothing is saved or applied.
        if (StreamViewActivity.currentInstance == null) return;

        Log.i(
                "PictureSettingDialog",
                "setParams: " + fps + " --- " + quality
        );
        String id = StreamViewActivity.currentInstance.instanceId;

        FlutterPrefs prefs = FlutterPrefs.getInstance();
        // Keys carry the activity's instanceId so each instance keeps its own settings;
        // picture_mode is set to 0 on every apply.
        prefs.putInt("picture_fps_" + id, fps);
        prefs.putInt("picture_quality_" + id, quality);
        prefs.putInt("picture_mode_" + id, 0);

        // The trace event fires only when the level differs from WyTraceMgr.currentQuality, so
        // applying again after an fps-only change does not report again.
        if (WyTraceMgr.currentQuality != quality) {
            WyTraceMgr.currentQuality = quality;
            WyTraceMgr.report("ImageQualitySwitch", "success", WyTraceMgr.getCommonParams(), "FromPostLaunch", String.valueOf(WyTraceMgr.currentQuality));
        }

        // The settings are applied to the video flow.
        StreamViewActivity.currentInstance.setCustomPicture(
                fps, quality, ASPFlowType.FLOW_TYPE_VIDEO);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Opens fully expanded instead of at the sheet's peek height.
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        StreamViewActivity activity = StreamViewActivity.currentInstance;
        if (activity != null) {
            String id = activity.instanceId;
            fps = FlutterPrefs.getInstance().getInt("picture_fps_" + id, 30);
            // When no quality is saved, level 4 is used, which is the leftmost stop.
            quality = FlutterPrefs.getInstance().getInt("picture_quality_" + id, 4);

            fpsInput.setText(String.valueOf(fps));
            // Inverse of the drag mapping: 30 fps gives (20 / 50) * 100 = 40.
            fpsSeekBar.setProgress((int) ((double) (fps - 10) / 50 * 100));

            // Same table as qualityToProgress: any level outside 0 to 3, including 4, lands at 0.
            switch (quality)
            {
                case 0:
                    qualitySeekBar.setProgress(100);
                    break;
                case 1:
                    qualitySeekBar.setProgress(75);
                    break;
                case 2:
                    qualitySeekBar.setProgress(50);
                    break;
                case 3:
                    qualitySeekBar.setProgress(25);
                    break;
                default:
                    qualitySeekBar.setProgress(0);
                    break;
            }
            // The cursor is moved to the end so typing appends to the value.
            fpsInput.setSelection(fpsInput.getText().toString().length());
        }
    }


    public final void onFpsFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            focusIndicator.setVisibility(View.GONE);
            try {
                String value = fpsInput.getText().toString();
                int result = Integer.parseInt(TextUtils.isEmpty(value) ? "0" : value);
                // Values of 10 or less, including an empty field, are raised to 10 and written
                // back, so "5" becomes 10. Values above 10 are kept as typed, and the input filter
                // already holds them at or below 60.
                if (result > 10) { fps = result; }
                else {
                    fps = 10;
                    fpsInput.setText(String.valueOf(10));
                }
                // The seek bar is synced with the committed value before the settings are applied.
                fpsSeekBar.setProgress((int) ((double) (fps - 10) / 50 * 100));
                applyParams();
            } catch (Exception e) {
                Log.e("PictureSettingDialog", "getFpsValue: ", e);
            }
        } else {
            focusIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 将质量级别转换为SeekBar进度值
     */
    public final int qualityToProgress(int qualityLevel) {
        // Level 4 and any other value not listed map to 0.
        switch (qualityLevel) {
            case 0: return 100;
            case 1: return 75;
            case 2: return 50;
            case 3: return 25;
            default: return 0;
        }
    }

    public static class FpsInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // On an empty field a lone "0" is dropped so the value cannot start with zero; any
            // other first input is accepted as typed, because returning null keeps the source.
            if (TextUtils.isEmpty(dest.toString())) {
                return "0".equals(source.toString()) ? "" : null;
            }
            try {
                // The edit is dropped when the text it would give is above 60, e.g. "6" + "5" =
                // 65. An edit is also dropped when the text fails to parse.
                String newText = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
                int value = Integer.parseInt(newText);
                Log.i("PictureSettingDialog", "value:" + value);
                if (value > 60) {
                    return "";
                }
                return source.toString();
            } catch (Exception e) {
                return "";
            }
        }
    }
}
