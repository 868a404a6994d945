/*
 * Service that writes a Java heap dump to the app's external files directory when it is started
 * with the dump_java_hprof action. onCreate starts a HandlerThread, and onStartCommand posts
 * message 7 to that thread. The thread calls dumpHeap, so the dump never runs on the main thread.
 * onDestroy quits the thread and clears the handler, so commands that arrive afterwards are
 * dropped.
 */
package com.aliyun.wuying.enterprise.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.aliyun.wuying.sdlog.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DumpService extends Service {

    private static final String TAG = "DumpService";

    public HandlerThread handlerThread;
    public Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startWorkerThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopWorkerThread();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null == intent) {
            // A null intent has no action to act on. START_NOT_STICKY keeps the system from
            // recreating the service just to deliver nothing.
            return START_NOT_STICKY;
        }
        Log.i(TAG, "onStartCommand = " + intent);
        String action = intent.getAction();
        // The null check on handler means commands that arrive after stopWorkerThread are silently
        // skipped.
        if ("dump_java_hprof".equals(action) && null != handler) {
            handler.sendEmptyMessage(7);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public final void startWorkerThread() {
        Log.i(TAG, "startThread");
        // The null check keeps repeated calls from starting a second thread.
        if (null == handlerThread) {
            handlerThread = new HandlerThread("DumpService");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message message) {
                    switch (message.what) {
                        case 7:
                            dumpHeap();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    public final void stopWorkerThread() {
        Log.i(TAG, "stopThread");
        if (handlerThread != null) {
            // quitSafely lets messages that are already due, such as a pending dump, finish before
            // the looper stops.
            handlerThread.quitSafely();
            handlerThread = null;
        }
        handler = null;
    }

    public final void dumpHeap() {
        try {
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.getDefault());
            String format = simpleDateFormat.format(date);
            // The file name joins the process id and a timestamp. If the directory cannot be
            // obtained or the dump fails, the exception is caught below and only its stack trace
            // is printed.
            File file = new File(getExternalFilesDir("").getAbsolutePath(),
                "dump_java_heap_" + android.os.Process.myPid() + format + ".hprof");
            Debug.dumpHprofData(file.getAbsolutePath());
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
