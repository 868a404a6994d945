/*
 * Shows a bottom sheet that lists the file transfer tasks held by the OssTransferManager
 * singleton, split into a send tab backed by uploadTasks and a receive tab backed by
 * downloadTasks, each tab with its own filter. onCreate binds the views and registers a listener
 * on the manager so that added or removed tasks update the open list. onStart resets the upload
 * and receive flags, sizes the tab indicator after layout and asks the manager for the strategy
 * that re-enables the buttons. Tab switches, filter taps and strategy results all lead to
 * refreshList, which rebuilds a FileListAdapter from a filtered copy of the current tab's list.
 */
package app.stream.dialog;

import app.file.ops.FileOperation;
import app.file.ops.OssTransferManager;
import app.device.AdbShellChannel;
import app.device.ScreenSizeUtil;
import app.device.StreamControl;
import app.device.VibrateUtil;
import app.resource.ids.DrawableIds;
import app.resource.ids.LayoutIds;
import app.resource.ids.StringIds;
import app.resource.ids.ViewIds;
import app.ui.popup.OperationsPopup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps its state in public fields that its listener, adapter and popup read; the view fields stay
 * null until onCreate has run.
 */
public class FileTransferDialog extends com.google.android.material.bottomsheet.BottomSheetDialog {

    private static final String TAG = "FileTransferDialog";

    /**
     * Selected tab: 0 is the send tab backed by uploadTasks, and any other value is the receive
     * tab backed by downloadTasks. It changes only when a switchTab animation ends.
     */
    public int currentTab = 0;
    /**
     * Filter mode for each tab, indexed by currentTab so each tab keeps its own choice: 0 shows
     * every task, 1 keeps tasks whose isVisible() is true, and 2 keeps those where it is false.
     */
    public final int[] filterModes = new int[2];
    /**
     * True while the indicator animation runs; switchTab ignores taps until onAnimationEnd clears
     * it.
     */
    public boolean animating = false;
    /**
     * Gates the upload and receive buttons; both flags are reset to false in every onStart and are
     * set only by a strategy check that reports no error.
     */
    public boolean uploadAllowed = false;
    public boolean receiveAllowed = false;

    public RecyclerView fileList;

    public TextView sendTabText;
    public TextView receiveTabText;
    public View indicatorView;
    public TextView filterAllTab;
    public TextView filterCompletedTab;
    public TextView filterActiveTab;
    public ImageView closeButton;
    public View moreButton;
    public View uploadButton;
    public View receiveButton;
    public ImageView uploadIcon;
    public TextView uploadLabel;
    public ImageView receiveIcon;
    public TextView receiveLabel;
    public OperationsPopup moreMenu;
    /**
     * Adapter currently attached to fileList, replaced on every refreshList; it is null until the
     * first refresh, and the manager callbacks then fall back to refreshList.
     */
    public FileListAdapter adapter;

    public FileTransferDialog(Context context) {
        super(context);
    }


    /**
     * The tab and filter handlers pass fixed indexes: 0 and 1 for the tabs, 0 to 2 for the
     * filters, matching the values kept in currentTab and filterModes.
     */
    private void onSendTabClick(View v) {
        switchTab(0);
    }

    private void onReceiveTabClick(View v) {
        switchTab(1);
    }

    private void onFilterAllClick(View v) {
        setFilterMode(0);
    }

    private void onFilterCompletedClick(View v) {
        setFilterMode(1);
    }

    private void onFilterActiveClick(View v) {
        setFilterMode(2);
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    /**
     * Opens the system document picker for any number of files of any type, once upload is allowed
     * and storage permission is held. The activity is reached through its static current instance
     * and its dialog manager; if any of these, the weak reference or the picker launcher is
     * missing, the tap does nothing. Without permission the tap only asks the activity to request
     * it and then ends. When upload is not allowed, a toast shows the appId string instead.
     */
    public final void onUploadClick(View v) {
        if (uploadAllowed) {
            StreamViewActivity activity = StreamViewActivity.currentInstance;
            DialogManager manager = activity != null ? activity.dialogManager : null;
            if (manager != null) {
                if (OssTransferManager.getInstance().hasStoragePermission(getContext())) {
                    WeakReference<StreamViewActivity> activityRef = manager.activityRef;
                    if (activityRef != null && activityRef.get() != null) {
                        StreamViewActivity streamViewActivity = manager.activityRef.get();
                        if (streamViewActivity.filePickerLauncher != null) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            intent.setType("*/*");
                            streamViewActivity.filePickerLauncher.launch(intent);
                            return;
                        }
                        return;
                    }
                    return;
                }
                WeakReference<StreamViewActivity> activityRef = manager.activityRef;
                if (activityRef != null && activityRef.get() != null) {
                    manager.activityRef.get().requestStoragePermission();
                    return;
                }
                return;
            }
            return;
        }
        String appId = getContext().getString(StringIds.appId);
        VibrateUtil.showToast(getContext().getApplicationContext(), appId);
    }

