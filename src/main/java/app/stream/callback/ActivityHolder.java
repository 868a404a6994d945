/*
 * Holds a public stream activity reference for a float-window guide listener.
 */
package app.stream.callback;

import app.stream.dialog.FloatWindowGuideDialog;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;

public class ActivityHolder implements FloatWindowGuideDialog.GuideListener {
    public StreamViewActivity activity;
}
