/*
 * Maps view ids from R.id to the names the code uses, one static field per id, each read from R
 * once when the class first initializes. The fields fall into groups by prefix: keys and their
 * labels, key titles and combinations, settings and metrics controls, notices, float and edge
 * views, and a file panel. Most names match their resource, and two fields share one resource.
 * Resource ids are generated per build, so these numbers should not be stored as lasting keys.
 */
package app.resource.ids;

import com.aliyun.wuying.cloudphone.R;

/**
 * Resource ids by the names the code uses.
 */
public final class ViewIds {

    public static final int movableLayout = R.id.movableLayout;

    /**
     * content and sheetContainer both read R.id.design_bottom_sheet, so they hold the same number:
     * findViewById with either returns the same view, and code that tells views apart by id can't
     * separate them.
     */
    public static final int content = R.id.design_bottom_sheet;

    /**
     * The key_ fields give one id per key: key_esc, twelve function keys, ten digits, all 26
     * letters, punctuation, modifiers, space, four arrows, then key_close. An id only tells which
     * view was touched; any key code it stands for must come from the code that handles the view.
     */
    public static final int key_esc = R.id.key_esc;

    /**
     * Function keys run key_f1 to key_f12 without gaps, but the R values are not guaranteed to be
     * consecutive, so a loop over them has to list the twelve fields by hand.
     */
    public static final int key_f1 = R.id.key_f1;

    public static final int key_f2 = R.id.key_f2;

    public static final int key_f3 = R.id.key_f3;

    public static final int key_f4 = R.id.key_f4;

    public static final int key_f5 = R.id.key_f5;

    public static final int key_f6 = R.id.key_f6;

    public static final int key_f7 = R.id.key_f7;

    public static final int key_f8 = R.id.key_f8;

    public static final int key_f9 = R.id.key_f9;

    public static final int key_f10 = R.id.key_f10;

    public static final int key_f11 = R.id.key_f11;

    public static final int key_f12 = R.id.key_f12;

    public static final int key_grave = R.id.key_grave;

    /**
     * Digit fields key_0 to key_9 are declared in numeric order, while the label_0 pair further
     * down is declared after label_9; order has no effect, since each field is read on its own.
     */
    public static final int key_0 = R.id.key_0;

    public static final int key_1 = R.id.key_1;

    public static final int key_2 = R.id.key_2;

    public static final int key_3 = R.id.key_3;

    public static final int key_4 = R.id.key_4;

    public static final int key_5 = R.id.key_5;

    public static final int key_6 = R.id.key_6;

    public static final int key_7 = R.id.key_7;

    public static final int key_8 = R.id.key_8;

    public static final int key_9 = R.id.key_9;

    /**
     * Of the keys from key_grave to key_del, every one except key_del has a label_..._primary and
     * label_..._secondary pair below.
     */
    public static final int key_minus = R.id.key_minus;

    public static final int key_equals = R.id.key_equals;

    public static final int key_del = R.id.key_del;

    /**
     * key_tab, key_caps, key_enter, both shift keys, key_ctrl, key_meta, key_alt, key_hotkey,
     * key_space and the arrows have no label ids in this class, unlike the digits and punctuation
     * keys.
     */
    public static final int key_tab = R.id.key_tab;

    /**
     * Letter keys key_a to key_z cover all 26 letters and have no label pair, so no id in this
     * class reaches their label text.
     */
    public static final int key_a = R.id.key_a;

    public static final int key_b = R.id.key_b;

    public static final int key_c = R.id.key_c;

    public static final int key_d = R.id.key_d;

    public static final int key_e = R.id.key_e;

    public static final int key_f = R.id.key_f;

    public static final int key_g = R.id.key_g;

    public static final int key_h = R.id.key_h;

    public static final int key_i = R.id.key_i;

    public static final int key_j = R.id.key_j;

    public static final int key_k = R.id.key_k;

    public static final int key_l = R.id.key_l;

    public static final int key_m = R.id.key_m;

    public static final int key_n = R.id.key_n;

    public static final int key_o = R.id.key_o;

    public static final int key_p = R.id.key_p;

    public static final int key_q = R.id.key_q;

    public static final int key_r = R.id.key_r;

    public static final int key_s = R.id.key_s;

    public static final int key_t = R.id.key_t;

    public static final int key_u = R.id.key_u;

    public static final int key_v = R.id.key_v;

    public static final int key_w = R.id.key_w;

    public static final int key_x = R.id.key_x;