    /**
     * Uses the same gating as onUploadClick. With permission, it shows the manager's notice dialog
     * and fills in its title, status text and message. startFetch runs only from the notice
     * dialog's negative listener, never directly from this tap.
     */
    public final void onReceiveClick(View v) {
        if (receiveAllowed) {
            StreamViewActivity activity = StreamViewActivity.currentInstance;
            DialogManager manager = activity != null ? activity.dialogManager : null;
            if (manager != null) {
                if (OssTransferManager.getInstance().hasStoragePermission(getContext())) {
                    manager.showDialog("notice");
                    NoticeDialog noticeDialog = manager.noticeDialog;
                    noticeDialog.setHint(null);
                    noticeDialog.setTitle(manager.getActivity().getString(StringIds.receive_notice_title));
                    String message = manager.getActivity().getString(StringIds.receive_notice_message);
                    // statusView may be null, so the body text is set only when that view exists.
                    TextView statusView = noticeDialog.statusView;
                    if (statusView != null) {
                        statusView.setText(message);
                    }
                    noticeDialog.setMessage(manager.getActivity().getString(StringIds.receive_notice_action));
                    noticeDialog.negativeListener = () -> {
                        OssTransferManager.getInstance().startFetch();
                    };
                    return;
                }
                WeakReference<StreamViewActivity> activityRef = manager.activityRef;
                if (activityRef != null && activityRef.get() != null) {
                    manager.activityRef.get().requestStoragePermission();
                    return;
                }
                return;
            }
            return;
        }
        String appId = getContext().getString(StringIds.appId);
        VibrateUtil.showToast(getContext().getApplicationContext(), appId);
    }

    /**
     * The popup is built once and then reused. Its mode is set from currentTab on every tap, so
     * the menu matches the tab showing at that moment.
     */
    public final void onMoreClick(View v) {
        if (moreMenu == null) {
            moreMenu = new OperationsPopup(getContext());
            moreMenu.listener = this::onMenuAction;
        }
        moreMenu.mode = currentTab;
        moreMenu.show(v);
    }

