/*
 * Presents an on-screen PC-style keyboard as a dialog and turns key taps into key-code dispatches
 * through the presenter. Ctrl, shift, alt and meta are tracked as held modifiers, and shift and
 * caps lock also act as latching toggles. setupViews wires every key to onClick and wraps the four
 * modifier keys in PressClickListener, which records whether each is held; sendKey reads those
 * held flags, plus shiftSelected and capsSelected, each time a key is sent. toggleShift and
 * toggleCaps flip their flags, repaint the symbol labels or the letter case, and recompute
 * uppercaseMode. The latched states and the movable layout are written to FlutterPrefs by
 * dismissNow and read back on the next setup and show, while onStart and onStop time how long the
 * keyboard stayed open for a trace report.
 */
package app.stream.dialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.resource.ids.LayoutIds;
import app.resource.ids.StringIds;
import app.resource.ids.ViewIds;
import app.device.ScreenSizeUtil;
import app.device.VibrateUtil;
import app.prefs.FlutterPrefs;

import com.aliyun.wuying.cloudphonecore.utils.WyTraceMgr;
import com.aliyun.wuying.sdlog.Log;

/**
 * Implements View.OnClickListener itself, so one onClick dispatches by view id for every key
 * registered in setupViews. All public view and listener fields stay null until setupViews fills
 * them.
 */
