/*
 * Maps string resources to int constants, with no methods and no state. The first part is a long
 * run of lettered ids written as fixed literals and grouped by stem. The rest are named entries
 * whose values come from the generated R.string class. Each field is independent, so declaration
 * order has no effect on any value.
 */
package app.resource.ids;

import com.aliyun.wuying.cloudphone.R;

/**
 * The fields hold only ids; turning one into text takes a lookup such as Context.getString.
 */
public final class StringIds {

    /**
     * Literal fields are constant variables under Java rules, so javac copies their values into
     * every class that reads them; after one is changed, all readers must be rebuilt or they keep
     * the old number.
     */
    public static final int stringIdUA = 2131755155;

    /**
     * Each U stem has three members, plain, 0 and 1, and within a stem the literal rises with the
     * suffix, as UA 2131755155, UA0 2131755302 and UA1 2131755442.
     */
    public static final int stringIdUA0 = 2131755302;

    /**
     * No literal in this class repeats another, so a new or edited value should be checked against
     * the whole list to keep each name pointing at its own resource.
     */
    public static final int stringIdUA1 = 2131755442;

    public static final int stringIdUB = 2131755158;

    public static final int stringIdUB0 = 2131755304;

    public static final int stringIdUB1 = 2131755443;

    public static final int stringIdUC = 2131755163;

    public static final int stringIdUC0 = 2131755305;

    public static final int stringIdUC1 = 2131755444;

    public static final int stringIdUD = 2131755171;

    public static final int stringIdUD0 = 2131755307;

    public static final int stringIdUD1 = 2131755445;

    public static final int stringIdUE = 2131755172;

    public static final int stringIdUE0 = 2131755308;

    public static final int stringIdUE1 = 2131755455;

    /**
     * Across the U stems each column also climbs in alphabetical order: the plain column runs from
     * 2131755155 at UA to 2131755233 at UZ.
     */
    public static final int stringIdUF = 2131755191;

    public static final int stringIdUF0 = 2131755309;

    public static final int stringIdUF1 = 2131755456;

    public static final int stringIdUG = 2131755192;

    public static final int stringIdUG0 = 2131755310;

    public static final int stringIdUG1 = 2131755457;

    public static final int stringIdUH = 2131755193;

    public static final int stringIdUH0 = 2131755311;

    public static final int stringIdUH1 = 2131755458;

    public static final int stringIdUI = 2131755194;

    public static final int stringIdUI0 = 2131755312;

    public static final int stringIdUI1 = 2131755464;

    public static final int stringIdUJ = 2131755196;

    public static final int stringIdUJ0 = 2131755313;

    public static final int stringIdUJ1 = 2131755466;

    public static final int stringIdUK = 2131755200;

    public static final int stringIdUK0 = 2131755314;

    public static final int stringIdUK1 = 2131755467;

    public static final int stringIdUL = 2131755204;

    public static final int stringIdUL0 = 2131755315;

    public static final int stringIdUL1 = 2131755468;

    public static final int stringIdUM = 2131755205;

    public static final int stringIdUM0 = 2131755316;

    public static final int stringIdUM1 = 2131755476;

    public static final int stringIdUN = 2131755206;

    public static final int stringIdUN0 = 2131755318;

    public static final int stringIdUN1 = 2131755481;

    public static final int stringIdUO = 2131755207;

    public static final int stringIdUO0 = 2131755319;

    public static final int stringIdUO1 = 2131755483;

    public static final int stringIdUP = 2131755212;

    public static final int stringIdUP0 = 2131755322;

    public static final int stringIdUP1 = 2131755491;

    public static final int stringIdUQ = 2131755214;

    public static final int stringIdUQ0 = 2131755359;

    public static final int stringIdUQ1 = 2131755500;

    public static final int stringIdUR = 2131755223;

    public static final int stringIdUR0 = 2131755361;

    public static final int stringIdUR1 = 2131755512;

    public static final int stringIdUS = 2131755225;

    public static final int stringIdUS0 = 2131755362;

    public static final int stringIdUS1 = 2131755514;

    public static final int stringIdUT = 2131755226;