    /**
     * FILE_DELETE_ALL refreshes every task of the current tab. The two open operations send a
     * shell command that opens a device folder, and only while the channel is connected.
     */
    public final void onMenuAction(FileOperation op) {
        switch (op) {
            case FILE_DELETE_ALL:
                // Picks the same manager list that refreshList shows for the current tab; the
                // tab's filter is not applied here.
                List<StreamControl> tasks = currentTab == 0 ?
                        OssTransferManager.getInstance().uploadTasks : OssTransferManager.getInstance().downloadTasks;
                if (!tasks.isEmpty()) {
                    for (StreamControl item : tasks) {
                        item.refresh();
                    }
                }
                break;
            case OPEN_UPLOAD_FILE:
                AdbShellChannel instance = AdbShellChannel.getInstance();
                if (instance.connected) {
                    // Each request takes a fresh id from nextId and stores it in rawDumpId before
                    // buildJson wraps the command with that id.
                    instance.rawDumpId = instance.nextId();
                    // Shell command that starts the platform documents UI on the primary:received
                    // directory; each backslash-newline pair inside the string acts as a shell
                    // line continuation.
                    String receivedDirCommand = "am start -a android.intent.action.VIEW \\\n"
                            + "-d content://com.android.externalstorage.documents/document/primary:received \\\n"
                            + "-t \"vnd.android.document/directory\" \\\n"
                            + "-n com.android.documentsui/.files.FilesActivity \\\n"
                            + "--es \"android.intent.extra.RETURN_RESULT\" \"true\" \\\n"
                            + "--user 0 \\\n"
                            + "--activity-clear-top \\\n"
                            + "--activity-reorder-to-front \\\n"
                            + "--activity-clear-task";

                    // buildJson can return null, and then nothing is sent and only a log line
                    // records it. Otherwise the log records the code returned by sendString
                    // together with the payload.
                    String jsonCommand = instance.buildJson(instance.rawDumpId, receivedDirCommand);
                    if (jsonCommand == null) {
                        com.aliyun.wuying.sdlog.Log.i("AspAdbUtil", "Open received file Data is null");
                    } else {
                        com.aliyun.wuying.sdlog.Log.i("AspAdbUtil", "Open received file Code = " + instance.sendString(jsonCommand).getValue() + " | data:" + jsonCommand);
                    }
                }
                break;
            case OPEN_DOWNLOAD_FILE:
                AdbShellChannel adbChannel = AdbShellChannel.getInstance();
                if (adbChannel.connected) {
                    // Follows the same steps as the upload case, but aims at the primary:send
                    // directory.
                    adbChannel.rawDumpId = adbChannel.nextId();
                    String sendDirCommand = "am start -a android.intent.action.VIEW \\\n"
                            + "-d content://com.android.externalstorage.documents/document/primary:send \\\n"
                            + "-t \"vnd.android.document/directory\" \\\n"
                            + "-n com.android.documentsui/.files.FilesActivity \\\n"
                            + "--es \"android.intent.extra.RETURN_RESULT\" \"true\" \\\n"
                            + "--user 0 \\\n"
                            + "--activity-clear-top \\\n"
                            + "--activity-reorder-to-front \\\n"
                            + "--activity-clear-task";
                    String jsonCommand = adbChannel.buildJson(adbChannel.rawDumpId, sendDirCommand);
                    if (jsonCommand == null) {
                        com.aliyun.wuying.sdlog.Log.i("AspAdbUtil", "Open send file Data is null");
                    } else {
                        com.aliyun.wuying.sdlog.Log.i("AspAdbUtil", "Open send file Code = " + adbChannel.sendString(jsonCommand).getValue() + " | data:" + jsonCommand);
                    }
                }
                break;
            default:break;
        }
        // The popup closes after every operation, including one that did nothing because the
        // channel was not connected.
        moreMenu.dismiss();
    }