public class KeyboardDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Touch trackers for the four modifier keys, created in setupViews and set to null by
     * dismissNow. sendKey dereferences all four without a null check, so it may only run between
     * those two points.
     */
    public PressClickListener ctrlKeyListener;
    public PressClickListener shiftKeyListener;
    public PressClickListener altKeyListener;
    public PressClickListener metaKeyListener;
    /**
     * Both buttons are looked up in setupViews before toggleShift and toggleCaps first run, and
     * their selected state is kept equal to shiftSelected and capsSelected by those toggles.
     */
    public Button capsButton;
    public Button shiftButton;

    /**
     * Primary labels show the character each symbol key produces in the current shift state.
     * toggleShift puts the shifted strings here while shift is latched and the plain strings
     * otherwise.
     */
    public TextView gravePrimaryLabel;
    public TextView digit1PrimaryLabel;
    public TextView digit2PrimaryLabel;
    public TextView digit3PrimaryLabel;
    public TextView digit4PrimaryLabel;
    public TextView digit5PrimaryLabel;
    public TextView digit6PrimaryLabel;
    public TextView digit7PrimaryLabel;
    public TextView digit8PrimaryLabel;
    public TextView digit9PrimaryLabel;
    public TextView digit0PrimaryLabel;
    public TextView minusPrimaryLabel;
    public TextView equalsPrimaryLabel;
    public TextView leftBracketPrimaryLabel;
    public TextView rightBracketPrimaryLabel;
    public TextView backslashPrimaryLabel;
    public TextView semicolonPrimaryLabel;
    public TextView apostrophePrimaryLabel;
    public TextView commaPrimaryLabel;
    public TextView periodPrimaryLabel;
    public TextView slashPrimaryLabel;

    /**
     * Secondary labels always hold the other string set from the one in the primary labels of the
     * same key, and toggleShift swaps the two sets on each call.
     */
    public TextView graveSecondaryLabel;
    public TextView digit1SecondaryLabel;
    public TextView digit2SecondaryLabel;
    public TextView digit3SecondaryLabel;
    public TextView digit4SecondaryLabel;
    public TextView digit5SecondaryLabel;
    public TextView digit6SecondaryLabel;
    public TextView digit7SecondaryLabel;
    public TextView digit8SecondaryLabel;
    public TextView digit9SecondaryLabel;
    public TextView digit0SecondaryLabel;
    public TextView minusSecondaryLabel;
    public TextView equalsSecondaryLabel;
    public TextView leftBracketSecondaryLabel;
    public TextView rightBracketSecondaryLabel;
    public TextView backslashSecondaryLabel;
    public TextView semicolonSecondaryLabel;
    public TextView apostropheSecondaryLabel;
    public TextView commaSecondaryLabel;
    public TextView periodSecondaryLabel;
    public TextView slashSecondaryLabel;

    /**
     * Latched shift and caps lock states. Both are persisted by dismissNow and reloaded in
     * setupViews, and sendKey treats a latched shift the same as a held one.
     */
    public boolean shiftSelected;
    public boolean capsSelected;

    /**
     * Holds SystemClock.elapsedRealtime() in milliseconds from onStart, which onStop subtracts to
     * time the visible period before resetting it to 0.
     */
    public long showStartTime = 0L;

    // Tracks whether a modifier key is held down; a short tap still counts as a click.
    public static class PressClickListener implements View.OnTouchListener {
        /**
         * The same view this listener is attached to in setupViews; its pressed look and its click
         * are both driven from onTouch.
         */
        public final View view;
        /**
         * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, and read by sendKey to decide
         * which modifier codes go with a key.
         */
        public boolean pressed;
        /**
         * Wall-clock time of the last ACTION_DOWN, compared at ACTION_UP against the 500 ms tap
         * limit.
         */
        public long downTime = 0;

        public PressClickListener(View view) {
            this.view = view;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // getAction() is compared directly, so only these three action values change state.
            // Moves and any other actions leave pressed as it is but are still consumed by the
            // true return.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downTime = System.currentTimeMillis();
                    pressed = true;

                    // setPressed is called by hand because returning true consumes the event, so
                    // the view's own touch handling never updates its pressed look.
                    view.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                    pressed = false;

                    view.setPressed(false);
                    // A release under 500 ms counts as a tap and fires the view's click, which
                    // reaches KeyboardDialog.onClick. A 120 ms tap clicks, while an 800 ms hold
                    // never clicks and only acts as a modifier for keys tapped meanwhile. pressed
                    // is already false at this point, so a tapped ctrl, alt or meta key is sent as
                    // its own key code without itself as a modifier.
                    if (System.currentTimeMillis() - downTime < 500) {
                        view.performClick();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture clears the held state and restores the look without
                    // firing a click.
                    pressed = false;

                    view.setPressed(false);
                    break;
            }

            // Consuming every event bypasses the view's normal click detection, so clicks on these
            // keys come only from the performClick above.
            return true;
        }
    }

    /**
     * Fragments need a public no-argument constructor for the framework to recreate them; any
     * settings come through the arguments bundle read in onCreate.
     */
    public KeyboardDialog() {
    }


    public KeyboardDialog show(DialogManager manager) {
        // Returns null without showing anything when the manager has no FragmentManager, so
        // callers must check the result before using it.
        if (manager.getFragmentManager() == null) {
            return null;
        }

        // showNow commits the fragment transaction synchronously, so the dialog is already
        // attached when the saved layout is restored on the next line.
        super.showNow(manager.getFragmentManager(), "KeyboardDialog");

        // Reads the same preference key that dismissNow writes, so a layout saved when the dialog
        // was dismissed is applied at the next show.
        restoreLayoutConfig("keyboard_movable_fl_layouts");

        Log.i("KeyboardDialog", "show " + this);
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("KeyboardDialog", "onCreate @ " + this);
        super.onCreate(savedInstanceState);

        // Both flags default to false when their keys are absent. With no arguments bundle at all,
        // the inherited values are left unchanged.
        Bundle args = getArguments();
        if (args != null) {
            cancelable = args.getBoolean("Cancelable", false);
            canceledOnTouchOutside = args.getBoolean("CanceledOnTouchOutSide", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("KeyboardDialog", "onCreateView @ " + this);
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it itself.
        return inflater.inflate(LayoutIds.dialog_keyboard, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.i("KeyboardDialog", "onConfigurationChanged " + this);

        // The height is 52% of the screen's short side, truncated; for example, a short
        // side of 1080 gives 561. setupViews computes the same values, so change both together.
        screenShortSide = ScreenSizeUtil.shortSide;
        dialogHeight = (int) (screenShortSide * 0.52);
        setMoveViewSize(0, dialogHeight);
    }

    @Override
    public void setupViews() {
        screenShortSide = ScreenSizeUtil.shortSide;
        dialogHeight = (int) (screenShortSide * 0.52);
        setMoveViewSize(0, dialogHeight);

        // Stored states are loaded inverted; toggleShift() and toggleCaps() below flip them back.
        FlutterPrefs prefs = FlutterPrefs.getInstance();
        // These key strings must match the ones dismissNow writes, spelling included, or the
        // stored state would never be read back.
        capsSelected = !prefs.getBoolean("keyboard_is_cpas_selected", false);
        this.shiftSelected = !prefs.getBoolean("keyboard_is_shift_selected", false);

        // Both buttons must be found before toggleShift and toggleCaps run below, because those
        // methods set their selected state.
        capsButton = findViewInRoot(ViewIds.key_caps);
        shiftButton = findViewInRoot(ViewIds.key_shift);

        // Each key id that onClick handles is registered here, the modifier keys included. For
        // ctrl, shift, alt and meta, the touch listeners set below consume the touches, so their
        // clicks arrive only through PressClickListener.performClick.
        setOnClickListenerById(ViewIds.key_esc, this);
        setOnClickListenerById(ViewIds.key_f1, this);
        setOnClickListenerById(ViewIds.key_f2, this);
        setOnClickListenerById(ViewIds.key_f3, this);
        setOnClickListenerById(ViewIds.key_f4, this);
        setOnClickListenerById(ViewIds.key_f5, this);
        setOnClickListenerById(ViewIds.key_f6, this);
        setOnClickListenerById(ViewIds.key_f7, this);
        setOnClickListenerById(ViewIds.key_f8, this);
        setOnClickListenerById(ViewIds.key_f9, this);
        setOnClickListenerById(ViewIds.key_f10, this);
        setOnClickListenerById(ViewIds.key_f11, this);
        setOnClickListenerById(ViewIds.key_f12, this);

        setOnClickListenerById(ViewIds.key_grave, this);

        setOnClickListenerById(ViewIds.key_1, this);
        setOnClickListenerById(ViewIds.key_2, this);
        setOnClickListenerById(ViewIds.key_3, this);
        setOnClickListenerById(ViewIds.key_4, this);
        setOnClickListenerById(ViewIds.key_5, this);
        setOnClickListenerById(ViewIds.key_6, this);
        setOnClickListenerById(ViewIds.key_7, this);
        setOnClickListenerById(ViewIds.key_8, this);
        setOnClickListenerById(ViewIds.key_9, this);
        setOnClickListenerById(ViewIds.key_0, this);

        setOnClickListenerById(ViewIds.key_minus, this);
        setOnClickListenerById(ViewIds.key_equals, this);
        setOnClickListenerById(ViewIds.key_del, this);
        setOnClickListenerById(ViewIds.key_tab, this);

        setOnClickListenerById(ViewIds.key_q, this);
        setOnClickListenerById(ViewIds.key_w, this);
        setOnClickListenerById(ViewIds.key_e, this);
        setOnClickListenerById(ViewIds.key_r, this);
        setOnClickListenerById(ViewIds.key_t, this);
        setOnClickListenerById(ViewIds.key_y, this);
        setOnClickListenerById(ViewIds.key_u, this);
        setOnClickListenerById(ViewIds.key_i, this);
        setOnClickListenerById(ViewIds.key_o, this);
        setOnClickListenerById(ViewIds.key_p, this);

        setOnClickListenerById(ViewIds.key_left_bracket, this);
        setOnClickListenerById(ViewIds.key_right_bracket, this);
        setOnClickListenerById(ViewIds.key_backslash, this);

        setOnClickListenerById(ViewIds.key_caps, this);
        setOnClickListenerById(ViewIds.key_a, this);
        setOnClickListenerById(ViewIds.key_s, this);
        setOnClickListenerById(ViewIds.key_d, this);

        setOnClickListenerById(ViewIds.key_f, this);
        setOnClickListenerById(ViewIds.key_g, this);
        setOnClickListenerById(ViewIds.key_h, this);

        setOnClickListenerById(ViewIds.key_j, this);
        setOnClickListenerById(ViewIds.key_k, this);
        setOnClickListenerById(ViewIds.key_l, this);

        setOnClickListenerById(ViewIds.key_semicolon, this);
        setOnClickListenerById(ViewIds.key_apostrophe, this);
        setOnClickListenerById(ViewIds.key_enter, this);

        setOnClickListenerById(ViewIds.key_shift, this);
        setOnClickListenerById(ViewIds.key_z, this);
        setOnClickListenerById(ViewIds.key_x, this);
        setOnClickListenerById(ViewIds.key_c, this);
        setOnClickListenerById(ViewIds.key_v, this);
        setOnClickListenerById(ViewIds.key_b, this);
        setOnClickListenerById(ViewIds.key_n, this);
        setOnClickListenerById(ViewIds.key_m, this);

        setOnClickListenerById(ViewIds.key_comma, this);
        setOnClickListenerById(ViewIds.key_period, this);
        setOnClickListenerById(ViewIds.key_slash, this);

        setOnClickListenerById(ViewIds.key_shift_right, this);
        setOnClickListenerById(ViewIds.key_hotkey, this);
        setOnClickListenerById(ViewIds.key_ctrl, this);
        setOnClickListenerById(ViewIds.key_meta, this);
        setOnClickListenerById(ViewIds.key_alt, this);
        setOnClickListenerById(ViewIds.key_space, this);

        setOnClickListenerById(ViewIds.key_up, this);
        setOnClickListenerById(ViewIds.key_down, this);
        setOnClickListenerById(ViewIds.key_left, this);
        setOnClickListenerById(ViewIds.key_right, this);

        setOnClickListenerById(ViewIds.key_close, this);

        // Label views for the 21 symbol keys, fetched in the same order as the parameters of
        // setPrimaryLabels and setSecondaryLabels.
        gravePrimaryLabel = findViewInRoot(ViewIds.label_grave_primary);
        digit1PrimaryLabel = findViewInRoot(ViewIds.label_1_primary);
        digit2PrimaryLabel = findViewInRoot(ViewIds.label_2_primary);
        digit3PrimaryLabel = findViewInRoot(ViewIds.label_3_primary);
        digit4PrimaryLabel = findViewInRoot(ViewIds.label_4_primary);
        digit5PrimaryLabel = findViewInRoot(ViewIds.label_5_primary);
        digit6PrimaryLabel = findViewInRoot(ViewIds.label_6_primary);
        digit7PrimaryLabel = findViewInRoot(ViewIds.label_7_primary);
        digit8PrimaryLabel = findViewInRoot(ViewIds.label_8_primary);
        digit9PrimaryLabel = findViewInRoot(ViewIds.label_9_primary);
        digit0PrimaryLabel = findViewInRoot(ViewIds.label_0_primary);
        minusPrimaryLabel = findViewInRoot(ViewIds.label_minus_primary);
        equalsPrimaryLabel = findViewInRoot(ViewIds.label_equals_primary);
        leftBracketPrimaryLabel = findViewInRoot(ViewIds.label_left_bracket_primary);
        rightBracketPrimaryLabel = findViewInRoot(ViewIds.label_right_bracket_primary);
        backslashPrimaryLabel = findViewInRoot(ViewIds.label_backslash_primary);
        semicolonPrimaryLabel = findViewInRoot(ViewIds.label_semicolon_primary);
        apostrophePrimaryLabel = findViewInRoot(ViewIds.label_apostrophe_primary);
        commaPrimaryLabel = findViewInRoot(ViewIds.label_comma_primary);
        periodPrimaryLabel = findViewInRoot(ViewIds.label_period_primary);
        slashPrimaryLabel = findViewInRoot(ViewIds.label_slash_primary);

        graveSecondaryLabel = findViewInRoot(ViewIds.label_grave_secondary);
        digit1SecondaryLabel = findViewInRoot(ViewIds.label_1_secondary);
        digit2SecondaryLabel = findViewInRoot(ViewIds.label_2_secondary);
        digit3SecondaryLabel = findViewInRoot(ViewIds.label_3_secondary);
        digit4SecondaryLabel = findViewInRoot(ViewIds.label_4_secondary);
        digit5SecondaryLabel = findViewInRoot(ViewIds.label_5_secondary);
        digit6SecondaryLabel = findViewInRoot(ViewIds.label_6_secondary);
        digit7SecondaryLabel = findViewInRoot(ViewIds.label_7_secondary);
        digit8SecondaryLabel = findViewInRoot(ViewIds.label_8_secondary);
        digit9SecondaryLabel = findViewInRoot(ViewIds.label_9_secondary);
        digit0SecondaryLabel = findViewInRoot(ViewIds.label_0_secondary);
        minusSecondaryLabel = findViewInRoot(ViewIds.label_minus_secondary);
        equalsSecondaryLabel = findViewInRoot(ViewIds.label_equals_secondary);
        leftBracketSecondaryLabel = findViewInRoot(ViewIds.label_left_bracket_secondary);
        rightBracketSecondaryLabel = findViewInRoot(ViewIds.label_right_bracket_secondary);
        backslashSecondaryLabel = findViewInRoot(ViewIds.label_backslash_secondary);
        semicolonSecondaryLabel = findViewInRoot(ViewIds.label_semicolon_secondary);
        apostropheSecondaryLabel = findViewInRoot(ViewIds.label_apostrophe_secondary);
        commaSecondaryLabel = findViewInRoot(ViewIds.label_comma_secondary);
        periodSecondaryLabel = findViewInRoot(ViewIds.label_period_secondary);
        slashSecondaryLabel = findViewInRoot(ViewIds.label_slash_secondary);

        // These two calls must follow the lookups above. toggleShift writes through every primary
        // and secondary label field and shiftButton, and toggleCaps uses capsButton and the letter
        // buttons. Each flips the inverted value read from prefs back to the stored one and paints
        // the matching labels.
        toggleShift();
        toggleCaps();

        // Touch listeners go on after the click listeners. Each one consumes its touches and calls
        // performClick only for short taps, so a tap on ctrl, alt or meta still reaches onClick
        // while a long hold does not.
        Button bt = findViewInRoot(ViewIds.key_ctrl);
        bt.setOnTouchListener(ctrlKeyListener = new PressClickListener(bt));
        // Shift reuses shiftButton. A tap toggles the latched shift through onClick, while holding
        // it sets shiftKeyListener.pressed, which sendKey treats like the latch.
        bt = shiftButton;
        bt.setOnTouchListener(shiftKeyListener = new PressClickListener(bt));
        bt = findViewInRoot(ViewIds.key_alt);
        bt.setOnTouchListener(altKeyListener = new PressClickListener(bt));

        // Meta is held as a plain View rather than a Button; PressClickListener only calls View
        // methods on it.
        View vw = findViewInRoot(ViewIds.key_meta);
        vw.setOnTouchListener(metaKeyListener = new PressClickListener(vw));
    }

    @Override
    public void onStart() {
        // Start of the period measured in onStop. elapsedRealtime is monotonic, so wall-clock
        // changes while the keyboard is open do not skew the figure.
        showStartTime = SystemClock.elapsedRealtime();

        super.onStart();
    }

    @Override
    public void onStop() {
        // Elapsed seconds, formatted to two decimals. A start at 10000 ms and a stop at 13250 ms
        // gives 3.25, reported as the string 3.25.
        double elapsed = (SystemClock.elapsedRealtime() - showStartTime) / 1000d;
        String s = String.format("%.2f", elapsed);

        WyTraceMgr.report(
                "OpenVirtualKeyboard",
                "success", WyTraceMgr.getCommonParams(),
                "FromPostLaunch", s
        );

        // Reset after the report; onStart sets it again before the next one.
        showStartTime = 0;

        super.onStop();
    }

    @Override
    public void dismissNow() {
        // Listeners are cleared first. From here on sendKey must not run, since it reads these
        // fields without a null check.
        ctrlKeyListener = metaKeyListener = shiftKeyListener = altKeyListener = null;

        Log.i("KeyboardDialog", "dismissNow " + this);
        FlutterPrefs prefs = FlutterPrefs.getInstance();

        // Saves the current latched states under the keys setupViews reads. setupViews loads them
        // inverted and lets the toggles flip them back to these values.
        prefs.putBoolean("keyboard_is_cpas_selected", capsSelected);
        prefs.putBoolean("keyboard_is_shift_selected", this.shiftSelected);

        // The layout is saved under the key show() restores from. With no movable layout, the
        // previously saved value is kept.
        if (movableLayout != null) {
            String layout = movableLayout.getCurrentLayout();
            FlutterPrefs.getInstance().putString("keyboard_movable_fl_layouts", layout);
        }

        // Runs as the final step, only after the latched states and the layout have been saved.
        dismissInternal(false);
    }

    @Override
    public void onClick(final View v) {
        // Feedback vibration runs for every click, including caps, shift, hotkey and close. A
        // click whose id matches none of the branches below only vibrates.
        VibrateUtil.startFeedbackVibration();

        final int id = v.getId();

        if (id == ViewIds.key_esc) {
            sendKey(KeyEvent.KEYCODE_ESCAPE);
        } else if (id == ViewIds.key_f1) {
            sendKey(KeyEvent.KEYCODE_F1);
        } else if (id == ViewIds.key_f2) {
            sendKey(KeyEvent.KEYCODE_F2);
        } else if (id == ViewIds.key_f3) {
            sendKey(KeyEvent.KEYCODE_F3);
        } else if (id == ViewIds.key_f4) {
            sendKey(KeyEvent.KEYCODE_F4);
        } else if (id == ViewIds.key_f5) {
            sendKey(KeyEvent.KEYCODE_F5);
        } else if (id == ViewIds.key_f6) {
            sendKey(KeyEvent.KEYCODE_F6);
        } else if (id == ViewIds.key_f7) {
            sendKey(KeyEvent.KEYCODE_F7);
        } else if (id == ViewIds.key_f8) {
            sendKey(KeyEvent.KEYCODE_F8);
        } else if (id == ViewIds.key_f9) {
            sendKey(KeyEvent.KEYCODE_F9);
        } else if (id == ViewIds.key_f10) {
            sendKey(KeyEvent.KEYCODE_F10);
        } else if (id == ViewIds.key_f11) {
            sendKey(KeyEvent.KEYCODE_F11);
        } else if (id == ViewIds.key_f12) {
            sendKey(KeyEvent.KEYCODE_F12);
        } else if (id == ViewIds.key_grave) {
            sendKey(KeyEvent.KEYCODE_GRAVE);
        } else if (id == ViewIds.key_1) {
            sendKey(KeyEvent.KEYCODE_1);
        } else if (id == ViewIds.key_2) {
            sendKey(KeyEvent.KEYCODE_2);
        } else if (id == ViewIds.key_3) {
            sendKey(KeyEvent.KEYCODE_3);
        } else if (id == ViewIds.key_4) {
            sendKey(KeyEvent.KEYCODE_4);
        } else if (id == ViewIds.key_5) {
            sendKey(KeyEvent.KEYCODE_5);
        } else if (id == ViewIds.key_6) {
            sendKey(KeyEvent.KEYCODE_6);
        } else if (id == ViewIds.key_7) {
            sendKey(KeyEvent.KEYCODE_7);
        } else if (id == ViewIds.key_8) {
            sendKey(KeyEvent.KEYCODE_8);
        } else if (id == ViewIds.key_9) {
            sendKey(KeyEvent.KEYCODE_9);
        } else if (id == ViewIds.key_0) {
            sendKey(KeyEvent.KEYCODE_0);
        } else if (id == ViewIds.key_minus) {
            sendKey(KeyEvent.KEYCODE_MINUS);
        } else if (id == ViewIds.key_equals) {
            sendKey(KeyEvent.KEYCODE_EQUALS);
        } else if (id == ViewIds.key_del) {
            sendKey(KeyEvent.KEYCODE_DEL);
        } else if (id == ViewIds.key_tab) {
            sendKey(KeyEvent.KEYCODE_TAB);
        } else if (id == ViewIds.key_q) {
            sendKey(KeyEvent.KEYCODE_Q);
        } else if (id == ViewIds.key_w) {
            sendKey(KeyEvent.KEYCODE_W);
        } else if (id == ViewIds.key_e) {
            sendKey(KeyEvent.KEYCODE_E);
        } else if (id == ViewIds.key_r) {
            sendKey(KeyEvent.KEYCODE_R);
        } else if (id == ViewIds.key_t) {
            sendKey(KeyEvent.KEYCODE_T);
        } else if (id == ViewIds.key_y) {
            sendKey(KeyEvent.KEYCODE_Y);
        } else if (id == ViewIds.key_u) {
            sendKey(KeyEvent.KEYCODE_U);
        } else if (id == ViewIds.key_i) {
            sendKey(KeyEvent.KEYCODE_I);
        } else if (id == ViewIds.key_o) {
            sendKey(KeyEvent.KEYCODE_O);
        } else if (id == ViewIds.key_p) {
            sendKey(KeyEvent.KEYCODE_P);
        } else if (id == ViewIds.key_left_bracket) {
            sendKey(KeyEvent.KEYCODE_LEFT_BRACKET);
        } else if (id == ViewIds.key_right_bracket) {
            sendKey(KeyEvent.KEYCODE_RIGHT_BRACKET);
        } else if (id == ViewIds.key_backslash) {
            sendKey(KeyEvent.KEYCODE_BACKSLASH);
        } else if (id == ViewIds.key_caps) {
            toggleCaps();
        } else if (id == ViewIds.key_a) {
            sendKey(KeyEvent.KEYCODE_A);
        } else if (id == ViewIds.key_s) {
            sendKey(KeyEvent.KEYCODE_S);
        } else if (id == ViewIds.key_d) {
            sendKey(KeyEvent.KEYCODE_D);
        } else if (id == ViewIds.key_f) {
            sendKey(KeyEvent.KEYCODE_F);
        } else if (id == ViewIds.key_g) {
            sendKey(KeyEvent.KEYCODE_G);
        } else if (id == ViewIds.key_h) {
            sendKey(KeyEvent.KEYCODE_H);
        } else if (id == ViewIds.key_j) {
            sendKey(KeyEvent.KEYCODE_J);
        } else if (id == ViewIds.key_k) {
            sendKey(KeyEvent.KEYCODE_K);
        } else if (id == ViewIds.key_l) {
            sendKey(KeyEvent.KEYCODE_L);
        } else if (id == ViewIds.key_semicolon) {
            sendKey(KeyEvent.KEYCODE_SEMICOLON);
        } else if (id == ViewIds.key_apostrophe) {
            sendKey(KeyEvent.KEYCODE_APOSTROPHE);
        } else if (id == ViewIds.key_enter) {
            sendKey(KeyEvent.KEYCODE_ENTER);
        } else if (id == ViewIds.key_shift) {
            toggleShift();
        } else if (id == ViewIds.key_z) {
            sendKey(KeyEvent.KEYCODE_Z);
        } else if (id == ViewIds.key_x) {
            sendKey(KeyEvent.KEYCODE_X);
        } else if (id == ViewIds.key_c) {
            sendKey(KeyEvent.KEYCODE_C);
        } else if (id == ViewIds.key_v) {
            sendKey(KeyEvent.KEYCODE_V);
        } else if (id == ViewIds.key_b) {
            sendKey(KeyEvent.KEYCODE_B);
        } else if (id == ViewIds.key_n) {
            sendKey(KeyEvent.KEYCODE_N);
        } else if (id == ViewIds.key_m) {
            sendKey(KeyEvent.KEYCODE_M);
        } else if (id == ViewIds.key_comma) {
            sendKey(KeyEvent.KEYCODE_COMMA);
        } else if (id == ViewIds.key_period) {
            sendKey(KeyEvent.KEYCODE_PERIOD);
        } else if (id == ViewIds.key_slash) {
            sendKey(KeyEvent.KEYCODE_SLASH);
        } else if (id == ViewIds.key_shift_right) {
            // Right shift bypasses sendKey. Its code goes as the first argument with every other
            // argument 0, so held modifiers and the caps state are not added.
            if (getPresenter() != null) {
                getPresenter().dispatchShortcutKeys(KeyEvent.KEYCODE_SHIFT_RIGHT, 0, 0, 0, 0, 0);
            }
        } else if (id == ViewIds.key_hotkey) {
            // The keyboard is dismissed, saving its state, before the presenter is asked to show
            // the "hotkey" dialog.
            dismissNow();

            if (getPresenter() != null) {
                getPresenter().showDialog("hotkey");
            }
        } else if (id == ViewIds.key_ctrl) {
            // Reached by a short tap on ctrl, whose listener has already cleared pressed. Ctrl is
            // therefore sent as the main key with no ctrl modifier, and meta and alt behave the
            // same way.
            sendKey(KeyEvent.KEYCODE_CTRL_LEFT);
        } else if (id == ViewIds.key_meta) {
            sendKey(KeyEvent.KEYCODE_META_LEFT);
        } else if (id == ViewIds.key_alt) {
            sendKey(KeyEvent.KEYCODE_ALT_LEFT);
        } else if (id == ViewIds.key_space) {
            sendKey(KeyEvent.KEYCODE_SPACE);
        } else if (id == ViewIds.key_up) {
            sendKey(KeyEvent.KEYCODE_DPAD_UP);
        } else if (id == ViewIds.key_down) {
            sendKey(KeyEvent.KEYCODE_DPAD_DOWN);
        } else if (id == ViewIds.key_left) {
            sendKey(KeyEvent.KEYCODE_DPAD_LEFT);
        } else if (id == ViewIds.key_right) {
            sendKey(KeyEvent.KEYCODE_DPAD_RIGHT);
        } else if (id == ViewIds.key_close) {
            // Close goes through dismissNow, so caps, shift and the layout are saved just as on
            // the hotkey path.
            dismissNow();
        }
    }

    // Sends the key together with the currently held modifiers and the caps lock state.
    public final void sendKey(int keyCode) {
        // Nothing is sent, and no modifier state is read, when there is no presenter.
        if (getPresenter() != null) {
            int shiftCode = 0;
            // Each modifier argument is either its left-side key code or 0. Holding ctrl and
            // tapping C with shift latched and caps off gives
            // dispatchShortcutKeys(KEYCODE_CTRL_LEFT, KEYCODE_SHIFT_LEFT, 0, 0, KEYCODE_C, 0).
            int ctrlCode = ctrlKeyListener.pressed ? KeyEvent.KEYCODE_CTRL_LEFT : 0;
            // Shift is added when it is held or latched. Sending a key does not clear the latch,
            // so shift stays on until it is tapped again.
            if (shiftKeyListener.pressed || shiftSelected) {
                shiftCode = KeyEvent.KEYCODE_SHIFT_LEFT;
            }
            // Caps lock goes as the META_CAPS_LOCK_ON meta-state flag in the last argument, not as
            // a key code like the other modifiers.
            getPresenter().dispatchShortcutKeys(ctrlCode, shiftCode, altKeyListener.pressed ? KeyEvent.KEYCODE_ALT_LEFT : 0, metaKeyListener.pressed ? KeyEvent.KEYCODE_META_LEFT : 0, keyCode, capsSelected ? KeyEvent.META_CAPS_LOCK_ON : 0
            );
        }
    }

    /**
     * Flips capsSelected and the caps button's selected state together, then recomputes
     * uppercaseMode and re-cases the letter keys. The symbol labels are left untouched.
     */
    public final void toggleCaps() {
        if (capsSelected) {
            capsButton.setSelected(false);
            capsSelected = false;
        } else {
            capsButton.setSelected(true);
            capsSelected = true;
        }

        // uppercaseMode must be updated before refreshKeyCaseLabels, which reads it.
        updateUppercase();

        refreshKeyCaseLabels();
    }

    /**
     * Derived from capsSelected and shiftSelected by updateUppercase, then read by
     * toggleButtonCase to choose the letter case.
     */
    public boolean uppercaseMode;

    // Caps lock and shift cancel each other out.
    public final void updateUppercase() {
        // The result is true only when exactly one of the two is on. Caps on with shift off gives
        // true, caps on with shift on gives false, and both off also gives false.
        uppercaseMode = false;

        if (capsSelected && shiftSelected) {
            uppercaseMode = false;
        } else if (capsSelected) {
            uppercaseMode = true;
        } else if (shiftSelected) {
            uppercaseMode = true;
        }
    }

    /**
     * Re-cases all 26 letter keys from their current text. The symbol keys are not touched,
     * because their text comes from the label fields set by toggleShift.
     */
    public final void refreshKeyCaseLabels() {
        toggleButtonCase(ViewIds.key_q);

        toggleButtonCase(ViewIds.key_w);
        toggleButtonCase(ViewIds.key_e);
        toggleButtonCase(ViewIds.key_r);
        toggleButtonCase(ViewIds.key_t);

        toggleButtonCase(ViewIds.key_y);
        toggleButtonCase(ViewIds.key_u);
        toggleButtonCase(ViewIds.key_i);
        toggleButtonCase(ViewIds.key_o);

        toggleButtonCase(ViewIds.key_p);

        toggleButtonCase(ViewIds.key_a);
        toggleButtonCase(ViewIds.key_s);
        toggleButtonCase(ViewIds.key_d);

        toggleButtonCase(ViewIds.key_f);
        toggleButtonCase(ViewIds.key_g);
        toggleButtonCase(ViewIds.key_h);
        toggleButtonCase(ViewIds.key_j);

        toggleButtonCase(ViewIds.key_k);
        toggleButtonCase(ViewIds.key_l);
        toggleButtonCase(ViewIds.key_z);
        toggleButtonCase(ViewIds.key_x);

        toggleButtonCase(ViewIds.key_c);
        toggleButtonCase(ViewIds.key_v);
        toggleButtonCase(ViewIds.key_b);
        toggleButtonCase(ViewIds.key_n);

        toggleButtonCase(ViewIds.key_m);
    }

    public final void toggleButtonCase(int id) {
        // Missing views and empty labels are skipped. The label is re-cased from its current text,
        // so a key showing q becomes Q when uppercaseMode is true and stays q otherwise, and
        // repeated calls in the same mode change nothing.
        Button bt = findViewInRoot(id);

        if (bt == null) {
            return;
        }

        String label = bt.getText().toString();
        if (TextUtils.isEmpty(label)) {
            return;
        }

        bt.setText(uppercaseMode ? label.toUpperCase() : label.toLowerCase());
    }

    /**
     * Arguments are positional in the field order: grave, 1 to 9, 0, minus, equals, left and right
     * bracket, backslash, semicolon, apostrophe, comma, period and slash. Swapping two arguments
     * puts a string on the wrong key without any error.
     */
    public final void setPrimaryLabels(
            String grave, String digit1, String digit2, String digit3, String digit4,
            String digit5, String digit6, String digit7, String digit8, String digit9,
            String digit0, String minus, String equals, String leftBracket, String rightBracket,
            String backslash, String semicolon, String apostrophe, String comma, String period,
            String slash) {
        gravePrimaryLabel.setText(grave);
        digit1PrimaryLabel.setText(digit1);
        digit2PrimaryLabel.setText(digit2);
        digit3PrimaryLabel.setText(digit3);
        digit4PrimaryLabel.setText(digit4);
        digit5PrimaryLabel.setText(digit5);
        digit6PrimaryLabel.setText(digit6);
        digit7PrimaryLabel.setText(digit7);
        digit8PrimaryLabel.setText(digit8);
        digit9PrimaryLabel.setText(digit9);
        digit0PrimaryLabel.setText(digit0);
        minusPrimaryLabel.setText(minus);
        equalsPrimaryLabel.setText(equals);
        leftBracketPrimaryLabel.setText(leftBracket);
        rightBracketPrimaryLabel.setText(rightBracket);
        backslashPrimaryLabel.setText(backslash);
        semicolonPrimaryLabel.setText(semicolon);
        apostrophePrimaryLabel.setText(apostrophe);
        commaPrimaryLabel.setText(comma);
        periodPrimaryLabel.setText(period);
        slashPrimaryLabel.setText(slash);
    }

    /**
     * Uses the same 21-argument order as setPrimaryLabels, but writes the secondary label fields.
     */
    public final void setSecondaryLabels(
            String grave, String digit1, String digit2, String digit3, String digit4,
            String digit5, String digit6, String digit7, String digit8, String digit9,
            String digit0, String minus, String equals, String leftBracket, String rightBracket,
            String backslash, String semicolon, String apostrophe, String comma, String period,
            String slash) {
        graveSecondaryLabel.setText(grave);
        digit1SecondaryLabel.setText(digit1);
        digit2SecondaryLabel.setText(digit2);
        digit3SecondaryLabel.setText(digit3);
        digit4SecondaryLabel.setText(digit4);
        digit5SecondaryLabel.setText(digit5);
        digit6SecondaryLabel.setText(digit6);
        digit7SecondaryLabel.setText(digit7);
        digit8SecondaryLabel.setText(digit8);
        digit9SecondaryLabel.setText(digit9);
        digit0SecondaryLabel.setText(digit0);
        minusSecondaryLabel.setText(minus);
        equalsSecondaryLabel.setText(equals);
        leftBracketSecondaryLabel.setText(leftBracket);
        rightBracketSecondaryLabel.setText(rightBracket);
        backslashSecondaryLabel.setText(backslash);
        semicolonSecondaryLabel.setText(semicolon);
        apostropheSecondaryLabel.setText(apostrophe);
        commaSecondaryLabel.setText(comma);
        periodSecondaryLabel.setText(period);
        slashSecondaryLabel.setText(slash);
    }

    /**
     * Needs getActivity() to be non-null for the string lookups, and needs every label field and
     * shiftButton already fetched by setupViews. Each call flips shiftSelected exactly once,
     * setting the flag in whichever branch runs.
     */
    public final void toggleShift() {
        if (shiftSelected) {
            // Unlatching shift puts the shifted strings in the secondary labels and the plain ones
            // in the primary labels. With shift latched, label_1_shifted is primary and label_1
            // secondary; after this branch they swap.
            setSecondaryLabels(
                    getActivity().getString(StringIds.label_grave_shifted),
                    getActivity().getString(StringIds.label_1_shifted),
                    getActivity().getString(StringIds.label_2_shifted),
                    getActivity().getString(StringIds.label_3_shifted),
                    getActivity().getString(StringIds.label_4_shifted),
                    getActivity().getString(StringIds.label_5_shifted),
                    getActivity().getString(StringIds.label_6_shifted),
                    getActivity().getString(StringIds.label_7_shifted),
                    getActivity().getString(StringIds.label_8_shifted),
                    getActivity().getString(StringIds.label_9_shifted),

                    getActivity().getString(StringIds.label_0_shifted),
                    getActivity().getString(StringIds.label_minus_shifted),
                    getActivity().getString(StringIds.label_equals_shifted),
                    getActivity().getString(StringIds.label_left_bracket_shifted),
                    getActivity().getString(StringIds.label_right_bracket_shifted),

                    getActivity().getString(StringIds.label_backslash_shifted),
                    getActivity().getString(StringIds.label_semicolon_shifted),
                    getActivity().getString(StringIds.label_apostrophe_shifted),
                    getActivity().getString(StringIds.label_comma_shifted),
                    getActivity().getString(StringIds.label_period_shifted),

                    getActivity().getString(StringIds.label_slash_shifted)
            );

            setPrimaryLabels(
                    getActivity().getString(StringIds.label_grave),
                    getActivity().getString(StringIds.label_1),
                    getActivity().getString(StringIds.label_2),
                    getActivity().getString(StringIds.label_3),
                    getActivity().getString(StringIds.label_4),
                    getActivity().getString(StringIds.label_5),
                    getActivity().getString(StringIds.label_6),
                    getActivity().getString(StringIds.label_7),
                    getActivity().getString(StringIds.label_8),
                    getActivity().getString(StringIds.label_9),

                    getActivity().getString(StringIds.label_0),
                    getActivity().getString(StringIds.label_minus),
                    getActivity().getString(StringIds.label_equals),
                    getActivity().getString(StringIds.label_left_bracket),
                    getActivity().getString(StringIds.label_right_bracket),
                    getActivity().getString(StringIds.label_backslash),

                    getActivity().getString(StringIds.label_semicolon),
                    getActivity().getString(StringIds.label_apostrophe),
                    getActivity().getString(StringIds.label_comma),
                    getActivity().getString(StringIds.label_period),
                    getActivity().getString(StringIds.label_slash)
            );

            shiftButton.setSelected(false);
            shiftSelected = false;
        } else {
            // Latching shift is the mirror case: plain strings move to the secondary labels and
            // shifted strings to the primary labels.
            setSecondaryLabels(
                    getActivity().getString(StringIds.label_grave),
                    getActivity().getString(StringIds.label_1),
                    getActivity().getString(StringIds.label_2),
                    getActivity().getString(StringIds.label_3),
                    getActivity().getString(StringIds.label_4),
                    getActivity().getString(StringIds.label_5),
                    getActivity().getString(StringIds.label_6),
                    getActivity().getString(StringIds.label_7),
                    getActivity().getString(StringIds.label_8),
                    getActivity().getString(StringIds.label_9),

                    getActivity().getString(StringIds.label_0),
                    getActivity().getString(StringIds.label_minus),
                    getActivity().getString(StringIds.label_equals),
                    getActivity().getString(StringIds.label_left_bracket),
                    getActivity().getString(StringIds.label_right_bracket),
                    getActivity().getString(StringIds.label_backslash),

                    getActivity().getString(StringIds.label_semicolon),
                    getActivity().getString(StringIds.label_apostrophe),
                    getActivity().getString(StringIds.label_comma),
                    getActivity().getString(StringIds.label_period),
                    getActivity().getString(StringIds.label_slash)
            );

            setPrimaryLabels(
                    getActivity().getString(StringIds.label_grave_shifted),
                    getActivity().getString(StringIds.label_1_shifted),
                    getActivity().getString(StringIds.label_2_shifted),
                    getActivity().getString(StringIds.label_3_shifted),
                    getActivity().getString(StringIds.label_4_shifted),
                    getActivity().getString(StringIds.label_5_shifted),
                    getActivity().getString(StringIds.label_6_shifted),
                    getActivity().getString(StringIds.label_7_shifted),
                    getActivity().getString(StringIds.label_8_shifted),
                    getActivity().getString(StringIds.label_9_shifted),

                    getActivity().getString(StringIds.label_0_shifted),
                    getActivity().getString(StringIds.label_minus_shifted),
                    getActivity().getString(StringIds.label_equals_shifted),
                    getActivity().getString(StringIds.label_left_bracket_shifted),
                    getActivity().getString(StringIds.label_right_bracket_shifted),
                    getActivity().getString(StringIds.label_backslash_shifted),
                    getActivity().getString(StringIds.label_semicolon_shifted),
                    getActivity().getString(StringIds.label_apostrophe_shifted),
                    getActivity().getString(StringIds.label_comma_shifted),
                    getActivity().getString(StringIds.label_period_shifted),

                    getActivity().getString(StringIds.label_slash_shifted)
            );

            shiftButton.setSelected(true);
            shiftSelected = true;
        }

        // Shift also affects letter case, so the letter keys are re-cased here just as in
        // toggleCaps.
        updateUppercase();

        refreshKeyCaseLabels();
    }

}
