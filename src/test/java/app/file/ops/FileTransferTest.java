/*
 * Robolectric tests that drive the stream screen's file transfer from start to finish. Each test
 * starts a local TransferApiServer over temporary bucket and phone folders and launches
 * StreamViewActivity with session arguments that point at it. The test then checks the
 * OssTransferManager singleton's task lists, the FileTransferDialog rows and the files that end up
 * on disk. Static state is reset in setUp so one test cannot see another's:
 * OssTransferManager.instance, FlutterPrefs.instance and c_2.chunkDelayMs. Background work is
 * awaited with waitFor, which polls a condition while draining the main looper, and tick moves the
 * looper clock one second ahead for timed pollers.
 */
package app.file.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.device.StreamScreenStarter;
import app.device.StreamControl;
import app.floatmenu.FloatMenuDialog;
import app.resource.ids.ViewIds;
import app.stream.dialog.FileTransferDialog;

import com.aliyun.wuying.cloudphone.EntryFlowTest;
import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.aspsdk.aspengine.LyncChannel;

import g.a.f.a.a.c_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.secure.storage.FlutterPrefs;

/**
 * File transfer from the stream screen against the transfer API stand-in and the local object
 * storage replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    /**
     * Gives each test fresh roots for the sdcard, bucket and phone folders and for picked files;
     * JUnit deletes them after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private standin.transfer.TransferApiServer server;
    /**
     * Address returned by server.start(); launch passes it to the session as httpUrl, and the
     * first test expects it back as the manager's apiHost.
     */
    private String url;
    /**
     * Null when no activity is live, or after a test destroys the activity itself, so tearDown
     * does not destroy it twice.
     */
    private ActivityController<StreamViewActivity> controller;

    @Before
    public void setUp() throws Exception {
        // These static singletons outlive a single test in the same JVM, so they are cleared
        // before any activity is launched.
        OssTransferManager.instance = null;
        c_2.chunkDelayMs = 0;
        FlutterPrefs.instance = null;
        FlutterPrefs.getInstance().init(RuntimeEnvironment.getApplication());
        app.core.AppContext.functionality = new app.functionality.CloudPhoneFunctionality();
        // Registers the temporary sdcard as external storage and grants all-files access, so the
        // receive flow can write into the public Downloads directory without asking.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir(tmp.newFolder("sdcard").getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // The phone folder receives sent files under "received" and serves files to fetch from
        // "send"; the bucket folder holds the objects in between.
        server = new standin.transfer.TransferApiServer(tmp.newFolder("oss"), tmp.newFolder("phone"), "bucket");
        url = server.start();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Consent, the Flutter route with the session arguments, the stream screen. */
    private StreamViewActivity launch() {
        // The extra keys point the transfer manager at the local server and supply the ids the
        // tests check later, such as acp-1 in bucket object paths.
        Map<String, Object> args = EntryFlowTest.sessionArgs(2);
        args.put("httpUrl", url);
        args.put("loginToken", "token-1");
        args.put("regionId", "cn-test");
        args.put("sessionId", "s-1");
        args.put("androidInstanceId", "acp-1");
        controller = StreamScreenStarter.start(args);
        // Returns only after the manager has built its ossClient, so a test can pick files
        // straight away.
        waitFor(() -> OssTransferManager.getInstance().ossClient != null);
        return controller.get();
    }

    /**
     * Runs every main-looper task that is due now, without moving the looper clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 20 ms for up to 20 s and fails the test on timeout. Idling on each round lets
     * callbacks posted from background threads run, since most of the conditions read state those
     * callbacks update.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
        // One last drain, so work posted by the step that made the condition true runs before the
        // caller asserts.
        idle();
    }

    private FileTransferDialog openPanel(StreamViewActivity stream) {
        stream.dialogManager.showDialog("file_menu");
        idle();
        FileTransferDialog dialog = stream.dialogManager.fileMenuDialog;
        // The upload and receive buttons depend on the policy fetched from the server; with the
        // send policy OFF, uploadAllowed stays false, so this wait would time out.
        waitFor(() -> dialog.uploadAllowed && dialog.receiveAllowed);
        return dialog;
    }

    /**
     * Writes zero-filled content; only the size matters to the tests, which compare byte lengths
     * on the far side.
     */
    private Uri file(String name, int size) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), new byte[size]);
        return Uri.fromFile(f);
    }

    /** Picks the files through the panel's upload button and the screen's launcher. */
    private void pick(StreamViewActivity stream, FileTransferDialog dialog, Uri uri) {
        dialog.uploadButton.performClick();
        Intent picker = shadowOf(stream).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(stream).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /**
     * Rows come from the manager rather than the adapter. The tests read getLevel as percent done
     * (100 when finished) and getSessionId as the file name.
     */
    private static StreamControl row(int index) {
        return OssTransferManager.getInstance().uploadTasks.get(index);
    }

    /**
     * Goes through child, which forces a layout first so that a view holder exists for the
     * position.
     */
    private static View rowView(FileTransferDialog dialog, int position) {
        return child(dialog.fileList, position);
    }

    /**
     * Checks that the session fields reach the manager. After the screen is destroyed, rows,
     * activity and apiHost are cleared; a relaunch brings back the saved finished row with level
     * 100.
     */
    @Test
    public void sessionHandsFieldsAndSavedRowsComeBack() throws Exception {
        StreamViewActivity stream = launch();
        OssTransferManager m = OssTransferManager.getInstance();
        assertEquals(url, m.apiHost);
        assertEquals("cn-test", m.regionId);
        assertEquals("token-1", m.loginToken);
        assertEquals("s-1", m.sessionId);
        assertEquals("acp-1", m.instanceId);
        assertEquals(stream, m.getActivity());
        stream.onFilesPicked(new Intent().setData(file("kept.txt", 10)));
        waitFor(() -> m.uploadTasks.size() == 1 && row(0).getLevel() == 100);

        controller.pause().stop().destroy();
        controller = null;
        // A wait rather than an assertion, because the manager clears its state asynchronously
        // after destroy.
        waitFor(() -> m.uploadTasks.isEmpty() && m.getActivity() == null && "".equals(m.apiHost));

        launch();
        waitFor(() -> m.uploadTasks.size() == 1);
        assertEquals("kept.txt", row(0).getSessionId());
        assertEquals(100, row(0).getLevel());
    }

    @Test
    public void sendPutsPickedFileOnThePhone() throws Exception {
        StreamViewActivity stream = launch();
        FileTransferDialog dialog = openPanel(stream);
        // A 300 ms chunk delay keeps the upload running long enough for the float menu tile to be
        // read mid-run; it is set back to 0 below so the upload finishes quickly.
        c_2.chunkDelayMs = 300;
        pick(stream, dialog, file("a.bin", 200000));
        OssTransferManager m = OssTransferManager.getInstance();
        waitFor(() -> m.uploadTasks.size() == 1 && row(0).getLevel() > 0);
        // The float menu's File-transfer tile follows the running upload, then goes back to idle.
        stream.dialogManager.showDialog("float_menu");
        FloatMenuDialog menu = stream.dialogManager.floatMenuDialog;
        tick();
        // Finds the tile through equals on an InfoItem with empty texts and the file-menu icon id.
        int tile = menu.infoAdapter.getCurrentList().indexOf(new FloatMenuDialog.InfoItem("", "", app.resource.ids.MenuIds.fileMenuItem));
        FloatMenuDialog.InfoViewHolder holder = (FloatMenuDialog.InfoViewHolder) menu.infoList.findViewHolderForAdapterPosition(tile);
        assertEquals(stream.getString(app.resource.ids.StringIds.transferUploading), holder.subtitle.getText().toString());
        assertEquals(View.VISIBLE, holder.loadingIcon.getVisibility());
        c_2.chunkDelayMs = 0;
        waitFor(() -> m.uploadTasks.size() == 1 && row(0).getLevel() == 100 && !row(0).isVisible());
        tick();
        assertEquals(stream.getString(app.resource.ids.StringIds.transferIdle), holder.subtitle.getText().toString());
        assertEquals(View.GONE, holder.loadingIcon.getVisibility());
        // The file arrives at full size in the phone's received folder, and the object under
        // transfer/send/acp-1/ is gone from the bucket after delivery.
        File onPhone = new File(server.phoneFolder("received"), "a.bin");
        assertEquals(200000, onPhone.length());
        assertFalse(new File(server.bucketFolder(), "transfer/send/acp-1/a.bin").exists());
        assertTrue(server.actions.contains("AnonymousSendFile"));
        TextView name = rowView(dialog, 0).findViewById(ViewIds.file_name);
        assertEquals("a.bin", name.getText().toString());
    }

    @Test
    public void restartDuringDeliveryShowsNoFailure() throws Exception {
        StreamViewActivity stream = launch();
        OssTransferManager m = OssTransferManager.getInstance();
        // A one-second delay per chunk on the server keeps delivery in progress while the restart
        // happens.
        server.chunkDelayMs = 1000;
        stream.onFilesPicked(new Intent().setData(file("slow.bin", 200000)));
        waitFor(() -> m.uploadTasks.size() == 1 && ((OssTransferManager.UploadTask) row(0)).taskId != null);
        OssTransferManager.UploadTask task = (OssTransferManager.UploadTask) row(0);
        String first = task.taskId;
        // Held here, the lock stops the worker at its next status poll while the restart cancels it.
        synchronized (OssTransferManager.class) {
            // Sleeping 1500 ms inside the lock lets the worker reach its poll and block. reconnect
            // then runs while the worker is stopped, and the worker resumes only after the block
            // exits.
            Thread.sleep(1500);
            task.reconnect();
            Thread.sleep(300);
        }
        // The restart resubmits the task under a new taskId; the test's name ties the false
        // isEnabled check to no failure being shown.
        waitFor(() -> task.taskId != null && !task.taskId.equals(first));
        assertFalse(task.isEnabled());
    }

    @Test
    public void sendForbiddenToastsAndNoPermissionAsks() throws Exception {
        StreamViewActivity stream = launch();
        // Set after launch, so the OFF policy is what the panel fetches when it opens.
        server.sendFilePolicy = "OFF";
        stream.dialogManager.showDialog("file_menu");
        FileTransferDialog dialog = stream.dialogManager.fileMenuDialog;
        waitFor(() -> dialog.receiveAllowed);
        assertFalse(dialog.uploadAllowed);
        dialog.uploadButton.performClick();
        // The click shows exactly one toast and opens no document picker.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(null, shadowOf(stream).getNextStartedActivityForResult());

        // Setting the AppOps mode to errored for all-files access makes receive send the user to
        // the system settings page instead of fetching.
        shadowOf(stream.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), stream.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        dialog.receiveButton.performClick();
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(stream).getNextStartedActivity().getAction());
    }

    @Test
    public void receiveFetchesPhoneSendFolderIntoDownloads() throws Exception {
        // The file is seeded in the phone's send folder before launch, so the first fetch sees it.
        File send = server.phoneFolder("send");
        send.mkdirs();
        Files.write(new File(send, "photo.jpg").toPath(), new byte[5000]);
        StreamViewActivity stream = launch();
        FileTransferDialog dialog = openPanel(stream);
        dialog.receiveButton.performClick();
        idle();
        // Receive first shows a notice; the test carries on through its negative button and then
        // expects the download.
        stream.dialogManager.noticeDialog.getDialog().findViewById(ViewIds.noticeNegative).performClick();
        OssTransferManager m = OssTransferManager.getInstance();
        // Progress reaches 100 before the file is in place; the run ends after it is.
        waitFor(() -> m.downloadTasks.size() == 1 && m.downloadTasks.get(0).getLevel() == 100
                && !((OssTransferManager.DownloadTask) m.downloadTasks.get(0)).isPlaying);
        assertEquals("photo.jpg", m.downloadTasks.get(0).getSessionId());
        // The file is written under the sdcard registered in setUp, in the public Downloads
        // directory, with its 5000 bytes intact.
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "photo.jpg");
        assertEquals(5000, downloaded.length());
        assertTrue(server.actions.contains("AnonymousFetchFile"));
    }

    /**
     * Measures the list 1000 px wide and at most 3000 px tall, then lays it out, so view holders
     * exist for the rows that fit. A position outside that area has no holder, and reading
     * itemView then throws.
     */
    private static View child(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Opens the panel's more menu and clicks the entry at that position; in this test, position 0
     * deletes all rows and position 1 opens the phone's received folder.
     */
    private static void menu(FileTransferDialog dialog, int item) {
        dialog.moreButton.performClick();
        idle();
        child(dialog.moreMenu.recyclerView, item).performClick();
        idle();
    }

    /**
     * Returns true so it can be chained with && inside a waitFor condition, moving the looper
     * clock one second on each poll.
     */
    private static boolean tick() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return true;
    }

    /**
     * The 300 ms of looper time lets the delayed work of the tab switch run.
     */
    private static void tab(FileTransferDialog dialog, View label) {
        label.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    @Test
    public void listPauseResumeRetryRemoveAndMenu() throws Exception {
        StreamViewActivity stream = launch();
        FileTransferDialog dialog = openPanel(stream);
        OssTransferManager m = OssTransferManager.getInstance();
        File bucket = server.bucketFolder();
        File away = new File(tmp.getRoot(), "away");
        // With the bucket folder moved away, the upload fails and its row shows the error group;
        // moving it back lets the retry succeed.
        assertTrue(bucket.renameTo(away));
        pick(stream, dialog, file("big.bin", 1 << 20));
        waitFor(() -> m.uploadTasks.size() == 1 && row(0).isReady());
        assertEquals(View.VISIBLE, rowView(dialog, 0).findViewById(ViewIds.error_group).getVisibility());

        assertTrue(away.renameTo(bucket));
        c_2.chunkDelayMs = 50;
        rowView(dialog, 0).findViewById(ViewIds.share_group).performClick(); // retry
        waitFor(() -> row(0).getLevel() > 0);
        rowView(dialog, 0).findViewById(ViewIds.cancel_btn).performClick(); // pause
        // Waits until the pause has settled, meaning the row is locked and isPausing has gone back
        // to false.
        waitFor(() -> row(0).isLocked() && !((OssTransferManager.UploadTask) row(0)).isPausing);
        dialog.filterCompletedTab.performClick(); // in progress
        assertEquals(1, dialog.adapter.tasks.size());
        c_2.chunkDelayMs = 0;
        rowView(dialog, 0).findViewById(ViewIds.delete_btn).performClick(); // resume
        waitFor(() -> row(0).getLevel() == 100 && !row(0).isVisible());
        assertEquals(1 << 20, new File(server.phoneFolder("received"), "big.bin").length());
        dialog.filterActiveTab.performClick(); // completed
        assertEquals(1, dialog.adapter.tasks.size());
        String done = stream.getString(app.resource.ids.StringIds.uploadComplete);
        // the batch poller runs every 3 s of the looper clock
        waitFor(() -> tick() && ShadowToast.getLatestToast() != null && done.equals(((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(ViewIds.toast_text)).getText().toString()));
        // Four more ticks add four seconds of looper time, more than one 3 s poll period, and no
        // further toast may appear.
        int toasts = ShadowToast.shownToastCount();
        for (int i = 0; i < 4; i++) {
            tick();
            Thread.sleep(50);
        }
        assertEquals(toasts, ShadowToast.shownToastCount()); // once per batch

        menu(dialog, 0); // delete all
        waitFor(() -> m.uploadTasks.isEmpty());
        // Sent strings are cleared first, so index 0 is the command produced by the menu click.
        LyncChannel adb = app.device.AdbShellChannel.getInstance();
        adb.clearSent();
        menu(dialog, 1); // open the phone's received folder
        assertTrue(adb.getSentStrings().get(0).contains("primary:received"));

        // receive tab: a running download removed with its bucket object
        Files.write(new File(server.phoneFolder("send"), "movie.mp4").toPath(), new byte[1 << 20]);
        // A 1 MiB file with a 100 ms chunk delay keeps the download running while it is removed.
        c_2.chunkDelayMs = 100;
        m.startFetch();
        // Fetched phone files are staged in the bucket under transfer/received/acp-1/ followed by
        // their phone path.
        File object = new File(server.bucketFolder(), "transfer/received/acp-1/send/movie.mp4");
        waitFor(() -> m.downloadTasks.stream().anyMatch(t -> "movie.mp4".equals(t.getSessionId()) && t.getLevel() > 0));
        StreamControl movie = m.downloadTasks.stream().filter(t -> "movie.mp4".equals(t.getSessionId())).findFirst().get();
        tab(dialog, dialog.receiveTabText);
        dialog.filterAllTab.performClick();
        assertTrue(object.isFile());
        rowView(dialog, dialog.adapter.tasks.indexOf(movie)).findViewById(ViewIds.more_btn).performClick(); // remove
        // Removal must drop the task from the manager, delete its bucket object and remove its row
        // from the adapter.
        waitFor(() -> !m.downloadTasks.contains(movie) && !object.exists() && !dialog.adapter.tasks.contains(movie));
    }
}