    public static final int stringIdUT0 = 2131755363;

    public static final int stringIdUT1 = 2131755515;

    public static final int stringIdUU = 2131755227;

    public static final int stringIdUU0 = 2131755364;

    public static final int stringIdUU1 = 2131755518;

    public static final int stringIdUV = 2131755228;

    public static final int stringIdUV0 = 2131755365;

    public static final int stringIdUV1 = 2131755519;

    public static final int stringIdUW = 2131755229;

    public static final int stringIdUW0 = 2131755366;

    public static final int stringIdUW1 = 2131755523;

    public static final int stringIdUX = 2131755230;

    public static final int stringIdUX0 = 2131755367;

    public static final int stringIdUX1 = 2131755524;

    public static final int stringIdUY = 2131755231;

    public static final int stringIdUY0 = 2131755368;

    public static final int stringIdUY1 = 2131755525;

    public static final int stringIdUZ = 2131755233;

    public static final int stringIdUZ0 = 2131755369;

    /**
     * UZ1 at 2131755526 ends the U 1 column; the next higher literal in the class is La2 at
     * 2131755527.
     */
    public static final int stringIdUZ1 = 2131755526;

    /**
     * The L stems start here; La through Lg carry a fourth member ending in 2, while Lh through Lz
     * stop at the 1 member, so there is no Lh2 or later 2 member to refer to.
     */
    public static final int stringIdLa = 2131755040;

    /**
     * The values interleave by column: all L plain ids (up to 2131755153), then all U plain ids,
     * then L0 from 2131755234, U0, L1, U1 and finally L2, each block lying above the one before.
     */
    public static final int stringIdLa0 = 2131755234;

    public static final int stringIdLa1 = 2131755370;

    public static final int stringIdLa2 = 2131755527;

    public static final int stringIdLb = 2131755048;

    public static final int stringIdLb0 = 2131755235;

    public static final int stringIdLb1 = 2131755371;

    public static final int stringIdLb2 = 2131755529;

    public static final int stringIdLc = 2131755056;

    public static final int stringIdLc0 = 2131755236;

    public static final int stringIdLc1 = 2131755372;

    public static final int stringIdLc2 = 2131755531;

    public static final int stringIdLd = 2131755057;

    public static final int stringIdLd0 = 2131755237;

    public static final int stringIdLd1 = 2131755373;

    public static final int stringIdLd2 = 2131755532;

    public static final int stringIdLe = 2131755058;

    public static final int stringIdLe0 = 2131755238;

    public static final int stringIdLe1 = 2131755374;

    public static final int stringIdLe2 = 2131755534;

    public static final int stringIdLf = 2131755059;

    public static final int stringIdLf0 = 2131755239;

    public static final int stringIdLf1 = 2131755375;

    public static final int stringIdLf2 = 2131755535;

    public static final int stringIdLg = 2131755067;

    public static final int stringIdLg0 = 2131755240;

    public static final int stringIdLg1 = 2131755376;

    /**
     * Lg2 at 2131755551 is the largest value in the class and closes the 2 column, which holds
     * only seven ids, La2 through Lg2.
     */
    public static final int stringIdLg2 = 2131755551;

    public static final int stringIdLh = 2131755068;

    public static final int stringIdLh0 = 2131755241;

    public static final int stringIdLh1 = 2131755377;

    public static final int stringIdLi = 2131755108;

    public static final int stringIdLi0 = 2131755242;

    public static final int stringIdLi1 = 2131755378;

    public static final int stringIdLj = 2131755112;

    public static final int stringIdLj0 = 2131755283;

    public static final int stringIdLj1 = 2131755416;

    public static final int stringIdLk = 2131755113;

    public static final int stringIdLk0 = 2131755284;

    public static final int stringIdLk1 = 2131755417;

    public static final int stringIdLl = 2131755114;

    public static final int stringIdLl0 = 2131755285;

    public static final int stringIdLl1 = 2131755419;

    public static final int stringIdLm = 2131755129;

    public static final int stringIdLm0 = 2131755286;

    public static final int stringIdLm1 = 2131755420;

    public static final int stringIdLn = 2131755135;

