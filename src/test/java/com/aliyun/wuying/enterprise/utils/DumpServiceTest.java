/*
 * Tests DumpService under Robolectric. ShadowHeapDump replaces Debug.dumpHprofData: it creates an
 * empty file and records the calling thread's name. The first test shows that only the
 * dump_java_hprof action writes a file, into the external files folder, on the service's handler
 * thread. The second shows that a package-targeted Intent with that action resolves to the
 * exported service.
 */
package com.aliyun.wuying.enterprise.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Debug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DumpServiceTest.ShadowHeapDump.class)
public class DumpServiceTest {

    /** The JVM under Robolectric has no ART heap to dump: write an empty file where asked and note the thread. */
    @Implements(Debug.class)
    public static class ShadowHeapDump {
        /**
         * Static because dumpHprofData is static. It holds the name of the last thread that
         * dumped.
         */
        static String thread;

        @Implementation
        protected static void dumpHprofData(String fileName) throws IOException {
            thread = Thread.currentThread().getName();
            // Creates or truncates the file at the given path, leaving it empty, which is all the
            // listing checks need.
            new FileOutputStream(fileName).close();
        }
    }

    @Test
    public void dumpActionWritesHeapDumpOnWorkerThread() {
        ServiceController<DumpService> controller = Robolectric.buildService(DumpService.class).create();
        DumpService service = controller.get();
        File dir = service.getExternalFilesDir("");
        // A null Intent is accepted and answered with START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        service.onStartCommand(new Intent("other"), 0, 2);
        // The service works on its handler thread's looper, so that looper, not the main one, is
        // idled.
        shadowOf(service.handlerThread.getLooper()).idle();
        assertEquals(0, dir.listFiles().length);

        service.onStartCommand(new Intent("dump_java_hprof"), 0, 3);
        shadowOf(service.handlerThread.getLooper()).idle();
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        // Only the pid prefix and the .hprof suffix are checked; the part between them is not.
        assertTrue(files[0].getName().startsWith("dump_java_heap_" + android.os.Process.myPid()));
        assertTrue(files[0].getName().endsWith(".hprof"));
        // Proves the dump ran on the thread named "DumpService" rather than on the test's thread.
        assertEquals("DumpService", ShadowHeapDump.thread);
        controller.destroy();
    }

    @Test
    public void adbDumpCommandResolvesToService() {
        // Resolution is limited to the app's package, as a command-line start naming the package
        // would be.
        Intent intent = new Intent("dump_java_hprof").setPackage("com.aliyun.wuying.cloudphone");
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        assertEquals(DumpService.class.getName(), info.serviceInfo.name);
        // Exported, so the action reaches the service from outside the app.
        assertTrue(info.serviceInfo.exported);
    }
}