    public static final int key_y = R.id.key_y;

    public static final int key_z = R.id.key_z;

    /**
     * The punctuation keys (both brackets, backslash, semicolon, apostrophe, comma, period and
     * slash) each have a primary and secondary label id below under the same suffix, so label_
     * plus the suffix plus _primary or _secondary names the match.
     */
    public static final int key_left_bracket = R.id.key_left_bracket;

    public static final int key_right_bracket = R.id.key_right_bracket;

    public static final int key_backslash = R.id.key_backslash;

    public static final int key_caps = R.id.key_caps;

    public static final int key_semicolon = R.id.key_semicolon;

    public static final int key_apostrophe = R.id.key_apostrophe;

    public static final int key_enter = R.id.key_enter;

    public static final int key_shift = R.id.key_shift;

    public static final int key_comma = R.id.key_comma;

    public static final int key_period = R.id.key_period;

    public static final int key_slash = R.id.key_slash;

    /**
     * There are two shift ids, key_shift and key_shift_right, so a handler that checks only one of
     * them misses taps on the other.
     */
    public static final int key_shift_right = R.id.key_shift_right;

    public static final int key_hotkey = R.id.key_hotkey;

    public static final int key_ctrl = R.id.key_ctrl;

    public static final int key_meta = R.id.key_meta;

    public static final int key_alt = R.id.key_alt;

    public static final int key_space = R.id.key_space;

    public static final int key_up = R.id.key_up;

    public static final int key_down = R.id.key_down;

    public static final int key_left = R.id.key_left;

    public static final int key_right = R.id.key_right;

    public static final int key_close = R.id.key_close;

    /**
     * Label ids come in _primary and _secondary pairs for 21 keys: grave, ten digits, minus,
     * equals, two brackets, and backslash, semicolon, apostrophe, comma, period and slash. That is
     * 1 + 10 + 2 + 2 + 6 = 21 keys, so 42 label fields.
     */
    public static final int label_grave_primary = R.id.label_grave_primary;

    public static final int label_grave_secondary = R.id.label_grave_secondary;

    public static final int label_1_primary = R.id.label_1_primary;

    public static final int label_1_secondary = R.id.label_1_secondary;

    public static final int label_2_primary = R.id.label_2_primary;

    public static final int label_2_secondary = R.id.label_2_secondary;

    public static final int label_3_primary = R.id.label_3_primary;

    public static final int label_3_secondary = R.id.label_3_secondary;

    public static final int label_4_primary = R.id.label_4_primary;

    public static final int label_4_secondary = R.id.label_4_secondary;

    public static final int label_5_primary = R.id.label_5_primary;

    public static final int label_5_secondary = R.id.label_5_secondary;

    public static final int label_6_primary = R.id.label_6_primary;

    /**
     * Declaration order carries no meaning: clarityItem1 to clarityItem3 and other ids sit between
     * label pairs, and since each field reads only its own R entry, moving lines changes nothing.
     */
    public static final int clarityItem1 = R.id.clarityItem1;

    public static final int label_6_secondary = R.id.label_6_secondary;

    public static final int clarityItem2 = R.id.clarityItem2;

    public static final int clarityItem3 = R.id.clarityItem3;

    public static final int clearButton = R.id.clearButton;

    public static final int label_7_primary = R.id.label_7_primary;

    public static final int closeButton = R.id.closeButton;

    public static final int label_7_secondary = R.id.label_7_secondary;

    public static final int contentText = R.id.contentText;

    public static final int copyAddressButton = R.id.copyAddressButton;

    public static final int copyContentButton = R.id.copyContentButton;

    public static final int label_8_primary = R.id.label_8_primary;

    /**
     * deviceList, deviceName, deviceStatus and the two device action ids form their own group by
     * prefix though they are interleaved with label pairs; they are plain ids with no tie in this
     * class to the Device types.
     */
    public static final int deviceList = R.id.deviceList;

    public static final int label_8_secondary = R.id.label_8_secondary;

    public static final int deviceName = R.id.deviceName;

    public static final int devicePrimaryAction = R.id.devicePrimaryAction;

    public static final int label_9_primary = R.id.label_9_primary;

    public static final int deviceSecondaryAction = R.id.deviceSecondaryAction;

    public static final int label_9_secondary = R.id.label_9_secondary;

    public static final int deviceStatus = R.id.deviceStatus;