    /**
     * Callback of checkStrategyAsync. On success, both flags take the reported values and the
     * buttons are redrawn. On error, the flags keep the false values set in onStart and only the
     * message is logged.
     */
    private void onStrategyResult(boolean upload, boolean receive, String errMsg) {
        if (errMsg == null) {
            uploadAllowed = upload;
            receiveAllowed = receive;
            updatePermissionViews();
        } else {
            Log.e(TAG, "checkStrategy -> " + errMsg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        View dialogView = findViewById(ViewIds.dialog_root);
        if (dialogView != null) {
            dialogView.setBackgroundResource(android.R.color.transparent);
        }

        // Every lookup must happen here, before onStart, because onStart, the click handlers and
        // refreshList use these fields without null checks.
        sendTabText = findViewById(ViewIds.tab_send_label);
        receiveTabText = findViewById(ViewIds.tab_receive_label);
        indicatorView = findViewById(ViewIds.tab_indicator);
        filterAllTab = findViewById(ViewIds.filter_all_label);
        filterCompletedTab = findViewById(ViewIds.filter_complete_label);
        filterActiveTab = findViewById(ViewIds.filter_progress_label);
        closeButton = findViewById(ViewIds.close_btn);
        fileList = findViewById(ViewIds.file_list);
        moreButton = findViewById(ViewIds.history_btn);
        uploadButton = findViewById(ViewIds.upload_btn);
        uploadLabel = findViewById(ViewIds.upload_label);
        uploadIcon = findViewById(ViewIds.upload_icon);
        receiveButton = findViewById(ViewIds.download_btn);
        receiveIcon = findViewById(ViewIds.download_icon);
        receiveLabel = findViewById(ViewIds.download_label);

        sendTabText.setOnClickListener(v -> onSendTabClick(v));
        receiveTabText.setOnClickListener(v -> onReceiveTabClick(v));
        filterAllTab.setOnClickListener(v -> onFilterAllClick(v));
        filterCompletedTab.setOnClickListener(v -> onFilterCompletedClick(v));
        filterActiveTab.setOnClickListener(v -> onFilterActiveClick(v));
        closeButton.setOnClickListener(v -> onCloseClick(v));
        moreButton.setOnClickListener(v -> onMoreClick(v));
        fileList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Row spacing comes from SpacingItemDecoration, using a 12 dp value converted to pixels by
        // ScreenSizeUtil.
        fileList.addItemDecoration(new SpacingItemDecoration(ScreenSizeUtil.dpToPxScaled(12.0F)));
        uploadButton.setOnClickListener(v -> onUploadClick(v));
        receiveButton.setOnClickListener(v -> onReceiveClick(v));

        // The dialog installs itself as the manager's single listener field and replaces any
        // earlier one, so only the most recently created dialog receives task events.
        OssTransferManager.getInstance().listener = new DialogListener() {

            @Override
            public void onTaskRemoved(int type, StreamControl task) {
                // With an adapter, the task is removed from the rows if they hold it and is
                // ignored otherwise. Without an adapter, the list is rebuilt from the manager.
                if (adapter != null) {
                    int index = adapter.tasks.indexOf(task);
                    if (index >= 0) {
                        adapter.removeItem(index);
                        return;
                    }
                    return;
                }
                refreshList();
            }

            @Override
            public void onTaskAdded(int type, boolean addToTop, StreamControl task) {
                // Tasks that belong to the other tab are skipped. Under filter mode 2 new tasks
                // are not inserted, and a task already in the rows is not added twice, which keeps
                // the indexOf lookup in addTask pointing at the new row.
                if (isTaskVisible(FileTransferDialog.this, task)) {
                    if (adapter != null) {
                        if (filterModes[currentTab] == 2 || adapter.tasks.indexOf(task) >= 0) {
                            return;
                        }
                        adapter.addTask(addToTop, task);
                    } else {
                        refreshList();
                    }
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both flags start false on every show, so the buttons stay disabled until the
        // asynchronous strategy check answers.
        receiveAllowed = false;
        uploadAllowed = false;
        // Label widths and positions are zero before layout, so the indicator is placed on the
        // first layout pass in which the send label has a width. The listener then removes itself,
        // so it runs once per onStart.
        sendTabText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (sendTabText.getWidth() > 0) {
                    sendTabText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    ViewGroup.LayoutParams params = indicatorView.getLayoutParams();
                    // Repeats the end state of switchTab without animation: the selected label
                    // gets the highlight color, and the indicator moves under it and takes its
                    // width. Example: with the receive tab active and its label at x 320 and 180
                    // wide, the indicator is translated to 320 and made 180 wide.
                    if (currentTab == 0) {
                        sendTabText.setTextColor(Color.parseColor("#0075FF"));
                        receiveTabText.setTextColor(Color.parseColor("#474A52"));
                        indicatorView.setTranslationX(0f);
                        params.width = sendTabText.getWidth();
                    } else {
                        sendTabText.setTextColor(Color.parseColor("#474A52"));
                        receiveTabText.setTextColor(Color.parseColor("#0075FF"));
                        params.width = receiveTabText.getWidth();
                        indicatorView.setTranslationX(receiveTabText.getX());
                    }
                    indicatorView.setLayoutParams(params);
                    updateFilterTabStyle(filterModes[currentTab]);
                    // The first list build for this show happens here, after the sizes are known.
                    refreshList();
                }
            }
        });

        // The strategy result may arrive later; the updatePermissionViews call right after it
        // draws the disabled state from the flags that were just reset.
        OssTransferManager.getInstance().checkStrategyAsync((uploadAllowed, receiveAllowed, errMsg) -> onStrategyResult(uploadAllowed, receiveAllowed, errMsg));
        updatePermissionViews();
        // Opens the sheet fully expanded rather than at its peek height.
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        Log.i(TAG, "onStart");
    }

    /**
     * Animates the indicator's translationX over 200 ms, to 0 for tab 0 or to the receive label's
     * x for any other index. The tab, label colors, indicator width, filter styling and list
     * change only when the animation ends. During the slide, currentTab still holds the old tab,
     * so a filter tap in that window applies to the old tab.
     */
    public final void switchTab(int tabIndex) {
        if (animating) {
            return;
        }
        ObjectAnimator animator;
        if (tabIndex == 0) {
            animator = ObjectAnimator.ofFloat(indicatorView, "translationX", 0.0f);
        } else {
            animator = ObjectAnimator.ofFloat(indicatorView, "translationX", receiveTabText.getX());
        }
        animator.setDuration(200L);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                currentTab = tabIndex;
                ViewGroup.LayoutParams params = indicatorView.getLayoutParams();
                if (currentTab == 0) {
                    sendTabText.setTextColor(Color.parseColor("#0075FF"));
                    receiveTabText.setTextColor(Color.parseColor("#474A52"));
                    params.width = sendTabText.getWidth();
                } else {
                    sendTabText.setTextColor(Color.parseColor("#474A52"));
                    receiveTabText.setTextColor(Color.parseColor("#0075FF"));
                    params.width = receiveTabText.getWidth();
                }
                indicatorView.setLayoutParams(params);
                // The filter styling is redrawn from the new tab's stored mode, because each tab
                // keeps its own mode.
                updateFilterTabStyle(filterModes[currentTab]);
                refreshList();
                animating = false;
            }
        });
        // The flag is set before start, so a second tap that arrives before the animation ends is
        // dropped.
        animating = true;
        animator.start();
    }

    /**
     * Highlights the filter label for mode 0, 1 or 2 and clears the other two; any other mode
     * leaves all labels as they were. Mode 1 uses a plain white ColorDrawable, while modes 0 and 2
     * use drawable resources.
     */
    public final void updateFilterTabStyle(int mode) {
        switch (mode) {
            case 0:
                filterAllTab.setTextColor(Color.parseColor("#0075FF"));
                filterCompletedTab.setTextColor(Color.parseColor("#474A52"));
                filterActiveTab.setTextColor(Color.parseColor("#474A52"));
                filterAllTab.setBackgroundResource(DrawableIds.button_blue_background);
                filterCompletedTab.setBackground(null);
                filterActiveTab.setBackground(null);
                break;
            case 1:
                filterCompletedTab.setTextColor(Color.parseColor("#0075FF"));
                filterAllTab.setTextColor(Color.parseColor("#474A52"));
                filterActiveTab.setTextColor(Color.parseColor("#474A52"));
                filterCompletedTab.setBackground(new ColorDrawable(Color.WHITE));
                filterAllTab.setBackground(null);
                filterActiveTab.setBackground(null);
                break;
            case 2:
                filterActiveTab.setTextColor(Color.parseColor("#0075FF"));
                filterAllTab.setTextColor(Color.parseColor("#474A52"));
                filterCompletedTab.setTextColor(Color.parseColor("#474A52"));
                filterActiveTab.setBackgroundResource(DrawableIds.button_blue_background_end);
                filterCompletedTab.setBackground(null);
                filterAllTab.setBackground(null);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the mode for the current tab only, so switching tabs later restores each tab's own
     * filter.
     */
    public final void setFilterMode(int mode) {
        filterModes[currentTab] = mode;
        updateFilterTabStyle(mode);
        refreshList();
    }

    /**
     * Styles each button from its own flag: the enabled drawable and highlight color when allowed,
     * the disabled drawable and gray otherwise. Only an icon that is a VectorDrawable is tinted;
     * other drawable types keep their colors. The buttons still take taps when they look disabled,
     * and the click handlers then show the toast.
     */
    public final void updatePermissionViews() {
        if (uploadAllowed) {
            uploadButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), DrawableIds.button_background));
            uploadLabel.setTextColor(Color.parseColor("#0075FF"));
            Drawable icon = uploadIcon.getDrawable();
            if (icon instanceof VectorDrawable) {
                icon.setTint(Color.parseColor("#0075FF"));
            }
        } else {
            uploadButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), DrawableIds.bg_disabled));
            uploadLabel.setTextColor(Color.GRAY);
            Drawable icon = uploadIcon.getDrawable();
            if (icon instanceof VectorDrawable) {
                icon.setTint(Color.GRAY);
            }
        }
        if (receiveAllowed) {
            receiveButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), DrawableIds.button_background));
            receiveLabel.setTextColor(Color.parseColor("#0075FF"));
            Drawable icon = receiveIcon.getDrawable();
            if (icon instanceof VectorDrawable) {
                icon.setTint(Color.parseColor("#0075FF"));
                return;
            }
            return;
        }
        receiveButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), DrawableIds.bg_disabled));
        receiveLabel.setTextColor(Color.GRAY);
        Drawable icon = receiveIcon.getDrawable();
        if (icon instanceof VectorDrawable) {
            icon.setTint(Color.GRAY);
        }
    }

    /**
     * Copies the current tab's list from the manager, so filtering never changes the manager's
     * lists, then drops entries according to the tab's filter mode. Example: with tasks A and B
     * where only A reports isVisible() true, mode 0 shows both, mode 1 shows A and mode 2 shows B.
     * Every call creates a new adapter, so the callbacks must compare against adapter.tasks, not
     * the manager lists.
     */
    public final void refreshList() {
        int tabIndex = currentTab;
        int filterMode = filterModes[tabIndex];

        List<StreamControl> list = new ArrayList<>();
        OssTransferManager source = OssTransferManager.getInstance();
        if (tabIndex == 0) {
            list.addAll(source.uploadTasks);
        } else {
            list.addAll(source.downloadTasks);
        }

        if (!list.isEmpty()) {
            if (filterMode == 1) {
                Iterator<StreamControl> iterator = list.iterator();
                while (iterator.hasNext()) {
                    StreamControl task = iterator.next();
                    if (!task.isVisible()) {
                        iterator.remove();
                    }
                }
            } else if (filterMode == 2) {
                Iterator<StreamControl> iterator = list.iterator();
                while (iterator.hasNext()) {
                    StreamControl task = iterator.next();
                    if (task.isVisible()) {
                        iterator.remove();
                    }
                }
            }
        }

        fileList.setVisibility(View.VISIBLE);
        adapter = new FileListAdapter(list);
        fileList.setAdapter(adapter);
    }

    /**
     * The manager's listener; the manager reaches the dialog through it.
     */
    public abstract class DialogListener implements OssTransferManager.TransferListener {
        /**
         * Gives the manager access to the enclosing dialog; because DialogListener is a non-static
         * inner class, each instance is tied to the dialog that created it.
         */
        public final FileTransferDialog dialog = FileTransferDialog.this;

        public abstract void onTaskAdded(int type, boolean addToTop, StreamControl task);

        public abstract void onTaskRemoved(int type, StreamControl task);
    }

    /**
     * Returns true when the task belongs to the manager list shown by the dialog's current tab,
     * whatever that tab's filter is.
     */
    public static boolean isTaskVisible(FileTransferDialog dialog, StreamControl task) {
        if (dialog.currentTab == 0) {
            return OssTransferManager.getInstance().uploadTasks.contains(task);
        }
        return OssTransferManager.getInstance().downloadTasks.contains(task);
    }

    /**
     * Keeps its own copy of the tasks and shows one placeholder row when that copy is empty;
     * addTask and removeItem lock on the list while they change it.
     */
    public static class FileListAdapter extends RecyclerView.Adapter {
        public final List<StreamControl> tasks = new ArrayList<>();

        /**
         * The items are copied, so later changes to the caller's list do not reach the rows.
         */
        public FileListAdapter(List<StreamControl> items) {
            this.tasks.addAll(items);
        }

        // An empty list still shows one placeholder row.
        @Override
        public int getItemCount() {
            return tasks.isEmpty() ? 1 : tasks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_file, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTask((FileViewHolder) holder, position);
        }

        /**
         * When the first payload element equals "Progress", only the status, the done text and the
         * progress views are updated. No payload, or any other payload, rebinds the whole row.
         * updateItem is the route for sending such a payload.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            FileViewHolder h = (FileViewHolder) holder;
            if (tasks.isEmpty()) {
                h.contentGroup.setVisibility(View.GONE);
                h.emptyGroup.setVisibility(View.VISIBLE);
            } else {
                h.contentGroup.setVisibility(View.VISIBLE);
                h.emptyGroup.setVisibility(View.GONE);
                if (payloads.isEmpty()) {
                    bindTask(h, position);
                } else if ("Progress".equals(payloads.get(0))) {
                    StreamControl task = tasks.get(position);
                    h.setStatus(task.getStatus());
                    if (task.isMuted()) {
                        h.doneText.setVisibility(View.VISIBLE);
                    } else {
                        h.doneText.setVisibility(View.GONE);
                    }
                    if (task.isRecording() && !task.isMuted()) {
                        if (task.getLevel() < 100) {
                            h.doneText.setVisibility(View.GONE);
                            h.progressGroup.setVisibility(View.VISIBLE);
                            h.progressBar.setProgress(task.getLevel());
                            h.progressText.setText(task.getLevel() + "%");
                        } else {
                            h.progressGroup.setVisibility(View.GONE);
                        }
                    } else {
                        h.progressGroup.setVisibility(View.GONE);
                    }
                } else {
                    bindTask(h, position);
                }
            }
        }

        /**
         * Binds every part of a row from the task at position, or shows the placeholder when the
         * list is empty.
         */
        public void bindTask(FileViewHolder holder, int position) {
            if (tasks.isEmpty()) {
                holder.contentGroup.setVisibility(View.GONE);
                holder.emptyGroup.setVisibility(View.VISIBLE);
                return;
            }
            holder.contentGroup.setVisibility(View.VISIBLE);
            holder.emptyGroup.setVisibility(View.GONE);
            StreamControl task = tasks.get(position);

            // getMode supplies the image resource; the cache skips setImageResource when the
            // recycled holder already shows that image. A value of 0 equals the initial cache and
            // sets no image.
            int icon = task.getMode();
            if (icon != holder.cachedIconRes) {
                holder.cachedIconRes = icon;
                holder.iconView.setImageResource(icon);
            }

            // The name is cached the same way, so an unchanged name causes no new setText.
            String name = task.getSessionId();
            String cachedName = holder.cachedName;
            if (cachedName == null) {
                holder.cachedName = name;
                holder.nameView.setText(name);
            } else if (!cachedName.equals(name)) {
                holder.cachedName = name;
                holder.nameView.setText(name);
            }

            holder.setStatus(task.getStatus());
            // doneText follows isMuted. The progress group below appears only when isRecording is
            // true, isMuted is false and getLevel is under 100. Example: level 42 shows the bar at
            // 42 with the text "42%", while level 100 hides the group.
            if (task.isMuted()) {
                holder.doneText.setVisibility(View.VISIBLE);
            } else {
                holder.doneText.setVisibility(View.GONE);
            }

            if (task.isRecording() && !task.isMuted()) {
                if (task.getLevel() < 100) {
                    holder.doneText.setVisibility(View.GONE);
                    holder.progressGroup.setVisibility(View.VISIBLE);
                    holder.progressBar.setProgress(task.getLevel());
                    holder.progressText.setText(task.getLevel() + "%");
                } else {
                    holder.progressGroup.setVisibility(View.GONE);
                }
            } else {
                holder.progressGroup.setVisibility(View.GONE);
            }

            // Each action button is shown by its own predicate, and its listener is set again on
            // every bind, so a recycled holder acts on the task now bound, not on the one it
            // showed before.
            if (task.isEnabled()) {
                holder.messageGroup.setVisibility(View.VISIBLE);
                holder.messageText.setText(task.getLabel());
            } else {
                holder.messageGroup.setVisibility(View.GONE);
            }
            if (task.isSupported()) {
                holder.retryButton.setVisibility(View.VISIBLE);
                holder.retryButton.setOnClickListener(v -> task.show());
            } else {
                holder.retryButton.setVisibility(View.GONE);
            }
            if (task.isFullScreen()) {
                holder.cancelButton.setVisibility(View.VISIBLE);
                holder.cancelButton.setOnClickListener(v -> task.hide());
            } else {
                holder.cancelButton.setVisibility(View.GONE);
            }
            if (task.isLocked()) {
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setOnClickListener(v -> task.reconnect());
            } else {
                holder.deleteButton.setVisibility(View.GONE);
            }
            if (task.isActive()) {
                holder.openFolderButton.setVisibility(View.VISIBLE);
                holder.openFolderButton.setOnClickListener(v -> task.release());
            } else {
                holder.openFolderButton.setVisibility(View.GONE);
            }
            if (task.isReady()) {
                holder.shareButton.setVisibility(View.VISIBLE);
                holder.shareButton.setOnClickListener(v -> task.toggleFullScreen());
            } else {
                holder.shareButton.setVisibility(View.GONE);
            }
            // This button is wired on every bind, unlike the others, and calls refresh on the
            // task.
            holder.moreButton.setOnClickListener(v -> task.refresh());
        }

        /**
         * An empty list already counts as one placeholder row, so adding the first task keeps the
         * count at 1; a full notifyDataSetChanged then replaces the placeholder instead of a
         * single insert. Otherwise an insert at 0 or at the end is announced. indexOf returns the
         * first match, which is the appended slot only when the task was not already in the list.
         */
        public void addTask(boolean addToTop, StreamControl task) {
            synchronized (tasks) {
                if (tasks.isEmpty()) {
                    if (addToTop) {
                        tasks.add(0, task);
                    } else {
                        tasks.add(task);
                    }
                    notifyDataSetChanged();
                } else if (addToTop) {
                    tasks.add(0, task);
                    notifyItemInserted(0);
                } else {
                    tasks.add(task);
                    int index = tasks.indexOf(task);
                    notifyItemInserted(index);
                }
            }
        }

        public void updateItem(int position, Object payload) {
            notifyItemChanged(position, payload);
        }

        /**
         * Removing the last task leaves the count at 1 for the placeholder, so a full refresh is
         * used. Example: going from one task to none, notifyItemRemoved(0) would announce a count
         * of 0 while getItemCount still reports 1. position must be a valid index, or remove
         * throws IndexOutOfBoundsException.
         */
        public void removeItem(int position) {
            synchronized (tasks) {
                tasks.remove(position);
                if (tasks.isEmpty()) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRemoved(position);
                }
            }
        }
    }

    /**
     * Looks up every sub-view of the row once per holder. The three cached fields remember what
     * the row last displayed, so rebinding can skip unchanged text and images; they start as null,
     * null and 0.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final ImageView iconView;
        public final View contentGroup;
        public final View messageGroup;
        public final View emptyGroup;
        public final ProgressBar progressBar;
        public final View progressGroup;
        public final TextView statusView;
        public final View shareButton;
        public final View deleteButton;
        public final View cancelButton;
        public final View openFolderButton;
        public final View moreButton;
        public final View retryButton;
        public final TextView progressText;
        public final TextView messageText;
        public final TextView doneText;
        public String cachedName;
        public String cachedStatus;
        public int cachedIconRes;

        public FileViewHolder(View itemView) {
            super(itemView);
            emptyGroup = itemView.findViewById(ViewIds.empty_group);
            contentGroup = itemView.findViewById(ViewIds.content_group);
            iconView = itemView.findViewById(ViewIds.file_icon);
            nameView = itemView.findViewById(ViewIds.file_name);
            statusView = itemView.findViewById(ViewIds.file_status);
            progressGroup = itemView.findViewById(ViewIds.progress_group);
            progressBar = itemView.findViewById(ViewIds.progress_bar);
            progressText = itemView.findViewById(ViewIds.progress_percent);
            messageGroup = itemView.findViewById(ViewIds.error_group);
            messageText = itemView.findViewById(ViewIds.error_message);
            retryButton = itemView.findViewById(ViewIds.retry_group);
            deleteButton = itemView.findViewById(ViewIds.delete_btn);
            cancelButton = itemView.findViewById(ViewIds.cancel_btn);
            shareButton = itemView.findViewById(ViewIds.share_group);
            openFolderButton = itemView.findViewById(ViewIds.open_folder_btn);
            moreButton = itemView.findViewById(ViewIds.more_btn);
            doneText = itemView.findViewById(ViewIds.completed_text);
        }

        /**
         * Writes the status text only when it differs from the last value this holder wrote; the
         * first call always writes it.
         */
        public void setStatus(String status) {
            String cached = cachedStatus;
            if (cached == null) {
                cachedStatus = status;
                statusView.setText(status);
            } else if (!cached.equals(status)) {
                cachedStatus = status;
                statusView.setText(status);
            }
        }
    }

    /**
     * Adds top spacing to every row and bottom spacing only to the last adapter position. Example:
     * with three rows, positions 0 to 2 each get spacing above, but only position 2 gets spacing
     * below; the single placeholder row of an empty list gets both.
     */
    public static class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        public final int spacing;

        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // getChildAdapterPosition can report NO_POSITION (-1) for a view that is being
            // removed; such a view never matches the last index, so it gets only the top spacing.
            int position = parent.getChildAdapterPosition(view);
            outRect.top = this.spacing;
            if (parent.getAdapter() != null && position == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom = this.spacing;
            }
        }
    }
}
