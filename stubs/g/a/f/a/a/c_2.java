// Replacement for the object storage client: a small working client that keeps each bucket as a
// folder on this machine. The buckets live in the folder that the endpoint's path names (for
// "https://127.0.0.1/tmp/oss" that is /tmp/oss, so bucket "b" is /tmp/oss/b and key "x/y.txt" is
// /tmp/oss/b/x/y.txt); an endpoint without a path uses <java.io.tmpdir>/oss. The stand-in
// transfer API (standin.transfer.TransferApiServer) hands out such an endpoint. A missing bucket
// folder fails with ServiceException "NoSuchBucket"; every request first needs a token from the
// credential provider (kept until it expires), else it fails with ClientException.
package g.a.f.a.a;

import android.content.Context;
import android.net.Uri;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;

import g.a.f.a.a.f.e.d_2;
import g.a.f.a.a.f.e.e_2;
import g.a.f.a.a.g.g_2;
import g.a.f.a.a.h.a0;
import g.a.f.a.a.h.b0;
import g.a.f.a.a.h.c0;
import g.a.f.a.a.h.d0;
import g.a.f.a.a.h.f_2;
import g.a.f.a.a.h.p_2;
import g.a.f.a.a.h.q;
import g.a.f.a.a.h.u;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class c_2 {
    /** Pause after each 64 KiB chunk, so that tests can watch and pause a running transfer. */
    public static volatile long chunkDelayMs = 0;

    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "oss-local");
        t.setDaemon(true);
        return t;
    });

    private final Context context;
    private final File root;
    private final d_2 credentialProvider;
    private final a_2 conf;
    private e_2 token;

    public c_2(Context context, String endpoint, d_2 credentialProvider, a_2 conf) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String path = null;
        try {
            path = URI.create(endpoint).getPath();
        } catch (Exception ignored) {
        }
        // Only the path of the endpoint is used here. Its scheme and host are ignored, whereas the
        // real client sends each request to that host.
        this.root = path == null || path.isEmpty() || path.equals("/")
                ? new File(System.getProperty("java.io.tmpdir"), "oss") : new File(path);
        this.credentialProvider = credentialProvider;
        this.conf = conf;
    }

    /** Lists the bucket's objects (all keys, up to maxKeys), asynchronously. */
    public g_2<q> a(p_2 request, g.a.f.a.a.e.a_2<p_2, q> callback) {
        return submit(request, callback, task -> {
            File bucket = bucket(request.bucketName);
            q result = new q();
            List<String> keys = new ArrayList<>();
            collect(bucket, "", keys);
            Collections.sort(keys);
            for (String key : keys) {
                if (result.p().size() >= request.maxKeys) {
                    break;
                }
                result.p().add(new u(key, new File(bucket, key).length()));
            }
            return result;
        });
    }

    /** Downloads an object into a file, resuming from the partial file when checkpoints are on. */
    public g_2<b0> b(a0 request, g.a.f.a.a.e.a_2<a0, b0> callback) {
        return submit(request, callback, task -> {
            File source = object(request.bucketName, request.objectKey);
            if (!source.isFile()) {
                throw new ServiceException(404, "The specified key does not exist.", "NoSuchKey", requestId(), root.getPath(), "");
            }
            long begin = request.range != null ? Math.max(0, request.range.begin) : 0;
            long end = request.range != null && request.range.end >= 0 ? Math.min(request.range.end + 1, source.length()) : source.length();
            long total = Math.max(0, end - begin);
            File target = new File(request.downloadToFilePath);
            File part = new File(request.downloadToFilePath + ".tmp");
            if (!request.enableCheckPoint || part.length() > total) {
                part.delete();
            }
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(part, true)) {
                skipFully(in, begin + part.length());
                copy(task, in, out, part.length(), total, (done, size) -> {
                    if (request.progressListener != null) {
                        request.progressListener.a(request, done, size);
                    }
                });
            } catch (ClientException e) {
                if (!request.enableCheckPoint) {
                    part.delete();
                }
                throw e;
            }
            target.delete();
            if (!part.renameTo(target)) {
                throw new ClientException("cannot write " + target);
            }
            return new b0(requestId());
        });
    }

    /** Whether the object exists (synchronous). A missing bucket throws ServiceException. */
    public boolean c(String bucketName, String objectKey) throws ClientException, ServiceException {
        token();
        bucket(bucketName);
        return object(bucketName, objectKey).isFile();
    }

    /**
     * Uploads the Uri's content (content: or file:) as the object. The bytes go first to a part
     * file in the record folder; a restart of a cancelled upload that kept it resumes from there.
     */
    public g_2<d0> d(c0 request, g.a.f.a.a.e.a_2<c0, d0> callback) {
        return submit(request, callback, task -> {
            if (request.uploadUri == null) {
                throw new ClientException("upload uri is null");
            }
            File target = object(request.bucketName, request.objectKey);
            bucket(request.bucketName);
            long total = size(request.uploadUri);
            File recordDir = new File(request.recordDirectory != null ? request.recordDirectory : System.getProperty("java.io.tmpdir"));
            recordDir.mkdirs();
            // The part file holds the upload's bytes and is named from the hash of bucket/key. The
            // real resumable upload keeps only a record of the server-side upload in this folder,
            // and the parts themselves go to the service.
            File part = new File(recordDir, Integer.toHexString((request.bucketName + "/" + request.objectKey).hashCode()) + ".part");
            if (part.length() > total) {
                part.delete();
            }
            try (InputStream in = open(request.uploadUri);
                 OutputStream out = new FileOutputStream(part, true)) {
                skipFully(in, part.length());
                copy(task, in, out, part.length(), total, (done, size) -> {
                    if (request.progressCallback != null) {
                        request.progressCallback.a(request, done, size);
                    }
                });
            } catch (ClientException e) {
                if (request.deleteUploadOnCancelling) {
                    part.delete();
                }
                throw e;
            }
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            target.delete();
            if (!part.renameTo(target)) {
                throw new ClientException("cannot write " + target);
            }
            return new d0(requestId());
        });
    }

    /** Deletes an object, asynchronously; a missing object is no error. */
    public g_2<g.a.f.a.a.h.g_2> e(f_2 request, g.a.f.a.a.e.a_2<f_2, g.a.f.a.a.h.g_2> callback) {
        return submit(request, callback, task -> {
            File bucket = bucket(request.bucketName);
            File file = object(request.bucketName, request.objectKey);
            file.delete();
            // Folders left empty go too, as a bucket has no folders of its own.
            for (File dir = file.getParentFile(); dir != null && !dir.equals(bucket) && dir.delete(); dir = dir.getParentFile()) {
            }
            return new g.a.f.a.a.h.g_2();
        });
    }

    private interface Work<T> {
        T run(g_2<T> task) throws Exception;
    }

    private interface Progress {
        void report(long done, long total);
    }

    /** Runs the work on the client's own threads; the callback runs once, then the task ends. */
    private <Req, T> g_2<T> submit(Req request, g.a.f.a.a.e.a_2<Req, T> callback, Work<T> work) {
        g_2<T> task = new g_2<>();
        executor.execute(() -> {
            T result = null;
            ClientException clientError = null;
            ServiceException serviceError = null;
            for (int attempt = 0; ; attempt++) {
                try {
                    token();
                    result = work.run(task);
                    clientError = null;
                    serviceError = null;
                } catch (ServiceException e) {
                    serviceError = e;
                } catch (ClientException e) {
                    clientError = e;
                } catch (Exception e) {
                    clientError = new ClientException(String.valueOf(e.getMessage()), e);
                }
                // Only plain local read/write errors are tried again.
                if (clientError == null || task.b() || !(clientError.getCause() instanceof IOException) || attempt >= conf.maxErrorRetry) {
                    break;
                }
            }
            try {
                if (clientError != null || serviceError != null) {
                    callback.a(request, clientError, serviceError);
                } else {
                    callback.b(request, result);
                }
            } finally {
                task.finish(result);
            }
        });
        return task;
    }

    private synchronized void token() throws ClientException {
        if (token == null || !token.isValid()) {
            token = credentialProvider != null ? credentialProvider.a() : null;
        }
        if (token == null || token.securityToken == null || token.securityToken.isEmpty()) {
            token = null;
            throw new ClientException("no federation token");
        }
    }

    private File bucket(String bucketName) throws ServiceException {
        File bucket = new File(root, bucketName == null ? "" : bucketName);
        if (bucketName == null || bucketName.isEmpty() || !bucket.isDirectory()) {
            throw new ServiceException(404, "The specified bucket does not exist.", "NoSuchBucket", requestId(), root.getPath(), "");
        }
        return bucket;
    }

    private File object(String bucketName, String key) throws ClientException {
        File bucket = new File(root, bucketName);
        File file = new File(bucket, key);
        try {
            if (!file.getCanonicalPath().startsWith(bucket.getCanonicalPath() + File.separator)) {
                throw new ClientException("invalid object key " + key);
            }
        } catch (IOException e) {
            throw new ClientException("invalid object key " + key, e);
        }
        return file;
    }

    private static void collect(File dir, String prefix, List<String> keys) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, prefix + f.getName() + "/", keys);
            } else {
                keys.add(prefix + f.getName());
            }
        }
    }

    private InputStream open(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return in;
    }

    private long size(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return new File(uri.getPath()).length();
        }
        try (android.content.res.AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            if (fd != null && fd.getLength() >= 0) {
                return fd.getLength();
            }
        } catch (Exception ignored) {
        }
        long total = 0;
        try (InputStream in = open(uri)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) != -1; ) {
                total += n;
            }
        }
        return total;
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        byte[] buf = new byte[65536];
        while (count > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, count));
            if (n == -1) {
                throw new IOException("source is shorter than the part already done");
            }
            count -= n;
        }
    }

    private static void copy(g_2<?> task, InputStream in, OutputStream out, long done, long total, Progress progress) throws ClientException {
        byte[] buf = new byte[65536];
        try {
            progress.report(done, total);
            while (done < total) {
                if (task.b()) {
                    throw new ClientException("multipart cancelled");
                }
                int n = in.read(buf, 0, (int) Math.min(buf.length, total - done));
                if (n == -1) {
                    break;
                }
                out.write(buf, 0, n);
                out.flush();
                done += n;
                progress.report(done, total);
                if (chunkDelayMs > 0) {
                    Thread.sleep(chunkDelayMs);
                }
            }
            if (task.b()) {
                throw new ClientException("multipart cancelled");
            }
        } catch (IOException e) {
            throw new ClientException(String.valueOf(e.getMessage()), e);
        } catch (InterruptedException e) {
            throw new ClientException("interrupted", e);
        }
    }

    private static String requestId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