    /**
     * fpsFocusIndicator, fpsInput and fpsSeekBar share a prefix, as do qualitySeekBar, gpsSwitch
     * and sensorSwitch by kind, but each is looked up on its own.
     */
    public static final int fpsFocusIndicator = R.id.fpsFocusIndicator;

    public static final int label_0_primary = R.id.label_0_primary;

    public static final int fpsInput = R.id.fpsInput;

    public static final int label_0_secondary = R.id.label_0_secondary;

    public static final int fpsSeekBar = R.id.fpsSeekBar;

    public static final int gpsSwitch = R.id.gpsSwitch;

    /**
     * metricName and metricValue have no s while metricsList and metricsTitle do, so a search for
     * one spelling misses the other half of the group.
     */
    public static final int metricName = R.id.metricName;

    public static final int label_minus_primary = R.id.label_minus_primary;

    public static final int metricValue = R.id.metricValue;

    public static final int label_minus_secondary = R.id.label_minus_secondary;

    public static final int metricsList = R.id.metricsList;

    public static final int metricsTitle = R.id.metricsTitle;

    public static final int qualitySeekBar = R.id.qualitySeekBar;

    public static final int label_equals_primary = R.id.label_equals_primary;

    public static final int label_equals_secondary = R.id.label_equals_secondary;

    public static final int sensorSwitch = R.id.sensorSwitch;

    public static final int label_left_bracket_primary = R.id.label_left_bracket_primary;

    public static final int settingClose = R.id.settingClose;

    public static final int label_left_bracket_secondary = R.id.label_left_bracket_secondary;

    /**
     * Same value as content above, both R.id.design_bottom_sheet; this name does not match its
     * resource, so a search for sheetContainer in layouts finds nothing.
     */
    public static final int sheetContainer = R.id.design_bottom_sheet;

    public static final int label_right_bracket_primary = R.id.label_right_bracket_primary;

    public static final int label_right_bracket_secondary = R.id.label_right_bracket_secondary;

    public static final int label_backslash_primary = R.id.label_backslash_primary;

    public static final int label_backslash_secondary = R.id.label_backslash_secondary;

    public static final int label_semicolon_primary = R.id.label_semicolon_primary;

    public static final int label_semicolon_secondary = R.id.label_semicolon_secondary;

    public static final int label_apostrophe_primary = R.id.label_apostrophe_primary;

    public static final int label_apostrophe_secondary = R.id.label_apostrophe_secondary;

    public static final int label_comma_primary = R.id.label_comma_primary;

    public static final int label_comma_secondary = R.id.label_comma_secondary;

    public static final int label_period_primary = R.id.label_period_primary;

    public static final int label_period_secondary = R.id.label_period_secondary;

    public static final int label_slash_primary = R.id.label_slash_primary;

    public static final int label_slash_secondary = R.id.label_slash_secondary;

    /**
     * keyTitle1 to keyTitle16 and keySubtitle1 to keySubtitle16 form 16 pairs numbered from 1,
     * pair n being keyTitle n with keySubtitle n. Their R values need not be consecutive, so a
     * loop needs the fields listed by hand.
     */
    public static final int keyTitle1 = R.id.keyTitle1;

    public static final int keySubtitle1 = R.id.keySubtitle1;

    public static final int keyTitle2 = R.id.keyTitle2;

    public static final int keySubtitle2 = R.id.keySubtitle2;

    public static final int keyTitle3 = R.id.keyTitle3;

    public static final int keySubtitle3 = R.id.keySubtitle3;

    public static final int keyTitle4 = R.id.keyTitle4;

    public static final int keySubtitle4 = R.id.keySubtitle4;

    public static final int keyTitle5 = R.id.keyTitle5;

    public static final int keySubtitle5 = R.id.keySubtitle5;

    public static final int keyTitle6 = R.id.keyTitle6;

    public static final int keySubtitle6 = R.id.keySubtitle6;

    public static final int keyTitle7 = R.id.keyTitle7;

    public static final int keySubtitle7 = R.id.keySubtitle7;

    public static final int keyTitle8 = R.id.keyTitle8;

    public static final int keySubtitle8 = R.id.keySubtitle8;

    public static final int keyTitle9 = R.id.keyTitle9;

    public static final int keySubtitle9 = R.id.keySubtitle9;

    public static final int keyTitle10 = R.id.keyTitle10;

    public static final int keySubtitle10 = R.id.keySubtitle10;

    public static final int keyTitle11 = R.id.keyTitle11;

