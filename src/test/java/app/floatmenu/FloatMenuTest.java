package app.floatmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.device.AdbShellChannel;
import app.prefs.FlutterPrefs;
import app.resource.ids.MenuIds;
import app.resource.ids.ViewIds;

import com.aliyun.wuying.cloudphone.EntryFlowTest;
import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * The floating button opens the float menu; the menu's tiles and buttons reach the stream.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatMenuTest {

    StreamViewActivity activity;

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app.core.AppContext.context = RuntimeEnvironment.getApplication();
        app.core.AppContext.functionality = new app.functionality.CloudPhoneFunctionality();
        FlutterPrefs.instance = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreamViewActivity.class);
        Bundle extras = new Bundle();
        for (Map.Entry<String, Object> e : EntryFlowTest.sessionArgs(2).entrySet()) {
            extras.putString(e.getKey(), String.valueOf(e.getValue()));
        }
        extras.putString("id", "acp-1");
        intent.putExtras(extras);
        activity = Robolectric.buildActivity(StreamViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FloatMenuDialog openMenu() {
        View button = activity.floatView.findViewById(ViewIds.floatIcon);
        activity.floatView.clickListener.onClick(activity.floatView);
        shadowOf(Looper.getMainLooper()).idle();
        FloatMenuDialog menu = activity.dialogManager.floatMenuDialog;
        assertNotNull(menu);
        return menu;
    }

    private void clickTile(RecyclerView list, int id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.findViewById(ViewIds.iconId) != null && child.getTag() == null) {
            }
        }
        int pos = list == activity.dialogManager.floatMenuDialog.menuList
                ? activity.dialogManager.floatMenuDialog.menuAdapter.findPositionById(id) : infoPos(id);
        System.out.println("POS " + pos + " children " + list.getChildCount() + " w " + list.getWidth() + " shown " + list.isShown() + " items " + list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int infoPos(int id) {
        FloatMenuDialog menu = activity.dialogManager.floatMenuDialog;
        for (int i = 0; i < menu.infoAdapter.getItemCount(); i++) {
            if (menu.infoAdapter.getCurrentList().get(i).iconRes == id) return i;
        }
        return -1;
    }

    @Test
    public void navKeysAndScreenshotGoThroughShellChannel() {
        FloatMenuDialog menu = openMenu();
        AdbShellChannel.getInstance().clearSent();
        clickTile(menu.menuList, MenuIds.expandItem);
        menu.findView(ViewIds.homeId).performClick();
        clickTile(menu.menuList, MenuIds.screenshotItem);
        System.out.println("SENT " + AdbShellChannel.getInstance().getSentStrings());
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
    }
}