    public static final int stringIdLn0 = 2131755287;

    public static final int stringIdLn1 = 2131755421;

    public static final int stringIdLo = 2131755136;

    public static final int stringIdLo0 = 2131755288;

    public static final int stringIdLo1 = 2131755422;

    public static final int stringIdLp = 2131755137;

    public static final int stringIdLp0 = 2131755290;

    public static final int stringIdLp1 = 2131755424;

    public static final int stringIdLq = 2131755141;

    public static final int stringIdLq0 = 2131755291;

    public static final int stringIdLq1 = 2131755426;

    public static final int stringIdLr = 2131755143;

    public static final int stringIdLr0 = 2131755292;

    public static final int stringIdLr1 = 2131755427;

    public static final int stringIdLs = 2131755144;

    public static final int stringIdLs0 = 2131755293;

    public static final int stringIdLs1 = 2131755428;

    public static final int stringIdLt = 2131755146;

    public static final int stringIdLt0 = 2131755294;

    public static final int stringIdLt1 = 2131755429;

    public static final int stringIdLu = 2131755147;

    public static final int stringIdLu0 = 2131755295;

    public static final int stringIdLu1 = 2131755430;

    public static final int stringIdLv = 2131755148;

    public static final int stringIdLv0 = 2131755296;

    public static final int stringIdLv1 = 2131755437;

    public static final int stringIdLw = 2131755150;

    public static final int stringIdLw0 = 2131755297;

    public static final int stringIdLw1 = 2131755438;

    public static final int stringIdLx = 2131755151;

    public static final int stringIdLx0 = 2131755298;

    public static final int stringIdLx1 = 2131755439;

    public static final int stringIdLy = 2131755152;

    public static final int stringIdLy0 = 2131755299;

    public static final int stringIdLy1 = 2131755440;

    public static final int stringIdLz = 2131755153;

    public static final int stringIdLz0 = 2131755301;

    public static final int stringIdLz1 = 2131755441;

    /**
     * From here on each value is read from R.string, so it follows whatever id the build assigns
     * to that name, unlike the literals above.
     */
    public static final int label_grave = R.string.label_grave;

    /**
     * Key labels come in pairs, a plain entry and its _shifted twin, one pair per key name from
     * grave through slash; a new key needs both halves so neither lookup is left without an id.
     */
    public static final int label_grave_shifted = R.string.label_grave_shifted;

    public static final int label_1 = R.string.label_1;

    public static final int label_1_shifted = R.string.label_1_shifted;

    public static final int label_2 = R.string.label_2;

    public static final int label_2_shifted = R.string.label_2_shifted;

    public static final int label_3 = R.string.label_3;

    public static final int label_3_shifted = R.string.label_3_shifted;

    public static final int label_4 = R.string.label_4;

    public static final int label_4_shifted = R.string.label_4_shifted;

    public static final int label_5 = R.string.label_5;

    public static final int label_5_shifted = R.string.label_5_shifted;

    public static final int label_6 = R.string.label_6;

    public static final int label_6_shifted = R.string.label_6_shifted;

    public static final int label_7 = R.string.label_7;

    public static final int label_7_shifted = R.string.label_7_shifted;

    public static final int label_8 = R.string.label_8;

    public static final int label_8_shifted = R.string.label_8_shifted;

    public static final int label_9 = R.string.label_9;

    public static final int label_9_shifted = R.string.label_9_shifted;

    public static final int label_0 = R.string.label_0;

    public static final int label_0_shifted = R.string.label_0_shifted;

    public static final int label_minus = R.string.label_minus;

    public static final int label_minus_shifted = R.string.label_minus_shifted;

    public static final int label_equals = R.string.label_equals;

    public static final int label_equals_shifted = R.string.label_equals_shifted;

    public static final int label_left_bracket = R.string.label_left_bracket;

    public static final int label_left_bracket_shifted = R.string.label_left_bracket_shifted;

    public static final int label_right_bracket = R.string.label_right_bracket;

    public static final int label_right_bracket_shifted = R.string.label_right_bracket_shifted;