    public static final int keySubtitle11 = R.id.keySubtitle11;

    public static final int keyTitle12 = R.id.keyTitle12;

    public static final int keySubtitle12 = R.id.keySubtitle12;

    public static final int keyTitle13 = R.id.keyTitle13;

    public static final int keySubtitle13 = R.id.keySubtitle13;

    public static final int keyTitle14 = R.id.keyTitle14;

    public static final int keySubtitle14 = R.id.keySubtitle14;

    public static final int keyTitle15 = R.id.keyTitle15;

    public static final int keySubtitle15 = R.id.keySubtitle15;

    public static final int keyTitle16 = R.id.keyTitle16;

    public static final int keySubtitle16 = R.id.keySubtitle16;

    public static final int keyboardButton = R.id.keyboardButton;

    /**
     * Sixteen ids from ctrlAKey to ctrlShiftEscKey, with hotKeyCloseButton among them, are each
     * named for a key combination, such as ctrlShiftEscKey for Ctrl, Shift and Esc. An id carries
     * no key codes, so the code that sends a combination must map each id on its own.
     */
    public static final int ctrlAKey = R.id.ctrlAKey;

    public static final int ctrlCKey = R.id.ctrlCKey;

    public static final int ctrlVKey = R.id.ctrlVKey;

    public static final int ctrlXKey = R.id.ctrlXKey;

    public static final int ctrlSKey = R.id.ctrlSKey;

    public static final int ctrlZKey = R.id.ctrlZKey;

    public static final int ctrlShiftAKey = R.id.ctrlShiftAKey;

    /**
     * ctrlShiftKey differs from ctrlShiftAKey only by the missing A; they are two separate ids.
     */
    public static final int ctrlShiftKey = R.id.ctrlShiftKey;

    public static final int hotKeyCloseButton = R.id.hotKeyCloseButton;

    public static final int metaRKey = R.id.metaRKey;

    public static final int metaEKey = R.id.metaEKey;

    public static final int metaDKey = R.id.metaDKey;

    public static final int ctrlEKey = R.id.ctrlEKey;

    public static final int ctrlWKey = R.id.ctrlWKey;

    public static final int ctrlShiftTKey = R.id.ctrlShiftTKey;

    public static final int ctrlTabKey = R.id.ctrlTabKey;

    public static final int ctrlShiftEscKey = R.id.ctrlShiftEscKey;

    /**
     * Eight ids share the notice prefix, from noticeContent to noticeRotateContainer, and each is
     * its own view.
     */
    public static final int noticeContent = R.id.noticeContent;

    public static final int noticeHint = R.id.noticeHint;

    public static final int noticeTitle = R.id.noticeTitle;

    public static final int noticeCheckBox = R.id.noticeCheckBox;

    public static final int noticeNegative = R.id.noticeNegative;

    public static final int noticePositive = R.id.noticePositive;

    public static final int noticeProgress = R.id.noticeProgress;

    public static final int noticeRotateContainer = R.id.noticeRotateContainer;

    public static final int reconnectLoading = R.id.reconnectLoading;

    public static final int reconnectStop = R.id.reconnectStop;

    /**
     * float_close_btn and float_open_btn use snake_case, while floatBack, floatClose and floatIcon
     * below use camelCase; float_close_btn and floatClose are two different ids.
     */
    public static final int float_close_btn = R.id.float_close_btn;

    public static final int float_open_btn = R.id.float_open_btn;

    /**
     * From here to unbindId the fields are sorted by plain character codes, capitals before
     * lowercase, so a new id in this run goes in by name.
     */
    public static final int O0 = R.id.O0;

    public static final int b2 = R.id.b2;

    /**
     * backId, homeId and recentsId each have a twin with Long in the name, backLongId, homeLongId
     * and recentsLongId, and each twin is a separate view id.
     */
    public static final int backId = R.id.backId;

    public static final int backLongId = R.id.backLongId;

    public static final int bottomEdge = R.id.bottomEdge;

    public static final int closeId = R.id.closeId;

    public static final int compactHiddenId = R.id.compactHiddenId;

    public static final int containerId = R.id.containerId;

    public static final int controlButton = R.id.controlButton;

    public static final int copyButton = R.id.copyButton;

    public static final int copyText = R.id.copyText;

    public static final int exitId = R.id.exitId;

    public static final int extraContainerId = R.id.extraContainerId;

    public static final int floatBack = R.id.floatBack;

    public static final int floatClose = R.id.floatClose;

