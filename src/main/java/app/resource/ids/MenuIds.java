/*
 * Despite the class name, every field holds an R.drawable id, not a menu resource: item icons,
 * item backgrounds and file-type icons, each copied from R when the class first initializes.
 */
package app.resource.ids;

import com.aliyun.wuying.cloudphone.R;

/**
 * Resource ids by the names the code uses.
 */
public final class MenuIds {

    /**
     * Names ending in Item point to drawables whose resource names end in _item; renaming either
     * side means editing the matching line here.
     */
    public static final int collaborationItem = R.drawable.collaboration_item;

    public static final int expandItem = R.drawable.expand_item;

    public static final int exportContactsItem = R.drawable.export_contacts_item;

    public static final int fileMenuItem = R.drawable.file_menu_item;

    public static final int hapticItem = R.drawable.haptic_item;

    /**
     * itemBackground and itemBackgroundChecked are an unchecked and checked pair of separate
     * drawables, so switching between them is left to the code that shows the item.
     */
    public static final int itemBackground = R.drawable.item_background;

    public static final int itemBackgroundChecked = R.drawable.item_background_checked;

    public static final int metricsItem = R.drawable.metrics_item;

    public static final int monitorSettingItem = R.drawable.monitor_setting_item;

    public static final int n = R.drawable.popup_file_icon;

    public static final int orientationItem = R.drawable.orientation_item;

    public static final int pictureSettingItem = R.drawable.picture_setting_item;

    public static final int rotationPopupItem = R.drawable.rotation_popup_item;

    public static final int screenshotItem = R.drawable.screenshot_item;

    public static final int keyboardItem = R.drawable.keyboard_item;

    public static final int sensorSettingItem = R.drawable.sensor_setting_item;

    public static final int z = R.drawable.popup_rotate_icon;

    /**
     * The file-type icons from icImage to icFolder are twelve plain ids. Nothing in this class
     * maps a file to one of them, so a new file type needs both a new drawable and a new field.
     */
    public static final int icImage = R.drawable.ic_image;

    public static final int icVideo = R.drawable.ic_video;

    public static final int icAudio = R.drawable.ic_audio;

    public static final int icPdf = R.drawable.ic_pdf;

    public static final int icWord = R.drawable.ic_word;

    public static final int icExcel = R.drawable.ic_excel;

    public static final int icPpt = R.drawable.ic_ppt;

    public static final int icText = R.drawable.ic_text;

    public static final int icArchive = R.drawable.ic_archive;

    public static final int icApk = R.drawable.ic_apk;

    public static final int icOtherFile = R.drawable.ic_other_file;

    public static final int icFolder = R.drawable.ic_folder;
}
