/*
 * Holds R.layout ids under the names the rest of the code uses. Some names differ from their
 * resource, such as dialogMetrics for dialog_metrics, so a layout rename means searching under
 * both names.
 */
package app.resource.ids;

import com.aliyun.wuying.cloudphone.R;

/**
 * Resource ids by the names the code uses.
 */
public final class LayoutIds {

    /**
     * A layout id names a file to inflate, not a view, so it will not match anything passed to
     * findViewById, which expects an R.id value.
     */
    public static final int dialogMetrics = R.layout.dialog_metrics;

    public static final int itemDevice = R.layout.item_device;

    public static final int itemMetric = R.layout.item_metric;

    public static final int layout_monitor = R.layout.layout_monitor;

    public static final int layout_picture_setting = R.layout.layout_picture_setting;

    public static final int layout_sensor_setting = R.layout.layout_sensor_setting;

    public static final int layout_collaboration = R.layout.layout_collaboration;

    /**
     * Mixed naming styles carry no meaning: dialog_keyboard and dialogHotKey are read the same
     * way, each as one R.layout entry.
     */
    public static final int dialog_keyboard = R.layout.dialog_keyboard;

    public static final int dialogHotKey = R.layout.dialog_hot_key;

    public static final int dialogNotice = R.layout.dialog_notice;

    public static final int dialogReconnect = R.layout.dialog_reconnect;

    public static final int dialog_float_guide = R.layout.dialog_float_guide;

    public static final int copyPanel = R.layout.copy_panel;

    public static final int edgeContainer = R.layout.edge_container;

    public static final int floatButton = R.layout.float_button;

    public static final int floatMenuLayout = R.layout.float_menu_layout;

    public static final int floatWindow = R.layout.float_window;

    public static final int infoItemLayout = R.layout.info_item_layout;

    public static final int menuItemLayout = R.layout.menu_item_layout;

    public static final int popupPanel = R.layout.popup_panel;

    public static final int w = R.layout.popup_item;

    public static final int x = R.layout.popup_list;

    /**
     * toast_layout keeps its resource name unchanged, as do the other snake_case fields here, so a
     * search finds both sides.
     */
    public static final int toast_layout = R.layout.toast_layout;

    public static final int item_file = R.layout.item_file;

    public static final int layout_file_menu = R.layout.layout_file_menu;
}