    /**
     * The label pairs are interleaved with unrelated entries such as copySuccess and the device
     * and metric strings; nothing groups them, so a search by the label_ prefix is the way to find
     * every one.
     */
    public static final int copySuccess = R.string.copySuccess;

    public static final int label_backslash = R.string.label_backslash;

    public static final int deviceConnect = R.string.deviceConnect;

    public static final int label_backslash_shifted = R.string.label_backslash_shifted;

    public static final int deviceConnecting = R.string.deviceConnecting;

    public static final int deviceDisconnect = R.string.deviceDisconnect;

    public static final int deviceDisconnected = R.string.deviceDisconnected;

    public static final int label_semicolon = R.string.label_semicolon;

    public static final int deviceSwitch = R.string.deviceSwitch;

    public static final int label_semicolon_shifted = R.string.label_semicolon_shifted;

    public static final int deviceSwitchedOff = R.string.deviceSwitchedOff;

    public static final int deviceSwitchedOn = R.string.deviceSwitchedOn;

    public static final int disconnectNoticeHint = R.string.disconnectNoticeHint;

    public static final int label_apostrophe = R.string.label_apostrophe;

    public static final int disconnectNoticeTitle = R.string.disconnectNoticeTitle;

    public static final int label_apostrophe_shifted = R.string.label_apostrophe_shifted;

    /**
     * Twelve metric entries are scattered between the label pairs rather than kept in one block,
     * with metricsLabel declared separately further down.
     */
    public static final int metricDownstream = R.string.metricDownstream;

    public static final int metricFrameRate = R.string.metricFrameRate;

    public static final int label_comma = R.string.label_comma;

    public static final int metricGatewayRtt = R.string.metricGatewayRtt;

    public static final int label_comma_shifted = R.string.label_comma_shifted;

    public static final int metricNetworkLatency = R.string.metricNetworkLatency;

    public static final int metricPercentage = R.string.metricPercentage;

    public static final int metricPictureMode = R.string.metricPictureMode;

    public static final int label_period = R.string.label_period;

    public static final int metricQuality = R.string.metricQuality;

    public static final int metricRenderFps = R.string.metricRenderFps;

    public static final int label_period_shifted = R.string.label_period_shifted;

    public static final int metricResolution = R.string.metricResolution;

    public static final int metricStreamType = R.string.metricStreamType;

    public static final int label_slash = R.string.label_slash;

    public static final int metricTotalDownstream = R.string.metricTotalDownstream;

    public static final int metricUpstream = R.string.metricUpstream;

    public static final int label_slash_shifted = R.string.label_slash_shifted;

    /**
     * The four picture mode labels are numbered 0 to 3; nothing in this class turns a number into
     * one of these ids.
     */
    public static final int pictureModeLabel0 = R.string.pictureModeLabel0;

    public static final int pictureModeLabel1 = R.string.pictureModeLabel1;

    public static final int pictureModeLabel2 = R.string.pictureModeLabel2;

    public static final int pictureModeLabel3 = R.string.pictureModeLabel3;

    public static final int policyDisabled = R.string.policyDisabled;

    public static final int policyEnabled = R.string.policyEnabled;

    public static final int policyLimited = R.string.policyLimited;

    public static final int qualityDefault = R.string.qualityDefault;

    public static final int qualityLevel0 = R.string.qualityLevel0;

    public static final int qualityLevel1 = R.string.qualityLevel1;

    public static final int qualityLevel2 = R.string.qualityLevel2;

    public static final int qualityLevel4 = R.string.qualityLevel4;

    public static final int shareDisconnect = R.string.shareDisconnect;

    public static final int sharedDeviceName = R.string.sharedDeviceName;

    public static final int collaborationCodeLabel = R.string.collaborationCodeLabel;

    public static final int collaborationJoinedButton = R.string.collaborationJoinedButton;

    public static final int collaborationJoinedHint = R.string.collaborationJoinedHint;

    public static final int collaborationLabel = R.string.collaborationLabel;

    public static final int copiedToast = R.string.copiedToast;

    public static final int daysSinceCreate = R.string.daysSinceCreate;

