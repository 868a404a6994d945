// Stand-in for the cloud phone transfer API (the Anonymous* actions at the session's apiHost):
// a small HTTP server on 127.0.0.1 that answers GET /?Action=... in the shapes the app parses and
// really moves files between the bucket folder (see g.a.f.a.a.c_2, the local object storage
// client) and a folder standing for the cloud phone's storage. Phone paths map into that folder:
// "/sdcard/received/" and "/data/media/0/send/" become <phoneDir>/received/ and <phoneDir>/send/.
// Start it, give start()'s URL to the session as httpUrl, and put files into
// phoneFolder("send") for the app to receive; sent files land in phoneFolder("received").
package standin.transfer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransferApiServer {
    /** Folder holding the bucket folders. */
    public final File bucketRoot;
    /** Folder standing for the cloud phone's storage. */
    public final File phoneDir;
    public final String bucketName;
    /** The answers to AnonymousGetTransferFileConfig; anything but "ON" forbids the action. */
    public volatile String sendFilePolicy = "ON";
    public volatile String fetchFilePolicy = "ON";
    /** Pause after each 64 KiB chunk a task copies, so that its progress can be watched. */
    public volatile long chunkDelayMs = 0;
    /** Every action received, in order. */
    public final List<String> actions = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "transfer-standin");
        t.setDaemon(true);
        return t;
    });
    private ServerSocket socket;

    private static class Task {
        volatile String status = "Running";
        volatile int progress = 0;
    }

    /** Folders under <java.io.tmpdir>/transfer-standin, bucket "cloudphone-transfer". */
    public TransferApiServer() {
        this(new File(System.getProperty("java.io.tmpdir"), "transfer-standin/oss"),
                new File(System.getProperty("java.io.tmpdir"), "transfer-standin/phone"), "cloudphone-transfer");
    }

    public TransferApiServer(File bucketRoot, File phoneDir, String bucketName) {
        this.bucketRoot = bucketRoot;
        this.phoneDir = phoneDir;
        this.bucketName = bucketName;
    }

    /** Creates the bucket and phone folders, listens on a free port and returns "http://127.0.0.1:port". */
    public synchronized String start() throws IOException {
        new File(bucketRoot, bucketName).mkdirs();
        phoneFolder("send").mkdirs();
        phoneFolder("received").mkdirs();
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        ServerSocket server = socket;
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    workers.execute(() -> handle(client));
                } catch (IOException e) {
                    return;
                }
            }
        }, "transfer-standin-accept");
        accept.setDaemon(true);
        accept.start();
        return getUrl();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** A folder of the phone's storage, e.g. "send" or "received". */
    public File phoneFolder(String name) {
        return new File(phoneDir, name);
    }

    /** The bucket folder. */
    public File bucketFolder() {
        return new File(bucketRoot, bucketName);
    }

    private void handle(Socket client) {
        try (Socket s = client) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = reader.readLine();
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                // headers are not used
            }
            Map<String, String> query = new HashMap<>();
            if (requestLine != null) {
                String[] parts = requestLine.split(" ");
                String target = parts.length > 1 ? parts[1] : "/";
                int mark = target.indexOf('?');
                if (mark >= 0) {
                    for (String pair : target.substring(mark + 1).split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) {
                            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                        }
                    }
                }
            }
            int code = 200;
            String body;
            try {
                body = answer(query).toString();
            } catch (Exception e) {
                code = 400;
                body = new JSONObject().put("HttpStatusCode", 400).put("Code", "InvalidParameter").put("Message", String.valueOf(e.getMessage())).toString();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Bad Request") + "\r\nContent-Type: application/json\r\nContent-Length: "
                    + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (Exception ignored) {
        }
    }

    private JSONObject answer(Map<String, String> q) throws Exception {
        String action = q.get("Action");
        actions.add(String.valueOf(action));
        if (q.get("LoginToken") == null || q.get("LoginToken").isEmpty()) {
            throw new IllegalArgumentException("LoginToken is missing");
        }
        JSONObject reply = new JSONObject().put("RequestId", UUID.randomUUID().toString().toUpperCase()).put("HttpStatusCode", 200);
        switch (String.valueOf(action)) {
            case "AnonymousGetTransferFileConfig": {
                // One reply serves both the configuration and the temporary token.
                SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                String endpoint = "127.0.0.1" + bucketRoot.getAbsolutePath().replace(File.separatorChar, '/');
                JSONObject oss = new JSONObject()
                        .put("ExtranetEndpoint", endpoint)
                        .put("IntranetEndpoint", endpoint)
                        .put("DefaultBucketName", bucketName)
                        .put("AccessKeyId", "STS.standin")
                        .put("AccessKeySecret", "standin-secret")
                        .put("SecurityToken", UUID.randomUUID().toString())
                        .put("Expiration", utc.format(new Date(System.currentTimeMillis() + 3600_000L)));
                return reply.put("Data", new JSONObject().put("SendFilePolicy", sendFilePolicy)
                        .put("FetchFilePolicy", fetchFilePolicy).put("OssConfig", oss));
            }
            case "AnonymousSendFile": {
                // oss://bucket/key -> <phone>/received/<name>
                File source = ossPath(q.get("UploadUrl"));
                File target = new File(phonePath(q.get("SourceFilePath")), source.getName());
                return reply.put("Data", new JSONArray().put(new JSONObject().put("taskId", run(
                        "ON".equals(sendFilePolicy) && source.isFile() ? Collections.singletonMap(source, target) : null))));
            }
            case "AnonymousFetchFile": {
                // <phone>/send/** -> oss://bucket/prefix/send/**
                File source = phonePath(q.get("SourceFilePath"));
                File target = new File(ossPath(q.get("UploadUrl")), source.getName());
                Map<File, File> files = new HashMap<>();
                collect(source, target, files);
                return reply.put("Data", new JSONArray().put(new JSONObject().put("taskId", run(
                        "ON".equals(fetchFilePolicy) && source.isDirectory() ? files : null))));
            }
            case "AnonymousGetTask": {
                Task task = tasks.get(String.valueOf(q.get("TaskId")));
                return reply.put("Data", new JSONObject().put("TaskId", q.get("TaskId"))
                        .put("TaskStatus", task == null ? "Failed" : task.status)
                        .put("Progress", String.valueOf(task == null ? 0 : task.progress)));
            }
            default:
                throw new IllegalArgumentException("unknown Action " + action);
        }
    }

    /** Starts a copy task (null files: a task that fails) and returns its id. */
    private String run(Map<File, File> files) {
        String id = "t-" + UUID.randomUUID();
        Task task = new Task();
        tasks.put(id, task);
        workers.execute(() -> {
            if (files == null) {
                task.status = "Failed";
                return;
            }
            long total = 0;
            long done = 0;
            for (File f : files.keySet()) {
                total += f.length();
            }
            byte[] buf = new byte[65536];
            try {
                for (Map.Entry<File, File> e : files.entrySet()) {
                    e.getValue().getParentFile().mkdirs();
                    try (InputStream in = new FileInputStream(e.getKey()); OutputStream out = new FileOutputStream(e.getValue())) {
                        for (int n; (n = in.read(buf)) != -1; ) {
                            out.write(buf, 0, n);
                            done += n;
                            task.progress = (int) Math.min(99, done * 100 / Math.max(1, total));
                            if (chunkDelayMs > 0) {
                                Thread.sleep(chunkDelayMs);
                            }
                        }
                    }
                }
                task.status = "Finished";
                task.progress = 100;
            } catch (Exception e) {
                task.status = "Failed";
            }
        });
        return id;
    }

    private static void collect(File dir, File target, Map<File, File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                collect(f, new File(target, f.getName()), files);
            } else {
                files.put(f, new File(target, f.getName()));
            }
        }
    }

    /** oss://bucket/key -> the file or folder in the bucket folder. */
    private File ossPath(String url) {
        String rest = url.substring("oss://".length());
        int slash = rest.indexOf('/');
        return new File(new File(bucketRoot, rest.substring(0, slash)), rest.substring(slash + 1));
    }

    /** A phone path (/sdcard/..., /storage/emulated/0/... or /data/media/0/...) -> the file under phoneDir. */
    private File phonePath(String path) {
        for (String prefix : new String[]{"/sdcard/", "/storage/emulated/0/", "/data/media/0/"}) {
            if (path.startsWith(prefix)) {
                return new File(phoneDir, path.substring(prefix.length()));
            }
        }
        return new File(phoneDir, path);
    }
}