    public static final int floatIcon = R.id.floatIcon;

    public static final int floatStatusText = R.id.floatStatusText;

    public static final int floatStreamContainer = R.id.floatStreamContainer;

    public static final int hideButton = R.id.hideButton;

    public static final int homeId = R.id.homeId;

    public static final int homeLongId = R.id.homeLongId;

    public static final int i4 = R.id.i4;

    public static final int iconId = R.id.iconId;

    public static final int infoListId = R.id.infoListId;

    public static final int landscapeDividerId = R.id.landscapeDividerId;

    public static final int leftEdge = R.id.leftEdge;

    public static final int loadingIconId = R.id.loadingIconId;

    public static final int menuListId = R.id.menuListId;

    public static final int panelId = R.id.panelId;

    public static final int portraitDividerId = R.id.portraitDividerId;

    /**
     * rebootId and shutdownId each come with a matching ContainerId; the container and the inner
     * view are distinct ids.
     */
    public static final int rebootContainerId = R.id.rebootContainerId;

    public static final int rebootId = R.id.rebootId;

    public static final int recentsId = R.id.recentsId;

    public static final int recentsLongId = R.id.recentsLongId;

    public static final int rightEdge = R.id.rightEdge;

    public static final int rootId = R.id.rootId;

    public static final int shutdownContainerId = R.id.shutdownContainerId;

    public static final int shutdownId = R.id.shutdownId;

    public static final int subtitleId = R.id.subtitleId;

    public static final int timeTextId = R.id.timeTextId;

    public static final int tipTextId = R.id.tipTextId;

    public static final int titleId = R.id.titleId;

    public static final int topEdge = R.id.topEdge;

    public static final int unbindId = R.id.unbindId;

    public static final int toast_text = R.id.toast_text;

    public static final int dialog_root = R.id.dialog_root;

    /**
     * Two tab labels and tab_indicator, then three filter labels for all, complete and progress;
     * each is its own view, and this class holds only ids, so which tab or filter is selected is
     * kept elsewhere.
     */
    public static final int tab_send_label = R.id.tab_send_label;

    public static final int tab_receive_label = R.id.tab_receive_label;

    public static final int tab_indicator = R.id.tab_indicator;

    public static final int filter_all_label = R.id.filter_all_label;

    public static final int filter_complete_label = R.id.filter_complete_label;

    public static final int filter_progress_label = R.id.filter_progress_label;

    /**
     * Eight ids have close in the name: close_btn, closeButton, closeId, float_close_btn,
     * floatClose, hotKeyCloseButton, key_close and settingClose. Each is its own view, so a
     * handler must match the one it was bound to.
     */
    public static final int close_btn = R.id.close_btn;

    public static final int file_list = R.id.file_list;

    public static final int history_btn = R.id.history_btn;

    /**
     * upload_btn, upload_label and upload_icon mirror download_btn, download_icon and
     * download_label, though the two sets are declared in different orders.
     */
    public static final int upload_btn = R.id.upload_btn;

    public static final int upload_label = R.id.upload_label;

    public static final int upload_icon = R.id.upload_icon;

    public static final int download_btn = R.id.download_btn;

    public static final int download_icon = R.id.download_icon;

    public static final int download_label = R.id.download_label;

    public static final int empty_group = R.id.empty_group;

    public static final int content_group = R.id.content_group;

    /**
     * file_icon, file_name and file_status, the progress, error, retry and share groups, the
     * delete, cancel, open folder and more buttons, and completed_text are plain ids; which group
     * shows for a file is decided by the code that uses them.
     */
    public static final int file_icon = R.id.file_icon;

    public static final int file_name = R.id.file_name;

    public static final int file_status = R.id.file_status;

    public static final int progress_group = R.id.progress_group;

    /**
     * progress_percent is a separate view from progress_bar, so keeping the two in step is up to
     * the code that updates them.
     */
    public static final int progress_bar = R.id.progress_bar;

    public static final int progress_percent = R.id.progress_percent;

    public static final int error_group = R.id.error_group;

    public static final int error_message = R.id.error_message;

    public static final int retry_group = R.id.retry_group;

    public static final int delete_btn = R.id.delete_btn;

    public static final int cancel_btn = R.id.cancel_btn;

    public static final int share_group = R.id.share_group;

    public static final int open_folder_btn = R.id.open_folder_btn;

    public static final int more_btn = R.id.more_btn;

    public static final int completed_text = R.id.completed_text;
}
