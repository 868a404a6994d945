/*
 * Tests the picture settings dialog and its LimitedRangeSeekBar. The fps field is edited with
 * focus and committed with Enter, the quality bar is released at full travel to find its cap, and
 * the dialog is reopened to see the values it restores. Without a session policy the quality bar
 * stops at progress 50. With a RetryConfig of zero retries set as policy, quality goes to 0.
 */
package app.stream.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.resource.ids.ViewIds;
import app.stream.callback.RetryConfig;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.cloudphonecore.layout.LimitedRangeSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Picture settings: fps and quality saved per instance and sent to the stream. */
@RunWith(RobolectricTestRunner.class)
public class PictureSettingDialogTest {

    /**
     * Shows the dialog by name and idles 100 ms so it is created before its fields are used.
     */
    static PictureSettingDialog open(StreamViewActivity stream) {
        stream.dialogManager.showDialog("picture_setting");
        MetricsDialogTest.idle();
        return stream.dialogManager.pictureSettingDialog;
    }

    @Test
    public void fpsAndQualityAreSavedAndSent() {
        StreamViewActivity stream = MetricsDialogTest.openStream();
        PictureSettingDialog dialog = open(stream);
        // Focus on the fps field shows the indicator; Enter below hides it again.
        dialog.fpsInput.requestFocus();
        assertEquals(View.VISIBLE, dialog.findViewById(ViewIds.fpsFocusIndicator).getVisibility());
        dialog.fpsInput.setText("6");
        // Appending 5 to 6 is refused and the field keeps 6, so the field rejects 65.
        dialog.fpsInput.getText().append("5");
        assertEquals("6", dialog.fpsInput.getText().toString());
        dialog.fpsInput.getText().append("0");
        dialog.fpsInput.setText("4");
        dialog.fpsInput.getText().append("5");
        // Enter commits the typed value: 45 fps reaches the stream view and the focus indicator
        // goes away.
        dialog.fpsInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.GONE, dialog.findViewById(ViewIds.fpsFocusIndicator).getVisibility());
        assertEquals(45, stream.streamView.getFps());

        // No session policy: the bar stops at quality 2 (progress 50).
        dialog.qualitySeekBar.setProgress(100);
        shadowOf(dialog.qualitySeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(dialog.qualitySeekBar);
        assertEquals(50, dialog.qualitySeekBar.getProgress());
        assertEquals(2, stream.streamView.getQuality());
        // Changing quality leaves the fps committed earlier untouched.
        assertEquals(45, stream.streamView.getFps());

        dialog.dismiss();
        MetricsDialogTest.idle();
        // Reopened after dismiss, the dialog restores the saved values: text 45, fps bar at 70,
        // quality bar at 50.
        dialog = open(stream);
        assertEquals("45", dialog.fpsInput.getText().toString());
        assertEquals(70, dialog.fpsSeekBar.getProgress());
        assertEquals(50, dialog.qualitySeekBar.getProgress());
    }

    @Test
    public void dragPastCapKeepsQualityBarInRange() {
        StreamViewActivity stream = MetricsDialogTest.openStream();
        LimitedRangeSeekBar bar = open(stream).qualitySeekBar;
        long now = SystemClock.uptimeMillis();
        // A drag from the middle to the right edge goes past the cap and still ends at progress
        // 50.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth(), 5, 0));
        assertEquals(50, bar.getProgress());
    }

    @Test
    public void progressAttributeSurvivesConstruction() {
        // An android:progress of 30 given in the attribute set stays after construction.
        LimitedRangeSeekBar bar = new LimitedRangeSeekBar(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.progress, "30").build());
        assertEquals(30, bar.getProgress());
    }

    @Test
    public void sessionPolicyCapsQuality() {
        StreamViewActivity stream = MetricsDialogTest.openStream();
        // Set before the dialog opens, so the cap is read from the policy when the dialog is
        // built; maxRetries 0 brings the cap down to quality 0.
        stream.policy = new RetryConfig();
        stream.policy.maxRetries = 0;
        PictureSettingDialog dialog = open(stream);
        // The first clarity item stays fully opaque under this policy.
        assertEquals(1f, dialog.findViewById(ViewIds.clarityItem1).getAlpha(), 0f);
        dialog.qualitySeekBar.setProgress(100);
        shadowOf(dialog.qualitySeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(dialog.qualitySeekBar);
        assertEquals(0, stream.streamView.getQuality());
    }
}
