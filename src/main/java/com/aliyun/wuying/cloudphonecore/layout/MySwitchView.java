package com.aliyun.wuying.cloudphonecore.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.aliyun.wuying.cloudphonecore.view.SwitchButtonView;

/**
 * SwitchButtonView under the names the settings sheets use. setState does not notify the
 * listener; a click does, with a null button.
 */
public class MySwitchView extends SwitchButtonView {

    public MySwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(boolean state) {
        setSwitchStatus(state);
    }

    public boolean getState() {
        return getSwitchStatus();
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        setOnSwitchListener(checked -> listener.onCheckedChanged(null, checked));
    }
}
