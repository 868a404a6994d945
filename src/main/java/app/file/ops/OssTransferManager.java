package app.file.ops;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import app.device.OssTokenFetcher;
import app.device.StreamControl;
import app.device.VibrateUtil;
import app.resource.ids.MenuIds;
import app.resource.ids.StringIds;
import app.stream.dialog.FileTransferDialog;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

import g.a.f.a.a.a_2;
import g.a.f.a.a.c_2;
import g.a.f.a.a.h.a0;
import g.a.f.a.a.h.b0;
import g.a.f.a.a.h.c0;
import g.a.f.a.a.h.d0;
import g.a.f.a.a.h.p_2;
import g.a.f.a.a.h.q;
import g.a.f.a.a.h.u;
import g.a.f.a.a.h.z;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class OssTransferManager {
    private static final String TAG_OSS = "PhoneOssUtil";
    /**
     * Shared instance handed out by getInstance; because it is public it can also be read
     * directly, and it is null until the first getInstance call.
     */
    public static OssTransferManager instance = null;
    /**
     * Random value from 0 to 2^32-1, fixed for the life of the process; newRequestBuilder sends it
     * as ClientId with the prefix "Client", so every request from one process carries the same id.
     */
    public static final BigInteger clientId = new BigInteger(32, new Random());
    /**
     * Static flag raised for the whole run of clearAll; initOss spins on it in 100 ms steps and
     * clearAllAsync skips scheduling while it is set.
     */
    public static boolean clearing = false;
    /**
     * Weak so that holding the manager does not keep the activity alive; read it through
     * getActivity, which gives null once the activity is collected or after clearAll drops the
     * reference.
     */
    public WeakReference<StreamViewActivity> activityRef;

    public c_2 ossClient;
    /**
     * Upload tasks in insertion order; copy-on-write lets the poller, the runnables and the dialog
     * iterate while other threads add or remove. Every reader here casts elements to UploadTask,
     * so only UploadTask may be stored.
     */
    public final CopyOnWriteArrayList<StreamControl> uploadTasks = new CopyOnWriteArrayList<>();
    /**
     * Download tasks; addTask puts the fetch folder task (isTask) at index 0 and appends ordinary
     * file tasks. Every reader here casts elements to DownloadTask.
     */
    public final CopyOnWriteArrayList<StreamControl> downloadTasks = new CopyOnWriteArrayList<>();
    /**
     * Login context assigned by callers outside this class; newRequestBuilder and the build*Url
     * methods read these fields on each call, and clearAll resets them all to empty strings.
     */
    public String apiHost = "";
    public String productName = "";
    public String regionId = "";
    public String loginToken = "";
    public String sessionId = "";
    public String instanceId = "";
    /**
     * Endpoints and bucket filled by initOss from the AnonymousGetTransferFileConfig reply;
     * isConfigMissing treats any of the three being empty as not configured. The client connects
     * through extranetEndpoint, while intranetEndpoint is only passed on to the service in send
     * and fetch requests.
     */
    public String extranetEndpoint = "";
    public String intranetEndpoint = "";
    public String bucketName = "";
    /**
     * Main-thread handler; every listener call and toast is posted here because they touch the
     * dialog adapter or show UI.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs upload and download runnables; with five threads at most five transfers move at once
     * and later ones wait in the queue, a state in which isMuted is true for those tasks.
     */
    public final ExecutorService transferPool = Executors.newFixedThreadPool(5);
    /**
     * Single thread, so runFetchDownload runs queued by startFetch execute one after another.
     */
    public final ExecutorService fetchPool = Executors.newFixedThreadPool(1);
    /**
     * Single thread shared by initOss, clearAll and checkStrategy, so these run strictly in
     * submission order and never overlap each other.
     */
    public final ExecutorService controlPool = Executors.newFixedThreadPool(1);

    /**
     * Alphabet for the six random letters in fallback upload names; random picks indexes into it
     * uniformly.
     */
    public static final char[] randomChars = "ABCDEFGHRJKLMNOPQRSTUVWXYZ".toCharArray();
    public final SecureRandom random = new SecureRandom();
    /**
     * Time shown in each task's status line, stamped when the task object is created.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Resource string used as both objectKey and fileName of the fetch folder task; while it is
     * null, attachActivity knows initRecordDir has not run yet.
     */
    public String downloadRootName;
    /**
     * Public Downloads directory resolved once when the class loads; getDownloadFile keeps every
     * download target inside it.
     */
    public final static String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    /**
     * Directory under app-private files passed to each upload and download request as
     * recordDirPath; the runnable constructors call getAbsolutePath on it, so it must be set
     * before any transfer is started.
     */
    public File recordDir;
    /**
     * Handler on the background HandlerThread made in the constructor; it runs the status poller
     * and the persistUploads and persistDownloads saves, so those saves never run in parallel with
     * each other or with a poll.
     */
    public final Handler pollHandler;

    /**
     * True while runFetchDownload is running; startFetch checks it, and clearAll sets it false to
     * end the status polling loop early.
     */
    public boolean fetching = false;
    /**
     * Gate for the poller; clearAll sets it false and initOss sets it true again once a client
     * exists.
     */
    public boolean ossReady = true;
    /**
     * Receiver for task events; the notify methods cast it to FileTransferDialog.DialogListener,
     * so anything stored here must be of that type, and null means events are dropped.
     */
    public TransferListener listener;
    public boolean checkingStrategy = false;
    /**
     * Set by startUpload and startDownload and cleared by the poller once every task of that kind
     * has settled, so each burst of transfers yields one completion toast.
     */
    public boolean uploadActive = false;
    public boolean downloadActive = false;
    /**
     * Counts listObjects calls since runFetchDownload reset it; listObjects stops once it exceeds
     * 3.
     */
    public int listRetries = 0;
    /**
     * Lower-case extension to icon id, filled by initTypeMap and read by getFileType.
     */
    public final Map<String, Integer> typeByExtension = new HashMap<>();
    /**
     * Sets up the UTC formatter, the polling thread and the extension map. utcFormat is declared
     * further down, but as an instance field initializer it is already assigned before this body
     * runs.
     */
    public OssTransferManager() {
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The thread is started and never quit, so it and the poller live as long as the process.
        HandlerThread pollThread = new HandlerThread("MyThread");
        pollThread.start();
        pollHandler = new Handler(pollThread.getLooper());

        // Poller that runs every 3 seconds. For each active direction it decides whether every
        // task has settled: a task is still pending while its level is below 100 and isEnabled is
        // false, and isEnabled (error shown, not paused, still playing) also marks a failure.
        pollHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ossReady) {
                    if (uploadActive) {
                        boolean allDone = true;
                        boolean hasFailure = false;

                        // Example: one task at level 100 and one with an error message gives
                        // allDone true and hasFailure true, so the error toast is posted. A paused
                        // task below 100 is not enabled, so it keeps allDone false and the toast
                        // waits. An empty list counts as all done with no failure.
                        for (StreamControl task : uploadTasks) {
                            UploadTask uploadTask = (UploadTask) task;
                            if (uploadTask.getLevel() != 100 && !uploadTask.isEnabled()) {
                                allDone = false;
                            }
                            if (uploadTask.isEnabled()) {
                                hasFailure = true;
                            }
                        }

                        if (allDone) {
                            uploadActive = false;
                            if (!hasFailure) {
                                // Posted to the main thread; the method references resolve to this
                                // runnable's own helpers below.
                                mainHandler.post(this::showUploadDoneToast);
                            } else {
                                mainHandler.post(this::showUploadErrorToast);
                            }
                        }
                    }

                    if (downloadActive) {
                        boolean allDone = true;
                        boolean hasFailure = false;

                        for (StreamControl taskControl : downloadTasks) {
                            DownloadTask task = (DownloadTask) taskControl;
                            if (task.getLevel() != 100 && !task.isEnabled()) {
                                allDone = false;
                            }
                            if (task.isEnabled()) {
                                hasFailure = true;
                            }
                        }

                        if (allDone) {
                            downloadActive = false;
                            if (!hasFailure) {
                                mainHandler.post(this::showDownloadDoneToast);
                            } else {
                                mainHandler.post(this::showDownloadErrorToast);
                            }
                        }
                    }
                }

                // Reposts itself whether or not ossReady is set, so polling carries on across
                // clearAll and a later initOss.
                pollHandler.postAtTime(
                        this,
                        SystemClock.uptimeMillis() + 3000
                );
            }

            // Each toast helper does nothing once the activity is gone and shows the toast through
            // the application context.
            private void showUploadDoneToast() {
                Context ctx = getActivity();
                if (ctx != null) {
                    String message = ctx.getString(StringIds.uploadComplete);
                    VibrateUtil.showToast(
                            ctx.getApplicationContext(),
                            message
                    );
                }
            }

            private void showUploadErrorToast() {
                Context ctx = getActivity();
                if (ctx != null) {
                    String message = ctx.getString(StringIds.uploadCompleteWithErrors);
                    VibrateUtil.showToast(
                            ctx.getApplicationContext(),
                            message
                    );
                }
            }

            private void showDownloadDoneToast() {
                Context ctx = getActivity();
                if (ctx != null) {
                    String message = ctx.getString(StringIds.downloadComplete);
                    VibrateUtil.showToast(
                            ctx.getApplicationContext(),
                            message
                    );
                }
            }

            private void showDownloadErrorToast() {
                Context ctx = getActivity();
                if (ctx != null) {
                    String message = ctx.getString(StringIds.downloadCompleteWithErrors);
                    VibrateUtil.showToast(
                            ctx.getApplicationContext(),
                            message
                    );
                }
            }
        });
        initTypeMap();
    }

    /**
     * Lazily creates the shared instance under the class monitor; the other synchronized blocks in
     * this file use the same monitor, so creation cannot interleave with task list changes.
     */
    public static OssTransferManager getInstance() {
        synchronized (OssTransferManager.class) {
            if (instance == null) {
                instance = new OssTransferManager();
            }
        }
        return instance;
    }

    /**
     * First call into the manager for a screen: stores the activity weakly, creates the record
     * directory once, and, when a login token has already been set, schedules initOss on
     * controlPool. With an empty token nothing is initialized and the call has to be repeated
     * after the token is set.
     */
    public void attachActivity(StreamViewActivity activity) {
        synchronized (OssTransferManager.class) {
            this.activityRef = new WeakReference<>(activity);
            if (downloadRootName == null) {
                initRecordDir(activity);
            }
            if (!TextUtils.isEmpty(loginToken)) {
                controlPool.submit(() -> initOss(activity));
            }
        }
    }

    /**
     * Schedules clearAll; the check only sees a clear that has already started, because clearing
     * is raised inside clearAll itself. The application context taken from this Context is used to
     * save the task lists.
     */
    public void clearAllAsync(Context context) {
        synchronized (OssTransferManager.class) {
            if (!clearing) {
                controlPool.submit(() -> clearAll(context));
            }
        }
    }

    /**
     * Turns a picked Uri into an upload: derives a display name, maps it to an object key,
     * replaces any task with the same key, then adds and starts the new task.
     */
    public void enqueueUpload(Context context, Uri uri) {
        String name = "";
        // content Uris take the name from OpenableColumns.DISPLAY_NAME; a null cursor, no rows or
        // a failed query leaves the name empty so the fallback below applies.
        if ("content".equals(uri.getScheme())) {
            ContentResolver cr = context.getApplicationContext().getContentResolver();
            try (Cursor c = cr.query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int index = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        name = c.getString(index);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG_OSS, "getUriFileName exception " + e.getMessage());
            }
        } else if ("file".equals(uri.getScheme())) {
            String path = uri.getPath();
            if (path != null) {
                name = path.substring(path.lastIndexOf('/') + 1);
            } else {
                name = uri.getLastPathSegment();
            }
        }

        // Any other scheme, or no name found, yields local time as yyyyMMdd_HHmmss, an underscore,
        // six random letters and ".Unknown"; getFileType maps that suffix to the generic icon.
        if (name == null || name.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            StringBuilder sb = new StringBuilder(6);
            for (int i = 0; i < 6; i++) {
                sb.append(randomChars[random.nextInt(randomChars.length)]);
            }
            name = sdf.format(new Date()) + "_" + sb.toString() + ".Unknown";
        }

        // The key is transfer/send/<instanceId>/<name>, so two files with the same name share a
        // key; the older task is refreshed, which cancels it and, through removeTask, deletes its
        // object and drops it from uploadTasks before the new task is added.
        String objectKey = "transfer/send/" + this.instanceId + "/" + name;
        UploadTask task = findUploadTask(objectKey);
        if (task != null) {
            task.refresh();
        }
        // A fresh task always starts with zero progress and no error; the Uri is kept as a string
        // so the task stays serializable.
        task = new UploadTask(name, objectKey, uri.toString(),timeFormat.format(new Date()));
        addTask(OSS_TYPE_UPLOAD, task);
        startUpload(task);
    }

    /**
     * Starts a policy check unless one is already running or no client exists yet; without a
     * client the callback is never called.
     */
    public void checkStrategyAsync(StrategyCallback callback) {
        synchronized (OssTransferManager.class) {
            if (!checkingStrategy && ossClient != null) {
                controlPool.submit(() -> checkStrategy(callback));
            }
        }
    }

    /**
     * Schedules one fetch run; a call made while fetching is true is ignored, though calls made
     * before the queued run sets the flag are all queued.
     */
    public void startFetch() {
        synchronized (OssTransferManager.class) {
            if (!fetching) {
                fetchPool.submit(this::runFetchDownload);
            }
        }
    }

    /**
     * Marker type only; the notify methods cast it to FileTransferDialog.DialogListener.
     */
    public interface TransferListener{
    }
    /**
     * Type codes for addTask, removeTask and notifyTaskChanged; any value other than
     * OSS_TYPE_UPLOAD is handled as a download.
     */
    private static final int OSS_TYPE_UPLOAD = 0;
    private static final int OSS_TYPE_DOWNLOAD = 1;

    /**
     * Keys must be lower case because getFileType lower-cases the extension before looking it up.
     */
    public final void initTypeMap() {
        typeByExtension.put("jpg", MenuIds.icImage);
        typeByExtension.put("png", MenuIds.icImage);
        typeByExtension.put("jpeg", MenuIds.icImage);
        typeByExtension.put("gif", MenuIds.icImage);
        typeByExtension.put("bmp", MenuIds.icImage);
        typeByExtension.put("webp", MenuIds.icImage);
        typeByExtension.put("mp4", MenuIds.icVideo);
        typeByExtension.put("avi", MenuIds.icVideo);
        typeByExtension.put("mkv", MenuIds.icVideo);
        typeByExtension.put("mov", MenuIds.icVideo);
        typeByExtension.put("wmv", MenuIds.icVideo);
        typeByExtension.put("flv", MenuIds.icVideo);
        typeByExtension.put("3gp", MenuIds.icVideo);
        typeByExtension.put("mp3", MenuIds.icAudio);
        typeByExtension.put("wav", MenuIds.icAudio);
        typeByExtension.put("aac", MenuIds.icAudio);
        typeByExtension.put("m4a", MenuIds.icAudio);
        typeByExtension.put("flac", MenuIds.icAudio);
        typeByExtension.put("amr", MenuIds.icAudio);
        typeByExtension.put("ogg", MenuIds.icAudio);
        typeByExtension.put("wma", MenuIds.icAudio);
        typeByExtension.put("pdf", MenuIds.icPdf);
        typeByExtension.put("doc", MenuIds.icWord);
        typeByExtension.put("docx", MenuIds.icWord);
        typeByExtension.put("xls", MenuIds.icExcel);
        typeByExtension.put("xlsx", MenuIds.icExcel);
        typeByExtension.put("ppt", MenuIds.icPpt);
        typeByExtension.put("pptx", MenuIds.icPpt);
        typeByExtension.put("txt", MenuIds.icText);
        typeByExtension.put("zip", MenuIds.icArchive);
        typeByExtension.put("rar", MenuIds.icArchive);
        typeByExtension.put("7z", MenuIds.icArchive);
        typeByExtension.put("tar", MenuIds.icArchive);
        typeByExtension.put("gz", MenuIds.icArchive);
        typeByExtension.put("bz2", MenuIds.icArchive);
        typeByExtension.put("xz", MenuIds.icArchive);
        typeByExtension.put("iso", MenuIds.icArchive);
        typeByExtension.put("dmg", MenuIds.icArchive);
        typeByExtension.put("apk", MenuIds.icApk);
    }

    /**
     * Called once per manager from attachActivity. The folder task name comes from resources here,
     * so runFetchDownload relies on this having run first.
     */
    public final void initRecordDir(Context context) {
        downloadRootName = context.getString(StringIds.fetchTaskName);
        recordDir = new File(context.getApplicationContext().getFilesDir().getAbsolutePath() + "/oss_record/");
        // A failed mkdirs is only logged; transfers are still given this path.
        if (!recordDir.exists() && !recordDir.mkdirs()) {
            Log.e(TAG_OSS, "Failed to create record directory!");
        }
    }

    /**
     * Runs on controlPool. Waits for any clear to finish, reloads the task lists saved for the
     * current instanceId, obtains bucket and endpoints, then builds ossClient; if the config
     * cannot be obtained it returns and ossClient stays as it was.
     */
    public final void initOss(StreamViewActivity activity) {
        while (clearing) {
            try {
                Thread.sleep(100);
                Log.e(TAG_OSS, "clearing~~~~");
            } catch (InterruptedException e) {
                Log.e(TAG_OSS, "checkStrategy exception " + e.getMessage());
            }
        }

        // Saved lists are appended to the in-memory ones; clearAll empties both after saving, so
        // after a clear they start out empty. Transient fields come back with default values, so
        // handles, futures, runnables and isAlive are reset.
        List<StreamControl> downloadList = loadTasks(activity, "download");
        downloadTasks.addAll(downloadList);
        // A restored task that was still playing without an error is paused: hide sets isPause,
        // and because ossTask and future are null after deserialization it starts no cancel
        // thread. It resumes only through reconnect.
        for (StreamControl task : downloadTasks) {
            if (task.isVisible() && !task.isEnabled()) {
                task.hide();
            }
        }

        List<StreamControl> uploadList = loadTasks(activity, "upload");
        uploadTasks.addAll(uploadList);
        for (StreamControl task : uploadTasks) {
            if (task.isVisible() && !task.isEnabled()) {
                task.hide();
            }
        }

        // Up to 11 config requests (attempts 0 through 10) while any of the three values is
        // missing, and httpGet itself tries each up to 3 times. A reply with HttpStatusCode other
        // than 200, or any parse error, just uses up one attempt.
        int attempts = 0;
        while (isConfigMissing() && attempts <= 10) {
            try {
                String response = httpGet(buildConfigUrl());
                Log.i(TAG_OSS, "getFederationToken" + response);
                JSONObject json = new JSONObject(response);
                int code = json.getInt("HttpStatusCode");
                if (code == 200) {
                    JSONObject data = json.getJSONObject("Data");
                    JSONObject oss = data.getJSONObject("OssConfig");
                    extranetEndpoint = oss.getString("ExtranetEndpoint");
                    intranetEndpoint = oss.getString("IntranetEndpoint");
                    bucketName = oss.getString("DefaultBucketName");
                }
            } catch (Exception e) {
                Log.e(TAG_OSS, "getFederationToken exception " + e.getMessage());
            }
            attempts++;
        }

        // Without a complete config no client is built, so uploads fail at once in their runnables
        // and checkStrategyAsync does nothing.
        if (isConfigMissing()) {
            return;
        }

        // The credential provider is given this manager; the client is made for the https extranet
        // endpoint with conf after r(3).
        OssTokenFetcher credentialProvider = new OssTokenFetcher(this);
        a_2 conf = new a_2();
        conf.r(3);
        ossClient = new c_2(activity, "https://" + extranetEndpoint, credentialProvider, conf);
        // Reopens the poller gate closed by clearAll.
        ossReady = true;
        Log.i(TAG_OSS, "initOss success!");
        Log.i(TAG_OSS, "initOss mExtranetEndpoint->https://" + extranetEndpoint);
    }

    /**
     * True when the bucket or either endpoint is null or empty; it gates both the config retry
     * loop and client creation.
     */
    public final boolean isConfigMissing() {
        return bucketName == null
                || bucketName.isEmpty()
                || extranetEndpoint == null
                || extranetEndpoint.isEmpty()
                || intranetEndpoint == null
                || intranetEndpoint.isEmpty();
    }

    /**
     * Runs on controlPool at logout: stops running transfers, saves both lists under the current
     * instanceId and empties them, then resets all login and OSS state. Saving has to come before
     * instanceId is cleared because the file name is built from it.
     */
    public final void clearAll(Context context) {
        clearing = true;
        // Ends the runFetchDownload polling loop at its next check.
        fetching = false;

        // Iterates a copy so tasks can be removed from the live list meanwhile. A playing task is
        // stopped without waiting and marked paused, so its failure callback and catch block leave
        // errorMessage alone and it comes back paused after the next load.
        for (StreamControl taskCtrl : new CopyOnWriteArrayList<>(uploadTasks)) {
            UploadTask task = (UploadTask) taskCtrl;
            if (task.isPlaying) {
                task.cancelAndReset(false);
                task.isPause = true;
            }
        }
        Log.i(TAG_OSS, "clearAll uploadTasks clearTask->" + uploadTasks.size());
        saveTasks(context.getApplicationContext(), "upload", uploadTasks, true);

        for (StreamControl taskCtrl : new CopyOnWriteArrayList<>(downloadTasks)) {
            DownloadTask task = (DownloadTask) taskCtrl;
            if (task.isPlaying) {
                task.cancelAndReset(false);
                task.isPause = true;
            }
            // The fetch folder task is not kept: refresh removes it from downloadTasks before the
            // save, and its isTask flag skips the object delete.
            if (task.isTask) {
                task.refresh();
            }
        }

        Log.i(TAG_OSS, "clearAll downloadTasks clearTask->" + downloadTasks.size());
        saveTasks(context.getApplicationContext(), "download", downloadTasks, true);

        // ossReady false silences the poller until initOss runs again, listener null stops dialog
        // callbacks, and a null ossClient makes new runnables fail at their client check.
        ossReady = false;
        listener = null;
        apiHost = "";
        productName = "";
        regionId = "";
        loginToken = "";
        sessionId = "";
        instanceId = "";
        extranetEndpoint = "";
        intranetEndpoint = "";
        bucketName = "";
        ossClient = null;
        activityRef = null;
        clearing = false;
        Log.i(TAG_OSS, "clearAll end!");
    }

    /**
     * Adds a task under the class monitor, tells the listener on the main thread and, when an
     * activity is attached, saves the list on pollHandler's thread. Uploads are appended and
     * reported with bShow false.
     */
    public final void addTask(int type, StreamControl item) {
        synchronized (OssTransferManager.class) {
            if (type == OSS_TYPE_UPLOAD) {
                UploadTask task = (UploadTask) item;
                uploadTasks.add(task);
                mainHandler.post(() -> notifyUploadAdded(type, task));

                if (getActivity() != null) {
                    pollHandler.post(this::persistUploads);
                }
            } else {
                DownloadTask task = (DownloadTask) item;
                boolean bShow = false;
                // The fetch folder task goes to index 0 and is reported with bShow true; other
                // downloads are appended with bShow false.
                if (task.isTask) {
                    downloadTasks.add(0, task);
                    bShow = true;
                } else {
                    downloadTasks.add(task);
                }

                // Copied into an effectively final local so the lambda can capture it.
                boolean finalShow = bShow;
                mainHandler.post(() -> notifyDownloadAdded(type, finalShow, task));
                if (getActivity() != null) {
                    pollHandler.post(this::persistDownloads);
                }
            }
        }
    }

    /**
     * Removes the first task with this key and stops its work; unknown keys are ignored. For
     * uploads the object is also deleted from the bucket here, while for downloads deleting is
     * left to DownloadTask.refresh.
     */
    public final void removeTask(int type, String objectKey) {
        synchronized (OssTransferManager.class) {
            if (type == OSS_TYPE_UPLOAD) {
                UploadTask task = findUploadTask(objectKey);
                if (task != null) {
                    deleteOssFile(objectKey);
                    // The handle's a() is called and the future is cancelled; for uploads the
                    // interrupt is requested only when the future is not yet done, and cancel has
                    // no effect on a finished future anyway.
                    if (task.ossTask != null) {
                        task.ossTask.a();
                    }
                    if (task.future != null) {
                        task.future.cancel(!task.future.isDone());
                    }
                    uploadTasks.remove(task);
                    mainHandler.post(() -> notifyUploadRemoved(type, task));
                    if (getActivity() != null) {
                        pollHandler.post(this::persistUploads);
                    }
                }
            } else {
                DownloadTask task = findDownloadTask(objectKey);
                if (task != null) {
                    if (task.ossTask != null) {
                        task.ossTask.a();
                    }
                    if (task.future != null) {
                        task.future.cancel(true);
                    }
                    downloadTasks.remove(task);
                    mainHandler.post(() -> notifyDownloadRemoved(type, task));
                    if (getActivity() != null) {
                        pollHandler.post(this::persistDownloads);
                    }
                }
            }
        }
    }

    /**
     * The four notify helpers run on the main thread and drop the event when no listener is set.
     */
    private void notifyUploadAdded(int type, UploadTask task) {
        if (listener != null) {
            ((FileTransferDialog.DialogListener) listener).onTaskAdded(type, false, task);
        }
    }

    private void notifyDownloadAdded(int type, boolean bShow, DownloadTask task) {
        if (listener != null) {
            ((FileTransferDialog.DialogListener) listener).onTaskAdded(type, bShow, task);
        }
    }

    private void notifyUploadRemoved(int type, UploadTask task) {
        if (listener != null) {
            ((FileTransferDialog.DialogListener) listener).onTaskRemoved(type, task);
        }
    }

    private void notifyDownloadRemoved(int type, DownloadTask task) {
        if (listener != null) {
            ((FileTransferDialog.DialogListener) listener).onTaskRemoved(type, task);
        }
    }

    /**
     * Looks up the task by key and posts a UI update: change equal to "change_progress" selects
     * notifyProgressChanged, null or any other value selects notifyStateChanged. The lookup
     * happens now, so a task missing from the list is posted as null.
     */
    public final void notifyTaskChanged(int type, String objectKey, String change) {
        synchronized (OssTransferManager.class) {
            StreamControl task = null;
            if (type == OSS_TYPE_UPLOAD) {
                task = findUploadTask(objectKey);
            } else {
                task = findDownloadTask(objectKey);
            }
            StreamControl finalTask = task;
            if ("change_progress".equals(change)) {
                mainHandler.post(() -> notifyProgressChanged(type, finalTask));
            } else {
                mainHandler.post(() -> notifyStateChanged(type, finalTask));
            }
        }
    }

    // Filter mode 1 lists unfinished transfers, mode 2 finished ones.
    public final void notifyProgressChanged(int type, StreamControl item) {
        // Updates the dialog row for a progress tick, only when isTaskVisible accepts the task. A
        // listed task below 100 gets a partial update keyed "Progress"; at 100 it is removed under
        // filter mode 1 and fully redrawn otherwise. An unlisted task is added when it now fits
        // the tab, for example level 100 under mode 2. With no adapter the whole list is
        // refreshed.
        if (listener == null) {
            return;
        }
        FileTransferDialog.DialogListener dialog = (FileTransferDialog.DialogListener) listener;
        if (FileTransferDialog.isTaskVisible(dialog.dialog,item)) {
            if (dialog.dialog.adapter != null) {
                FileTransferDialog.FileListAdapter adapter = dialog.dialog.adapter;
                int index = adapter.tasks.indexOf(item);
                if (index >= 0) {
                    if (item.getLevel() < 100) {
                        adapter.updateItem(index, "Progress");
                    } else {
                        if (dialog.dialog.filterModes[dialog.dialog.currentTab] == 1) {
                            adapter.removeItem(index);
                        } else {
                            adapter.updateItem(index, null);
                        }
                    }
                } else {
                    if (item.getLevel() < 100) {
                        if (dialog.dialog.filterModes[dialog.dialog.currentTab] == 1) {
                            adapter.addTask(false, item);
                        }
                    } else if (item.getLevel() == 100) {
                        if (dialog.dialog.filterModes[dialog.dialog.currentTab] == 2) {
                            adapter.addTask(false, item);
                        }
                    }
                }
            } else {
                dialog.dialog.refreshList();
            }
        }
    }

    /**
     * Same decisions for state changes, but a listed task below 100 always gets a full update, and
     * an unlisted task is added only when finished and the tab uses mode 2; unfinished tasks reach
     * mode 1 lists only through the progress path.
     */
    public final void notifyStateChanged(int type, StreamControl item) {
        if (listener == null) {
            return;
        }
        FileTransferDialog.DialogListener dialog = (FileTransferDialog.DialogListener) listener;
        if (FileTransferDialog.isTaskVisible(dialog.dialog,item)) {
            if (dialog.dialog.adapter != null) {
                FileTransferDialog.FileListAdapter adapter = dialog.dialog.adapter;
                int index = adapter.tasks.indexOf(item);
                if (index >= 0) {
                    if (item.getLevel() == 100) {
                        if (dialog.dialog.filterModes[dialog.dialog.currentTab] == 1) {
                            adapter.removeItem(index);
                        } else {
                            adapter.updateItem(index, null);
                        }
                    } else {
                        adapter.updateItem(index, null);
                    }
                } else {
                    if (item.getLevel() == 100) {
                        if (dialog.dialog.filterModes[dialog.dialog.currentTab] == 2) {
                            adapter.addTask(false, item);
                        }
                    }
                }
            } else {
                dialog.dialog.refreshList();
            }
        }
    }

    /**
     * Runs on pollHandler's thread; the activity serves as the Context for openFileOutput and is
     * read again when the save runs.
     */
    private void persistUploads() {
        saveTasks(getActivity(), "upload", uploadTasks, false);
    }

    private void persistDownloads() {
        saveTasks(getActivity(), "download", downloadTasks, false);
    }

    /**
     * Writes the whole list with Java serialization to the private file "<prefix>_<instanceId>",
     * replacing earlier contents. Transient fields are not written. With clear true the list is
     * emptied in finally, even when writing failed.
     */
    public final void saveTasks(Context context, String prefix, List<StreamControl> tasks, boolean clear) {
        String key = prefix + "_" + instanceId;
        try (FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(tasks);
        } catch (Exception e) {
            Log.i(TAG_OSS, "saveUploadTask exception " + e.getMessage());
        } finally {
            if (clear) {
                tasks.clear();
            }
        }
    }

    /**
     * Reads the list written by saveTasks for the current instanceId; a missing file, a wrong
     * object or any other error is logged and gives an empty list, so a first login starts with no
     * tasks.
     */
    public final List<StreamControl> loadTasks(Context context, String prefix) {
        String key = prefix + "_" + instanceId;
        try (FileInputStream fis = context.openFileInput(key);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            Object obj = ois.readObject();
            if (obj instanceof List) {
                return (List<StreamControl>) obj;
            }
            throw new IOException("Expected List, got " + obj.getClass());
        } catch (Exception e) {
            Log.i(TAG_OSS, "readUploadTask exception " + e.getMessage());
        }
        return new ArrayList<>();
    }

    /**
     * Marks the task as started and submits a fresh runnable; isAlive stays false until the
     * runnable begins, which is when isMuted reports true. downloadActive arms the poller for a
     * completion toast.
     */
    public void startDownload(DownloadTask task) {
        synchronized (OssTransferManager.class) {
            downloadActive = true;
            task.isPlaying = true;
            task.isAlive = false;
            // A new runnable is made on each start because it captures bucketName, recordDir and
            // the target file at construction and its succeeded flag must start false.
            task.runnable = new DownloadRunnable(task);
            task.future = transferPool.submit(task.runnable);
            notifyTaskChanged(OSS_TYPE_DOWNLOAD, task.objectKey,null);
        }
    }

    /**
     * Upload counterpart of startDownload; UploadTask.checkStartUpload also calls it to resume
     * after cancelAndReset.
     */
    public final void startUpload(UploadTask task) {
        synchronized (OssTransferManager.class) {
            uploadActive = true;
            task.isPlaying = true;
            task.isAlive = false;
            task.runnable = new UploadRunnable(task);
            task.future = transferPool.submit(task.runnable);
            notifyTaskChanged(OSS_TYPE_UPLOAD, task.objectKey, null);
        }
    }

    /**
     * Lists the bucket and starts a download for each object under this instance's received prefix
     * whose b() value is non-zero. The failure callback calls this method again, so one fetch
     * issues at most 4 list requests: runFetchDownload sets listRetries to 0, calls at 0, 1, 2 and
     * 3 go ahead, and the call at 4 returns.
     */
    public final void listObjects() {
        if (listRetries > 3) {
            return;
        }
        listRetries++;
        p_2 listRequest = new p_2(bucketName);
        listRequest.m(1000);
        ossClient.a(listRequest, new g.a.f.a.a.e.a_2<p_2, q>() {
            @Override
            public void a(p_2 request, ClientException exception, ServiceException error) {
                listObjects();
                if (exception != null) {
                    Log.e(TAG_OSS, "ListObjects" + exception.getMessage());
                }
                if (error != null) {
                    Log.e(TAG_OSS, "ListObjects" + error.getMessage());
                    Log.e(TAG_OSS, "ErrorCode=" + error.getErrorCode());
                    Log.e(TAG_OSS, "RequestId=" + error.getRequestId());
                    Log.e(TAG_OSS, "HostId=" + error.getHostId());
                    Log.e(TAG_OSS, "RawMessage=" + error.getRawMessage());
                }
            }

            @Override
            public void b(p_2 request, q result) {
                List<u> objectSummaries = result.p();
                // Drops entries whose a() string lacks "transfer/received/<instanceId>/" or whose
                // b() is 0, removing them through the iterator.
                if (objectSummaries != null && !objectSummaries.isEmpty()) {
                    Iterator<u> iterator = objectSummaries.iterator();
                    while (iterator.hasNext()) {
                        u summary = iterator.next();
                        if (!summary.a().contains("transfer/received/" + instanceId + "/") || summary.b() == 0) {
                            iterator.remove();  // 从原列表中移除该元素
                        }
                    }
                }

                // Each remaining entry with a slash in its a() string becomes a new task, started
                // at once, whose fileName is the part after the last slash. Example:
                // "transfer/received/<id>/send/docs/a.pdf" gives fileName "a.pdf", while
                // getDownloadFile keeps "docs/a.pdf" below Downloads.
                List<u> resultObjects = result.p();
                for (u obj : resultObjects) {
                    String fullPath = obj.a();
                    if (fullPath != null && !fullPath.isEmpty()) {
                        int lastSlash = fullPath.lastIndexOf('/');
                        if (lastSlash != -1) {
                            String fileName = fullPath.substring(lastSlash + 1);

                            // removeTask for a download stops the old task but does not delete the
                            // object, which the replacement is about to fetch.
                            DownloadTask existingTask = findDownloadTask(fullPath);
                            if (existingTask != null) {
                                removeTask(OSS_TYPE_DOWNLOAD, fullPath);
                            }

                            DownloadTask newTask = new DownloadTask(fullPath, fileName, timeFormat.format(new Date()));
                            // The b() value is kept as ossTotalSize so a size shows before the
                            // first progress callback.
                            newTask.ossTotalSize = obj.b();
                            addTask(OSS_TYPE_DOWNLOAD, newTask);
                            startDownload(newTask);
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs on fetchPool. Ensures the folder task is listed, asks the service to copy the
     * instance's send directory into the bucket, then polls the service task every 3 seconds: on
     * failure it removes the folder task and stops, on completion it removes the folder task and
     * lists the bucket to start the file downloads. The finally block removes the folder task and
     * clears fetching on every exit.
     */
    private void runFetchDownload() {
        fetching = true;
        // Reuses a folder task left from an earlier fetch; otherwise a new one is created, which
        // addTask puts at the head of the list.
        DownloadTask fetchTask = findDownloadTask(downloadRootName);
        if (fetchTask == null) {
            fetchTask = new DownloadTask(downloadRootName, downloadRootName, timeFormat.format(new Date()));
            fetchTask.isTask = true;//拉取任务为文件夹
            addTask(OSS_TYPE_DOWNLOAD, fetchTask);
        }
        try {
            String response = httpGet(buildFetchFileUrl());
            JSONObject json = new JSONObject(response);
            JSONArray tasks = json.getJSONArray("Data");
            Log.i(TAG_OSS, "getAnonymousFetchFileUrl->" + json.getString("RequestId"));
            // Only the first Data entry's taskId is used; an empty array or a missing key throws
            // and ends in the catch block.
            String taskId = tasks.getJSONObject(0).getString("taskId");
            if (!taskId.isEmpty()) {
                fetchTask.taskId = taskId;
                // Each pass rechecks fetching after the status request, so a clearAll during the
                // request stops the loop before any listing starts.
                while (fetching) {
                    int status = queryDownloadStatus(fetchTask);
                    if (status == -1 && fetching) {
                        fetchTask.refresh();
                        return;
                    }
                    // listRetries is reset here so listObjects gets its full budget of requests
                    // for this fetch.
                    if (status == 0 && fetching) {
                        fetchTask.refresh();
                        listRetries = 0;
                        listObjects();
                        return;
                    }
                    Thread.sleep(3000);
                }
            } else {
                fetchTask.errorMessage = getStringRes(StringIds.downloadConnectFailed);
                fetchTask.refresh();
                Log.e(TAG_OSS, "getAnonymousFetchFileUrl-> taskId is empty");
            }
        } catch (Exception e) {
            fetchTask.errorMessage = getStringRes(StringIds.downloadConnectFailed);
            Log.e(TAG_OSS, "getAnonymousFetchFileUrl->" + e);
        } finally {
            fetchTask.refresh();
            fetching = false;
        }
    }

    /**
     * Maps an AnonymousGetTask reply to -1 for a failed task, a missing taskId, a bad reply or any
     * error, 0 when Progress is 100, and 1 otherwise. Example: a TaskStatus other than "Failed"
     * with Progress "45" gives 1, so runFetchDownload sleeps and asks again.
     */
    public final int queryDownloadStatus(DownloadTask task) {
        try {
            if (task.taskId == null) {
                return -1;
            }
            String response = httpGet(buildGetTaskUrl(task.taskId));
            JSONObject data = new JSONObject(response).getJSONObject("Data");
            if (data.getString("TaskStatus").equals("Failed")) {
                Log.e(TAG_OSS, "Download task failed!");
                return -1;
            }
            int progress = Integer.parseInt(data.getString("Progress"));
            if (progress == 100) {
                return 0;
            }
            return 1;
        } catch (Exception e) {
            Log.e(TAG_OSS, "AnonymousGetTask Error!->" + e.getMessage());
            return -1;
        }
    }

    /**
     * Runs on controlPool. Reads SendFilePolicy and FetchFilePolicy from the config reply and
     * reports each as allowed only when it is exactly "ON", so "on" counts as off. Errors report
     * both false with a message. The callback is posted to the main thread and skipped when null.
     */
    private void checkStrategy(StrategyCallback callback) {
        checkingStrategy = true;
        try {
            String response = httpGet(buildConfigUrl());
            JSONObject json = new JSONObject(response);
            int code = json.getInt("HttpStatusCode");
            if (code == 200) {
                JSONObject data = json.getJSONObject("Data");
                String uploadStr = data.getString("SendFilePolicy");
                boolean uploadAllowed = !uploadStr.isEmpty() && uploadStr.equals("ON");
                String downloadStr = data.getString("FetchFilePolicy");
                boolean downloadAllowed = !downloadStr.isEmpty() && downloadStr.equals("ON");

                mainHandler.post(() -> {
                    if (callback != null) {
                        callback.onStrategyResult(uploadAllowed, downloadAllowed, null);
                    }
                });
            } else {
                mainHandler.post(() -> {
                    if (callback != null) {
                        callback.onStrategyResult(false, false, "checkStrategy Error!->code is not 200!");
                    }
                });
            }
        } catch (Exception e) {
            mainHandler.post(() -> {
                if (callback != null) {
                    callback.onStrategyResult(false, false, "checkStrategy Error!->" + e.getMessage());
                }
            });
            Log.e(TAG_OSS, "getFederationToken exception " + e.getMessage());
        } finally {
            // Cleared in finally so a failed check does not block later ones.
            checkingStrategy = false;
        }
    }

    /**
     * Linear scan over a snapshot of the list returning the first task with an equal key, or null.
     */
    public final UploadTask findUploadTask(String objectKey) {
        for (StreamControl task : uploadTasks) {
            UploadTask uploadTask = (UploadTask) task;
            if (uploadTask.objectKey.equals(objectKey)) {
                return uploadTask;
            }
        }
        return null;
    }

    public final DownloadTask findDownloadTask(String objectKey) {
        for (StreamControl task : downloadTasks) {
            DownloadTask dlTask = (DownloadTask) task;
            if (dlTask.objectKey.equals(objectKey)) {
                return dlTask;
            }
        }
        return null;
    }

    /**
     * Deletes the object asynchronously through e(); the outcome is only logged, so callers never
     * learn of a failure. Does nothing before initOss has built a client.
     */
    public final void deleteOssFile(String objectKey) {
        if (ossClient == null) {
            return;
        }
        g.a.f.a.a.h.f_2 deleteRequest = new g.a.f.a.a.h.f_2(bucketName, objectKey);
        ossClient.e(deleteRequest, new g.a.f.a.a.e.a_2<g.a.f.a.a.h.f_2, g.a.f.a.a.h.g_2>() {
            @Override
            public void a(g.a.f.a.a.h.f_2 request, ClientException exception, ServiceException error) {
                if (exception != null) {
                    Log.e(TAG_OSS, "DeleteOssFile!->" + exception.getMessage());
                }
                if (error != null) {
                    Log.e(TAG_OSS, "DeleteOssFile!->" + error.getMessage());
                }
            }

            @Override
            public void b(g.a.f.a.a.h.f_2 request, g.a.f.a.a.h.g_2 result) {
                Log.i(TAG_OSS, "DeleteOssFile success!");
            }
        });
    }

    /**
     * Sends a media scanner broadcast for a finished download so the media store picks the file
     * up; without an attached activity nothing is sent.
     */
    public void scanMediaFile(File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        if (getActivity() != null) {
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Returns the result of ossClient.c for the bucket and key, or false after logging either
     * exception type; a false answer makes DownloadRunnable abort with remoteFileMissing.
     */
    public boolean fileExistsOnOss(String objectKey) {
        try {
            return ossClient.c(bucketName, objectKey);
        } catch (ClientException exception) {
            Log.e(TAG_OSS, "checkFileIsExist exception " + exception.getMessage());
        } catch (ServiceException error) {
            Log.e("ErrorCode", error.getErrorCode());
            Log.e("RequestId", error.getRequestId());
            Log.e("HostId", error.getHostId());
            Log.e("RawMessage", error.getRawMessage());
        }
        return false;
    }

    /**
     * Returns the literal text "null" when no activity is attached, so messages set after the
     * screen is gone read "null".
     */
    public final String getStringRes(int resId) {
        if (getActivity() != null) {
            return getActivity().getString(resId);
        }
        return "null";
    }

    public final StreamViewActivity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    /**
     * Performs one upload on a transferPool thread. run is synchronized on the runnable so
     * cancelAndReset(true) can block on the same monitor until run has returned.
     */
    public static class UploadRunnable implements Runnable {
        public final UploadTask task;
        public final String bucketName;
        public final String recordDirPath;
        public boolean succeeded = false;
        /**
         * Captures bucketName and the record path now; recordDir must already be set by
         * initRecordDir or getAbsolutePath throws here.
         */
        public UploadRunnable(UploadTask task) {
            this.task = task;
            this.bucketName = OssTransferManager.getInstance().bucketName;
            this.recordDirPath = OssTransferManager.getInstance().recordDir.getAbsolutePath();
        }

        @Override
        public synchronized void run() {
            c_2 client = OssTransferManager.getInstance().ossClient;
            // Without a client the task fails at once; isPlaying stays true and errorMessage is
            // set, so isEnabled is true and the poller counts a failure.
            if (client == null) {
                task.errorMessage = OssTransferManager.getInstance().getStringRes(StringIds.uploadFailed);
                OssTransferManager.getInstance().notifyTaskChanged(OSS_TYPE_UPLOAD, task.objectKey,null);
                return;
            }

            OssTransferManager.getInstance().notifyTaskChanged(OSS_TYPE_UPLOAD, task.objectKey,null);
            try {
                Log.i(TAG_OSS, "UploadRunnable run start");
                task.isAlive = true;
                // An empty uri string gives the request a null Uri.
                Uri uploadUri = (task.uri != null && !task.uri.isEmpty()) ? Uri.parse(task.uri) : null;
                c0 uploadRequest = new c0(bucketName, task.objectKey, uploadUri, recordDirPath);
                uploadRequest.v(false);
                // The level is read before and after storing the new sizes, and the listener is
                // told only when the integer level changes. Example: for 1000 bytes, done at 12
                // gives ossLevel 1 and level (int)0.8 = 0, so nothing is posted; done at 20 gives
                // ossLevel 2 and level 1, which posts one update.
                uploadRequest.q((req, done, total) -> {
                    int level = task.getLevel();
                    task.ossCurrentSize = done;
                    task.ossTotalSize = total;
                    if (level != task.getLevel()) {
                        OssTransferManager.getInstance().notifyTaskChanged(OSS_TYPE_UPLOAD, task.objectKey,"change_progress");
                    }
                });

                // The handle returned by d() is stored so hide, refresh and removeTask can reach
                // it.
                task.ossTask = client.d(uploadRequest, new g.a.f.a.a.e.a_2<c0, d0>() {
                    @Override
                    public void a(c0 request, ClientException exception, ServiceException error) {
                        // succeeded records which callback ran: b sets it and a clears it. Only a
                        // success leads to the delivery stage below.
                        succeeded = false;
                        if (!task.isPause) {
                            if (exception != null) {
                                task.errorMessage = OssTransferManager.getInstance().getStringRes(StringIds.uploadFailed);
                            } else if (error != null) {
                                // NoSuchBucket gets its own message; every other service error
                                // code falls back to uploadFailed.
                                if (error.getErrorCode().equals("NoSuchBucket")) {
                                    task.errorMessage = OssTransferManager.getInstance().getStringRes(StringIds.bucketNotFound);
                                } else {
                                    task.errorMessage = OssTransferManager.getInstance().getStringRes(StringIds.uploadFailed);
                                }
                            } else {
                                // neither exception given: the same generic message
                                task.errorMessage = OssTransferManager.getInstance().getStringRes(StringIds.uploadFailed);
                            }
                            // A failure reported while isPause is set is not shown as an error;
                            // the pause itself clears errorMessage in cancelAndReset.
                            OssTransferManager.getInstance().notifyTaskChanged(OSS_TYPE_UPLOAD, task.objectKey,null);
                        }

                        Log.i(TAG_OSS, "UploadRunnable onFailure isPause -> " + task.isPause);
                        if (exception != null) {
                            Log.e(TAG_OSS, "UploadRunnable ClientException " + exception.getMessage());
                        }
                        if (error != null) {
                            Log.e(TAG_OSS, "UploadRunnable ServiceException " + error.getMessage());
                            Log.e(TAG_OSS, "ErrorCode=" + error.getErrorCode());
                            Log.e(TAG_OSS, "RequestId=" + error.getRequestId());
                            Log.e(TAG_OSS, "HostId=" + error.getHostId());
                            Log.e(TAG_OSS, "RawMessage=" + error.getRawMessage());
                        }
                    }

                    @Override
                    public void b(c0 request, d0 result) {
                        Log.i(TAG_OSS, "UploadRunnable onSuccess end  result RequestId -> " + result.b());
                        succeeded = true;
                    }
                });

                // succeeded is read once c() has returned, so the callback's write decides whether
                // the delivery stage runs.
                task.ossTask.c();
                Log.i(TAG_OSS, "UploadRunnable run waitUntilFinished");
                // Delivery stage: requestUploadTaskId asks the service to copy the object to the
                // instance, then pollUploadStatus runs once per second until it clears taskId on
                // completion, failure or error. An interrupt during the sleep marks the task
                // failed, and a waiting cancelAndReset clears that message once run has returned.
                if (succeeded) {
                    // The bucket part is over, so the handle is dropped before the long poll.
                    task.ossTask = null;
                    OssTransferManager.getInstance().requestUploadTaskId(task);
                    while (true) {
                        OssTransferManager.getInstance().pollUploadStatus(task);
                        if (task.taskId != null) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                task.errorMessage = OssTransferManager.getInstance().getStringRes(StringIds.uploadFailed);
                                OssTransferManager.getInstance().notifyTaskChanged(OSS_TYPE_UPLOAD, task.objectKey,null);
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception outside a pause shows uploadFailed; the message text depends on an
                // attached activity through getStringRes.
                if (!task.isPause) {
                    task.errorMessage = OssTransferManager.getInstance().getStringRes(StringIds.uploadFailed);
                    OssTransferManager.getInstance().notifyTaskChanged(OSS_TYPE_UPLOAD, task.objectKey,null);
                }
                Log.e(TAG_OSS, "UploadRunnable exception " + e.getMessage());
            } finally {
                // Runs on every exit; isPlaying is left alone, since only pollUploadStatus sets it
                // false once delivery reaches 100.
                task.isAlive = false;
                task.ossTask = null;
                Log.i(TAG_OSS, "UploadRunnable run end");
            }
        }
    }

    /**
     * Sends AnonymousSendFile for this object and stores the taskId of the first Data entry; an
     * empty id, a bad reply or an HTTP failure sets sendFileFailed instead and leaves taskId
     * unset.
     */
    public void requestUploadTaskId(UploadTask task) {
        try {
            String response = httpGet(buildSendFileUrl(task.objectKey));
            JSONArray data = new JSONObject(response).getJSONArray("Data");
            JSONObject target = data.getJSONObject(0);
            if (target != null) {
                String taskId = target.getString("taskId");
                if (!taskId.isEmpty()) {
                    task.taskId = taskId;
                } else {
                    task.errorMessage = getStringRes(StringIds.sendFileFailed);
                    OssTransferManager.getInstance().notifyTaskChanged(OSS_TYPE_UPLOAD, task.objectKey,null);
                }
            } else {
                task.errorMessage = getStringRes(StringIds.sendFileFailed);
                OssTransferManager.getInstance().notifyTaskChanged(OSS_TYPE_UPLOAD, task.objectKey,null);
            }
        } catch (Exception e) {
            task.errorMessage = getStringRes(StringIds.sendFileFailed);
            OssTransferManager.getInstance().notifyTaskChanged(OSS_TYPE_UPLOAD, task.objectKey,null);
            Log.e(TAG_OSS, task.errorMessage);
            Log.e(TAG_OSS, "AnonymousSendFile Error!->" + e.getMessage());
        }
    }

    /**
     * One AnonymousGetTask poll for an upload's delivery. Failure or error sets sendFileFailed and
     * clears taskId, which ends the runnable's loop. Otherwise Progress (0 to 100) is stored as
     * guestCurrentSize, the 20% share of getLevel.
     */
    public void pollUploadStatus(UploadTask task) {
        try {
            String response = httpGet(buildGetTaskUrl(task.taskId));
            JSONObject data = new JSONObject(response).getJSONObject("Data");
            if (data.getString("TaskStatus").equals("Failed")) {
                task.errorMessage = getStringRes(StringIds.sendFileFailed);
                task.taskId = null;
                OssTransferManager.getInstance().notifyTaskChanged(OSS_TYPE_UPLOAD, task.objectKey,null);
                Log.e(TAG_OSS, task.errorMessage);
            } else {
                int progress = Integer.parseInt(data.getString("Progress"));
                task.guestCurrentSize = progress;
                // At 100 the task stops playing, taskId is cleared to end the loop, and the bucket
                // object is deleted since delivery is done; the taskId check keeps this from
                // running twice.
                if (progress == 100) {
                    if(task.taskId != null){
                        task.isPlaying = false;
                        task.taskId = null;
                        OssTransferManager.getInstance().deleteOssFile(task.objectKey);
                    }
                }
                OssTransferManager.getInstance().notifyTaskChanged(OSS_TYPE_UPLOAD, task.objectKey,"change_progress");
            }
        } catch (Exception e) {
            task.errorMessage = getStringRes(StringIds.sendFileFailed);
            task.taskId = null;
            OssTransferManager.getInstance().notifyTaskChanged(OSS_TYPE_UPLOAD, task.objectKey,null);
            Log.e(TAG_OSS, "AnonymousGetTask Error!->" + e.getMessage());
        }
    }

    /**
     * Performs one download on a transferPool thread; run is synchronized for the same reason as
     * UploadRunnable.run.
     */
    public static class DownloadRunnable implements Runnable {
        public final DownloadTask task;
        public final String bucketName;
        public final String recordDirPath;
        public final File targetFile;
        public boolean succeeded = false;

        public DownloadRunnable(DownloadTask task) {
            this.task = task;
            this.bucketName = OssTransferManager.getInstance().bucketName;
            this.recordDirPath = OssTransferManager.getInstance().recordDir.getAbsolutePath();
            // Resolved at construction, so a rejected or uncreatable path becomes null and run
            // fails with downloadPathFailed.
            this.targetFile = getDownloadFile(OssTransferManager.getInstance(), task);
        }

        @Override
        public synchronized void run() {
            // Checks run in the order client, target path, remote existence; each failure presets
            // a specific message and throws TransferAbortException, which the catch block
            // recognises so it keeps that message.
            try {
                c_2 client = OssTransferManager.getInstance().ossClient;
                if (client == null) {
                    task.errorMessage = OssTransferManager.getInstance().getStringRes(StringIds.downloadConnectFailed);
                    throw new TransferAbortException();
                }

                if (targetFile == null) {
                    task.errorMessage = OssTransferManager.getInstance().getStringRes(StringIds.downloadPathFailed);
                    throw new TransferAbortException();
                }

                if (!OssTransferManager.getInstance().fileExistsOnOss(task.objectKey)) {
                    task.errorMessage = OssTransferManager.getInstance().getStringRes(StringIds.remoteFileMissing);
                    throw new TransferAbortException();
                }

                Log.i(TAG_OSS, "DownloadRunnable run start");
                task.isAlive = true;
                HashMap<String, String> headers = new HashMap<>();
                headers.put("x-oss-range-behavior", "standard");
                a0 downloadRequest = new a0(bucketName, task.objectKey, targetFile.getAbsolutePath());
                downloadRequest.o(true);
                downloadRequest.q(new z(0, -1));
                downloadRequest.r(headers);
                downloadRequest.n(recordDirPath);
                // Same level-change filter as the upload callback, but getLevel here is the plain
                // rounded percentage, so updates come at most about once per whole percent.
                downloadRequest.p((req, current, total) -> {
                    int level = task.getLevel();
                    task.ossTotalSize = total;
                    task.ossCurrentSize = current;
                    if (level != task.getLevel()) {
                        OssTransferManager.getInstance().notifyTaskChanged(OSS_TYPE_DOWNLOAD, task.objectKey,"change_progress");
                    }
                });

                task.ossTask = client.b(downloadRequest, new g.a.f.a.a.e.a_2<a0, b0>() {
                    @Override
                    public void a(a0 request, ClientException exception, ServiceException error) {
                        succeeded = false;
                        if (!task.isPause) {
                            if (exception != null) {
                                task.errorMessage = OssTransferManager.getInstance().getStringRes(StringIds.downloadConnectFailed);
                            } else if (error != null) {
                                // NoSuchBucket gets its own message; other service codes and a
                                // failure with neither exception show downloadFailed.
                                if (error.getErrorCode().equals("NoSuchBucket")) {
                                    task.errorMessage = OssTransferManager.getInstance().getStringRes(StringIds.bucketNotFound);
                                } else {
                                    task.errorMessage = OssTransferManager.getInstance().getStringRes(StringIds.downloadFailed);
                                }
                            } else {
                                task.errorMessage = OssTransferManager.getInstance().getStringRes(StringIds.downloadFailed);
                            }
                            OssTransferManager.getInstance().notifyTaskChanged(OSS_TYPE_DOWNLOAD, task.objectKey,null);
                        }

                        Log.e(TAG_OSS, "DownloadRunnable onFailure isPause -> " + task.isPause);
                        if (exception != null) {
                            Log.e(TAG_OSS, "DownloadRunnable ClientException " + exception.getMessage());
                        }
                        if (error != null) {
                            Log.e(TAG_OSS, "DownloadRunnable ServiceException " + error.getMessage());
                            Log.e(TAG_OSS, "ErrorCode=" + error.getErrorCode());
                            Log.e(TAG_OSS, "RequestId=" + error.getRequestId());
                            Log.e(TAG_OSS, "HostId=" + error.getHostId());
                            Log.e(TAG_OSS, "RawMessage=" + error.getRawMessage());
                        }
                    }


                    @Override
                    public void b(a0 request, b0 result) {
                        succeeded = true;
                        Log.i(TAG_OSS, "DownloadRunnable onSuccess end  result RequestId -> " + result.b());
                    }
                });

                task.ossTask.c();
                Log.i(TAG_OSS, "DownloadRunnable run waitUntilFinished");
                // On success the object is deleted from the bucket, the file goes to the media
                // scanner and the final state is reported.
                if (succeeded) {
                    OssTransferManager.getInstance().deleteOssFile(task.objectKey);
                    OssTransferManager.getInstance().scanMediaFile(targetFile);
                    OssTransferManager.getInstance().notifyTaskChanged(OSS_TYPE_DOWNLOAD, task.objectKey,null);
                }
            } catch (Exception e) {
                // While paused nothing is shown; otherwise a TransferAbortException keeps the
                // message set before it and any other exception shows downloadFailed.
                if (!task.isPause) {
                    if (!(e instanceof TransferAbortException)) {
                        task.errorMessage = OssTransferManager.getInstance().getStringRes(StringIds.downloadFailed);
                    }
                    OssTransferManager.getInstance().notifyTaskChanged(OSS_TYPE_DOWNLOAD, task.objectKey,null);
                }
                Log.e(TAG_OSS, "DownloadRunnable exception " + e.getMessage());
            } finally {
                Log.i(TAG_OSS, "DownloadRunnable run end");
                // isPlaying turns false only at level 100, so a failed or paused download stays
                // visible and, with an error, counts as a failure for the poller.
                if (task.getLevel() == 100) {
                    task.isPlaying = false;
                }
                task.isAlive = false;
                task.ossTask = null;
            }
        }
    }

    /**
     * Upload state, serialized into the "upload_<instanceId>" file. Non-transient fields survive a
     * restart; transient ones (service taskId, handle, future, runnable, isAlive, isPausing) start
     * empty after loading, which is why initOss pauses restored tasks.
     */
    public static class UploadTask implements StreamControl, Serializable {
        public final String fileName;
        public final String objectKey;
        public final String time;
        public String errorMessage;
        public final String uri;
        public long ossTotalSize;
        public long ossCurrentSize;
        /**
         * Delivery progress from the service as a percentage from 0 to 100, not a byte count.
         */
        public long guestCurrentSize;
        /**
         * Set by hide and clearAll, cleared by reconnect; the callbacks and catch blocks check it
         * so a deliberate stop is not shown as an error.
         */
        public boolean isPause = false;
        /**
         * Stays true from start through failures; only a delivery reaching 100 in pollUploadStatus
         * sets it false.
         */
        public boolean isPlaying = true;
        public transient String taskId;
        public transient g.a.f.a.a.g.g_2<d0> ossTask;
        public transient Future<?> future;
        public transient UploadRunnable runnable;
        public transient boolean isAlive = false;
        public transient boolean isPausing = false;

        public UploadTask(String fileName, String objectKey, String uri, String time) {
            this.fileName = fileName;
            this.objectKey = objectKey;
            this.time = time;
            this.uri = uri;
        }

        /**
         * Equality by objectKey alone, so list remove and indexOf treat any two tasks with the
         * same key as one item.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj != null && obj instanceof UploadTask) {
                UploadTask that = (UploadTask) obj;
                return objectKey.equals(that.objectKey);
            }
            return false;
        }

        @Override
        public String toString() {
            return "UploadTask{" +
                    "fileName='" + fileName + '\'' +
                    ", objectKey='" + objectKey + '\'' +
                    ", time='" + time + '\'' +
                    ", strUri='" + uri + '\'' +
                    ", errorMessage='" + errorMessage + '\'' +
                    ", ossTotalSize=" + ossTotalSize +
                    ", ossCurrentSize=" + ossCurrentSize +
                    ", guestCurrentSize=" + guestCurrentSize +
                    ", isPause=" + isPause +
                    ", isPlaying=" + isPlaying +
                    ", taskId='" + taskId + '\'' +
                    ", ossTask=" + ossTask +
                    '}';
        }

        /**
         * Runs on the thread started by hide: stops and waits, reports the new state, then clears
         * isPausing so later hide and reconnect calls take effect.
         */
        private void checkPause() {
            cancelAndReset(true);
            OssTransferManager.getInstance().notifyTaskChanged(OSS_TYPE_UPLOAD, objectKey,null);
            isPausing = false;
        }

        /**
         * Runs on the thread started by reconnect; isPausing stays set across the stop and
         * restart, so a hide meanwhile only sets isPause without starting its own stop thread.
         */
        private void checkStartUpload() {
            isPausing = true;
            cancelAndReset(true);
            OssTransferManager.getInstance().startUpload(this);
            isPausing = false;
        }

        /**
         * Stops the current attempt and resets progress. The handle gets a() and, when waiting,
         * c(); the future is cancelled with interrupt. With wait true the caller blocks until run
         * has ended, so the reset of errorMessage and sizes below comes after run's own writes.
         * startUpload assigns future and runnable together, so runnable is set whenever future is;
         * ossTotalSize is kept so the size still shows.
         */
        public void cancelAndReset(boolean wait) {
            g.a.f.a.a.g.g_2<?> ossTask = this.ossTask;
            if (ossTask != null) {
                ossTask.a();
                if(wait){
                    ossTask.c();
                }
                this.ossTask = null;
            }
            if (this.future != null) {
                if (!future.isDone()) {
                    future.cancel(true);
                    if(wait){
                        // get() on a cancelled future returns at once; the runnable holds its own
                        // lock until its run ends.
                        synchronized (runnable) {
                        }
                    }
                }
                this.future = null;
            }
            this.errorMessage = null;
            this.ossCurrentSize = 0;
            this.guestCurrentSize = 0;
        }

        // StreamControl interface implementation
        @Override
        public String getSessionId() {
            return TextUtils.isEmpty(fileName) ? "" : fileName;
        }

        /**
         * Restarts the upload through reconnect.
         */
        @Override
        public void toggleFullScreen() {
            reconnect();
        }

        /**
         * True while started, not paused and not showing an error; isFullScreen uses the same
         * test.
         */
        @Override
        public boolean isRecording() {
            return isPlaying && !isPause && !isEnabled();
        }

        @Override
        public boolean isConnected() {
            return isAlive;
        }

        @Override
        public int getMode() {
            return getInstance().getFileType(fileName);
        }

        @Override
        public boolean isFullScreen() {
            return isPlaying && !isEnabled() && !isPause;
        }

        /**
         * True while started, unpaused and error-free but isAlive is false, as when the runnable
         * is still queued in transferPool.
         */
        @Override
        public boolean isMuted() {
            return !isAlive && isPlaying && !isPause && !isEnabled();
        }

        /**
         * Weights bucket transfer at 80% and service delivery at 20%, truncating the sum. Example:
         * 500 of 1000 bytes gives ossLevel 50 and level 40; with the bucket part done (ossLevel
         * 100) and delivery at 50 the level is 80 + 10 = 90; 100 is reached only when delivery
         * reports 100.
         */
        @Override
        public int getLevel() {
            int ossLevel = 0;
            if (ossTotalSize > 0) {
                ossLevel = (int) Math.round(ossCurrentSize * 1.0 / ossTotalSize * 100);
            }
            int totalProgress = (int) (ossLevel * 0.8 + guestCurrentSize * 0.2);
            return Math.min(totalProgress, 100);
        }

        /**
         * Formats the creation time and ossTotalSize with 1000-based units and up to two decimals.
         * Example: 1536000 bytes is 1.536 MB and prints as "1.54MB" after the time and " | ".
         */
        @Override
        public String getStatus() {
            DecimalFormat df = new DecimalFormat("#.##");
            String unit;
            double size;
            if (ossTotalSize >= 1_000_000_000L) {
                size = ossTotalSize / 1_000_000_000.0;
                unit = "GB";
            } else if (ossTotalSize >= 1_000_000L) {
                size = ossTotalSize / 1_000_000.0;
                unit = "MB";
            } else if (ossTotalSize >= 1_000L) {
                size = ossTotalSize / 1_000.0;
                unit = "KB";
            } else {
                size = ossTotalSize;
                unit = "B";
            }
            String formattedSize = df.format(size);
            return time + " | " + formattedSize + unit;
        }

        @Override
        public String getLabel() {
            return errorMessage;
        }

        /**
         * Error shown and not paused; unlike isEnabled it ignores isPlaying.
         */
        @Override
        public boolean isReady() {
            return !TextUtils.isEmpty(errorMessage) && !isPause;
        }

        @Override
        public boolean isActive() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public boolean isLocked() {
            return isPause;
        }

        /**
         * Error shown, not paused and still playing; the poller treats it both as settled and as a
         * failure.
         */
        @Override
        public boolean isEnabled() {
            return !TextUtils.isEmpty(errorMessage) && !isPause && isPlaying;
        }

        /**
         * Follows isPlaying, so an upload whose delivery reached 100 is no longer visible, and
         * initOss pauses the restored tasks that still are.
         */
        @Override
        public boolean isVisible() {
            return isPlaying;
        }

        @Override
        public void show() {
        }

        /**
         * Pause: isPause is set first so the ending attempt stays quiet, then under the task's own
         * monitor a stop thread is started only if no pause or restart is in progress and there is
         * a handle or future to stop. The work runs off the caller's thread because
         * cancelAndReset(true) blocks until the runnable ends.
         */
        @Override
        public void hide() {
            isPause = true;
            synchronized (this) {
                if (!isPausing && (ossTask != null || future != null)) {
                    isPausing = true;
                    new Thread(this::checkPause).start();
                }
            }
        }

        /**
         * Resume or retry: clears isPause and restarts on a new thread; does nothing while
         * isPausing is set, such as while a pause thread is still waiting.
         */
        @Override
        public void reconnect() {
            isPause = false;
            synchronized (this) {
                if (!isPausing) {
                    new Thread(this::checkStartUpload).start();
                }
            }
        }

        /**
         * Removes the task for good: stops it without waiting, drops the service taskId, and calls
         * removeTask, which for uploads also deletes the object from the bucket and saves the
         * list.
         */
        @Override
        public void refresh() {
            if (this.ossTask != null) {
                this.ossTask.a();
                this.ossTask = null;
            }
            if (this.future != null) {
                if (!future.isDone()) {
                    future.cancel(true);
                }
                this.future = null;
            }
            this.taskId = null;
            OssTransferManager.getInstance().removeTask(OSS_TYPE_UPLOAD, objectKey);
        }

        @Override
        public void release() {
        }
    }

    /**
     * Download state, serialized into "download_<instanceId>". With isTask true the entry stands
     * for the whole fetch from the instance, keyed by downloadRootName, rather than for one
     * object.
     */
    public static class DownloadTask implements StreamControl, Serializable {
        public final String fileName;
        public final String time;
        public long ossTotalSize;
        public long ossCurrentSize;
        public String errorMessage;
        /**
         * Service task id of a fetch; not transient, so unlike uploads it is written with the
         * list.
         */
        public String taskId;
        public final String objectKey;
        /**
         * Marks the fetch folder task: it is listed first, shows the folder icon, skips the object
         * delete on refresh, and is excluded from isLocked, isReady, isFullScreen and isRecording.
         */
        public boolean isTask = false;
        public boolean isPlaying = true;
        public boolean isPause = false;
        public transient g.a.f.a.a.g.g_2<b0> ossTask;
        public transient Future<?> future;
        public transient DownloadRunnable runnable;
        public transient boolean isAlive;
        public transient boolean isPausing = false;

        public DownloadTask(String objectKey, String fileName, String time) {
            this.objectKey = objectKey;
            this.fileName = fileName;
            this.time = time;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj != null && obj instanceof DownloadTask) {
                DownloadTask that = (DownloadTask) obj;
                return objectKey.equals(that.objectKey);
            }
            return false;
        }

        @Override
        public String toString() {
            return "DownloadTask{" +
                    "fileName='" + fileName + '\'' +
                    ", time='" + time + '\'' +
                    ", ossTotalSize=" + ossTotalSize +
                    ", ossCurrentSize=" + ossCurrentSize +
                    ", errorMessage='" + errorMessage + '\'' +
                    ", taskId='" + taskId + '\'' +
                    ", isTask=" + isTask +
                    ", isPlaying=" + isPlaying +
                    ", isPause=" + isPause +
                    ", ossTask=" + ossTask +
                    '}';
        }

        /**
         * Same stop-and-wait sequence as UploadTask.cancelAndReset, without a delivery share to
         * reset.
         */
        public void cancelAndReset(boolean wait) {
            g.a.f.a.a.g.g_2<?> ossTask = this.ossTask;
            if (ossTask != null) {
                ossTask.a();
                if(wait){
                    ossTask.c();
                }
                this.ossTask = null;
            }
            if (this.future != null) {
                if (!future.isDone()) {
                    future.cancel(true);
                    if(wait){
                        // get() on a cancelled future returns at once; the runnable holds its own
                        // lock until its run ends.
                        synchronized (runnable) {
                        }
                    }
                }
                this.future = null;
            }
            this.errorMessage = null;
            this.ossCurrentSize = 0;
        }

        /**
         * Download counterparts of the upload pause and restart helpers, with the same isPausing
         * handoff.
         */
        private void checkPause() {
            cancelAndReset(true);
            OssTransferManager.getInstance().notifyTaskChanged(OSS_TYPE_DOWNLOAD, objectKey,null);
            isPausing = false;
        }

        private void checkStartDownload() {
            isPausing = true;
            cancelAndReset(true);
            OssTransferManager.getInstance().startDownload(this);
            isPausing = false;
        }

        // StreamControl interface implementation
        @Override
        public String getSessionId() {
            return TextUtils.isEmpty(fileName) ? "" : fileName;
        }

        @Override
        public void toggleFullScreen() {
            reconnect();
        }

        @Override
        public void release() {
        }

        @Override
        public void show() {
        }

        @Override
        public void hide() {
            isPause = true;
            synchronized (this) {
                if (!isPausing && (ossTask != null || future != null)) {
                    isPausing = true;
                    new Thread(this::checkPause).start();
                }
            }
        }

        /**
         * Stops the task without waiting and removes it; file tasks also delete their object here,
         * since removeTask does not do so for downloads, and the folder task skips the delete.
         */
        @Override
        public void refresh() {
            if (this.ossTask != null) {
                this.ossTask.a();
                this.ossTask = null;
            }
            if (this.future != null) {
                if (!future.isDone()) {
                    future.cancel(true);
                }
                this.future = null;
            }
            this.taskId = null;
            if (!isTask) {
                OssTransferManager.getInstance().deleteOssFile(objectKey);
            }
            OssTransferManager.getInstance().removeTask(OSS_TYPE_DOWNLOAD, objectKey);
        }

        @Override
        public void reconnect() {
            isPause = false;
            synchronized (this) {
                if (!isPausing) {
                    new Thread(this::checkStartDownload).start();
                }
            }
        }

        @Override
        public boolean isVisible() {
            return isPlaying;
        }

        @Override
        public boolean isEnabled() {
            return !TextUtils.isEmpty(errorMessage) && !isPause && isPlaying;
        }

        @Override
        public boolean isActive() {
            return false;
        }

        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public boolean isLocked() {
            // A paused folder task is not reported as locked.
            return isPause && !isTask;
        }

        @Override
        public boolean isReady() {
            return !TextUtils.isEmpty(errorMessage) && !isPause && !isTask;
        }

        @Override
        public boolean isFullScreen() {
            // Also false at level 100, so a finished entry whose isPlaying is still true is not
            // reported.
            return isPlaying && !isEnabled() && !isPause && !isTask && getLevel() < 100;
        }

        /**
         * Plain byte percentage clamped to 0..100 and rounded, or 0 while the size is unknown.
         * Example: 3 of 8 bytes is 37.5 and shows as 38.
         */
        @Override
        public int getLevel() {
            if (ossTotalSize == 0) {
                return 0;
            }
            double percent = ossCurrentSize * 1.0 / ossTotalSize * 100;
            return (int) Math.round(Math.min(Math.max(percent, 0), 100));
        }

        @Override
        public int getMode() {
            // The folder task shows MenuIds.icFolder; file tasks use the extension map.
            if (isTask) {
                return MenuIds.icFolder;
            } else {
                return getInstance().getFileType(fileName);
            }
        }

        @Override
        public boolean isMuted() {
            return !isAlive && isPlaying && !isPause && !isEnabled();
        }

        @Override
        public boolean isRecording() {
            // The folder task never counts as recording.
            return isPlaying && !isPause && !isEnabled() && !isTask;
        }

        @Override
        public boolean isConnected() {
            return isAlive;
        }

        /**
         * Same 1000-based formatting as UploadTask.getStatus.
         */
        @Override
        public String getStatus() {
            DecimalFormat df = new DecimalFormat("#.##");
            String unit;
            double size;
            if (ossTotalSize >= 1_000_000_000L) {
                size = ossTotalSize / 1_000_000_000.0;
                unit = "GB";
            } else if (ossTotalSize >= 1_000_000L) {
                size = ossTotalSize / 1_000_000.0;
                unit = "MB";
            } else if (ossTotalSize >= 1_000L) {
                size = ossTotalSize / 1_000.0;
                unit = "KB";
            } else {
                size = ossTotalSize;
                unit = "B";
            }
            String formattedSize = df.format(size);
            return time + " | " + formattedSize + unit;
        }

        @Override
        public String getLabel() {
            return errorMessage;
        }
    }

    /**
     * GET with up to three attempts and 10 second connect and read timeouts. A 2xx reply returns
     * the body with line breaks removed, since readLine strips them. A non-2xx reply throws
     * RuntimeException with the error body, which is not an IOException and so ends all attempts
     * at once. The LoginToken value is masked before the URL is logged.
     */
    public static String httpGet(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        final int maxRetries = 3;
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            try {
                Log.i(TAG_OSS, "Send Url: " + urlStr.replaceAll("LoginToken=[^&]*", "LoginToken=***"));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();

                if (responseCode >= 200 && responseCode < 300) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    Log.i(TAG_OSS, "Send Result: " + result.toString());
                    return result.toString();
                } else {
                    reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    StringBuilder errorResult = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        errorResult.append(line);
                    }
                    Log.e(TAG_OSS, "Send Result: " + errorResult.toString());
                    throw new RuntimeException("Failed: HTTP error code: " + errorResult.toString());
                }
            } catch (IOException e) {
                // Connection and read failures are retried; the one on the third attempt is
                // rethrown to the caller.
                Log.e(TAG_OSS, "Send Url Exception (attempt " + attempt + "): " + e);
                if (attempt == maxRetries) {
                    throw e;
                }
                // 不是最后一次尝试，等待1秒
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored for the caller and the loop goes on to the
                    // next attempt.
                    Log.e(TAG_OSS, "Sleep interrupted: " + ie);
                    Thread.currentThread().interrupt();
                }
            } finally {
                // Reader and connection are closed on every attempt, including the one that
                // returns.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e(TAG_OSS, "Error closing reader: " + e);
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return "null";
    }

    /**
     * ISO-style UTC timestamp for the Timestamp parameter; newRequestBuilder sets its zone again
     * before each use.
     */
    public final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Starts every service request from apiHost with the common parameters. SignatureNonce is the
     * current time in milliseconds followed, without padding, by a number from 0 to 10000, so a
     * time ending in 123 and a draw of 42 give a value ending in "12342".
     */
    public final Uri.Builder newRequestBuilder() {
        utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String timestamp = utcFormat.format(new Date());

        return Uri.parse(apiHost + "/?").buildUpon()
                .appendQueryParameter("ClientId", "Client" + clientId)
                .appendQueryParameter("ClientOS", "Android 10")
                .appendQueryParameter("ClientVersion", "1.0.0")
                .appendQueryParameter("Format", "json")
                .appendQueryParameter("version", "2023-09-30")
                .appendQueryParameter("product", productName)
                .appendQueryParameter("RegionId", regionId)
                .appendQueryParameter("SignatureNonce",
                        Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis()
                                + "" + (long) Math.ceil(Math.random() * 10000))
                .appendQueryParameter("Timestamp", timestamp);
    }

    public final String buildSendFileUrl(String objectKey) {
        return newRequestBuilder()
                .appendQueryParameter("Action", "AnonymousSendFile")
                .appendQueryParameter("LoginRegionId", regionId)
                .appendQueryParameter("LoginToken", loginToken)
                .appendQueryParameter("SessionId", sessionId)
                .appendQueryParameter("AndroidInstanceIdList.1", instanceId)
                .appendQueryParameter("SourceFilePath", "/sdcard/received/")
                .appendQueryParameter("UploadType", "OSS")
                .appendQueryParameter("UploadEndpoint", intranetEndpoint)
                .appendQueryParameter("UploadUrl", "oss://" + bucketName + "/" + objectKey)
                .build().toString();
    }

    /**
     * AnonymousFetchFile: asks the service to copy the instance's /data/media/0/send/ into
     * transfer/received/<instanceId>/, the prefix listObjects later filters on.
     */
    public final String buildFetchFileUrl() {
        return newRequestBuilder()
                .appendQueryParameter("Action", "AnonymousFetchFile")
                .appendQueryParameter("LoginRegionId", regionId)
                .appendQueryParameter("LoginToken", loginToken)
                .appendQueryParameter("SessionId", sessionId)
                .appendQueryParameter("AndroidInstanceIdList.1", instanceId)
                .appendQueryParameter("SourceFilePath", "/data/media/0/send/")
                .appendQueryParameter("UploadType", "OSS")
                .appendQueryParameter("UploadEndpoint", intranetEndpoint)
                .appendQueryParameter("UploadUrl", "oss://" + bucketName + "/" + "transfer/received/" + instanceId + "/")
                .build().toString();
    }

    /**
     * AnonymousGetTask: status of one service task, used for both fetch and send tasks.
     */
    public final String buildGetTaskUrl(String taskId) {
        return newRequestBuilder()
                .appendQueryParameter("Action", "AnonymousGetTask")
                .appendQueryParameter("LoginRegionId", regionId)
                .appendQueryParameter("LoginToken", loginToken)
                .appendQueryParameter("SessionId", sessionId)
                .appendQueryParameter("TaskId", taskId)
                .build().toString();
    }

    /**
     * AnonymousGetTransferFileConfig: source of the endpoints and bucket for initOss and of the
     * send and fetch policies for checkStrategy. Unlike the send and fetch calls it sends
     * AndroidInstanceId without the list suffix.
     */
    public final String buildConfigUrl() {
        return newRequestBuilder()
                .appendQueryParameter("Action", "AnonymousGetTransferFileConfig")
                .appendQueryParameter("LoginRegionId", regionId)
                .appendQueryParameter("LoginToken", loginToken)
                .appendQueryParameter("SessionId", sessionId)
                .appendQueryParameter("AndroidInstanceId", instanceId)
                .build().toString();
    }

    /**
     * Maps an object key to a file under the public Downloads directory. The prefix
     * "transfer/received/<instanceId>/send/" is stripped and the rest kept as a relative path, so
     * ".../send/docs/a.pdf" becomes Downloads/docs/a.pdf, while a key without that prefix is used
     * whole. The canonical path must stay inside Downloads, so a key like ".../send/../../x" is
     * rejected. Missing parent directories are created, and any failure gives null.
     */
    public static File getDownloadFile(OssTransferManager manager, DownloadTask task) {
        try {
            String prefix = "transfer/received/" + manager.instanceId + "/send/";
            String relativePath = task.objectKey.replaceFirst("^" + prefix, "");
            File relativeFile = new File(relativePath);
            File baseDir = new File(downloadDir);
            File targetFile = new File(baseDir, relativeFile.getPath());
            String basePath = baseDir.getCanonicalPath();
            String targetPath = targetFile.getCanonicalPath();
            if (!targetPath.startsWith(basePath + File.separator)) {
                throw new IllegalStateException("Download path outside of download directory: " + task.objectKey);
            }
            File parentDir = targetFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    throw new IllegalStateException("Failed to create directory: " + parentDir.getAbsolutePath());
                }
            }
            return targetFile;
        } catch (Exception e) {
            Log.e(TAG_OSS, "Error getting download file: " + e.getMessage());
            return null;
        }
    }

    /**
     * Thrown inside DownloadRunnable.run to abort after a specific errorMessage has been set; the
     * catch block leaves that message in place.
     */
    public static class TransferAbortException extends Exception {
    }

    /**
     * From API level R on this is all-files access; below it both read and write external storage
     * must be granted. A null context gives false.
     */
    public boolean hasStoragePermission(Context context) {
        if (context == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            int readPermission = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePermission = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            return readPermission == PackageManager.PERMISSION_GRANTED &&
                    writePermission == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Maps a file name to an icon id by its last extension, lower-cased. Example:
     * "Report.Final.PDF" gives "pdf" and icPdf, "backup.tar.gz" gives "gz" and icArchive; no dot,
     * a trailing dot or an unknown extension gives icOtherFile.
     */
    public int getFileType(String fileName) {
        if (fileName == null || !fileName.contains(".")) {
            return MenuIds.icOtherFile;
        }
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        if (extension.isEmpty()) {
            return MenuIds.icOtherFile;
        }
        if (typeByExtension.containsKey(extension)) {
            return typeByExtension.get(extension);
        }
        return MenuIds.icOtherFile;
    }

    /**
     * Result of checkStrategy, delivered on the main thread: errorMessage is null on success, and
     * both flags are false whenever it is set.
     */
    public interface StrategyCallback {
        void onStrategyResult(boolean canSend, boolean canFetch, String errorMessage);
    }
}