    /**
     * Two exit sets exist, exitTitle, exitMessage and exitConfirm here and the exitNotice trio
     * further down; they are separate resources, so editing one set leaves the other as it was.
     */
    public static final int exitConfirm = R.string.exitConfirm;

    public static final int exitMessage = R.string.exitMessage;

    public static final int exitTitle = R.string.exitTitle;

    public static final int expandLabel = R.string.expandLabel;

    public static final int exportContactsLabel = R.string.exportContactsLabel;

    public static final int fileTransferLabel = R.string.fileTransferLabel;

    public static final int hapticFeedbackLabel = R.string.hapticFeedbackLabel;

    /**
     * Failure messages are spread through the class rather than grouped: keyEventFailed,
     * screenshotFailed and later the upload, download, send and bucket entries.
     */
    public static final int keyEventFailed = R.string.keyEventFailed;

    public static final int metricsLabel = R.string.metricsLabel;

    public static final int orientationUnavailable = R.string.orientationUnavailable;

    public static final int pictureDefault = R.string.pictureDefault;

    public static final int pictureLabel = R.string.pictureLabel;

    public static final int rebootConfirm = R.string.rebootConfirm;

    public static final int rebootMessage = R.string.rebootMessage;

    public static final int rotateDefault = R.string.rotateDefault;

    public static final int rotateLabel = R.string.rotateLabel;

    public static final int screenshotFailed = R.string.screenshotFailed;

    public static final int screenshotLabel = R.string.screenshotLabel;
    public static final int keyboardLabel = R.string.keyboardLabel;

    public static final int screenshotSaved = R.string.screenshotSaved;

    public static final int sensorLabel = R.string.sensorLabel;

    public static final int sessionDuration = R.string.sessionDuration;

    public static final int shutdownConfirm = R.string.shutdownConfirm;

    public static final int shutdownMessage = R.string.shutdownMessage;

    public static final int transferBoth = R.string.transferBoth;

    public static final int transferDownloading = R.string.transferDownloading;

    public static final int transferIdle = R.string.transferIdle;

    public static final int transferUploading = R.string.transferUploading;

    public static final int unbindConfirm = R.string.unbindConfirm;

    public static final int unbindMessage = R.string.unbindMessage;

    public static final int appId = R.string.appId;

    public static final int uploadComplete = R.string.uploadComplete;

    public static final int uploadCompleteWithErrors = R.string.uploadCompleteWithErrors;

    public static final int downloadComplete = R.string.downloadComplete;

    public static final int downloadCompleteWithErrors = R.string.downloadCompleteWithErrors;

    public static final int fetchTaskName = R.string.fetchTaskName;

    public static final int uploadFailed = R.string.uploadFailed;

    public static final int bucketNotFound = R.string.bucketNotFound;

    public static final int sendFileFailed = R.string.sendFileFailed;

    public static final int downloadConnectFailed = R.string.downloadConnectFailed;

    public static final int downloadPathFailed = R.string.downloadPathFailed;

    public static final int remoteFileMissing = R.string.remoteFileMissing;

    public static final int downloadFailed = R.string.downloadFailed;

    /**
     * Every R-based field in this class has the same name as its R.string entry, so renaming a
     * resource breaks the matching reference at compile time and points straight to the field to
     * update.
     */
    public static final int receive_notice_title = R.string.receive_notice_title;

    public static final int receive_notice_message = R.string.receive_notice_message;

    public static final int receive_notice_action = R.string.receive_notice_action;

    public static final int dialogBusyMessage = R.string.dialogBusyMessage;

    public static final int closeNoticeTitle = R.string.closeNoticeTitle;

    public static final int closeNoticeMessage = R.string.closeNoticeMessage;

    public static final int openNoticeTitle = R.string.openNoticeTitle;

    public static final int openNoticeMessage = R.string.openNoticeMessage;

    public static final int exitNoticeText = R.string.exitNoticeText;

    public static final int exitNoticeTitle = R.string.exitNoticeTitle;

    public static final int exitNoticeConfirm = R.string.exitNoticeConfirm;

    public static final int str_label_phone = R.string.str_label_phone;

    public static final int str_label_console = R.string.str_label_console;

    public static final int str_label_ld = R.string.str_label_ld;
}
