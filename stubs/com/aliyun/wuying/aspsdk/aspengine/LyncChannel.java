// Stand-in for the cloud stream SDK (no networking); written from how this project calls it.
package com.aliyun.wuying.aspsdk.aspengine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named text channel to an agent on the remote device. Register it with
 * StreamView.addLyncChannel; the stand-in opens it when the stream connects and closes it when the
 * stream stops or is lost. Sent strings are recorded. The default responder plays a remote agent
 * that acknowledges every JSON command carrying an "id" with {"id":id,"value":0}, delivered on the
 * main looper; setResponder(null) turns answering off. deliverString() hands an incoming message
 * to the channel directly.
 */
public class LyncChannel {

    /** Computes the remote answer to a sent string; null means no answer. */
    public interface Responder {
        String answer(LyncChannel channel, String sent);
    }

    /** Answers {"id":X,...} with {"id":X,"value":0}; anything else gets no answer. */
    public static final Responder ACK_RESPONDER = (channel, sent) -> {
        try {
            JSONObject in = new JSONObject(sent);
            if (!in.has("id")) return null;
            JSONObject out = new JSONObject();
            out.put("id", in.get("id"));
            out.put("value", 0);
            return out.toString();
        } catch (Exception e) {
            return null;
        }
    };

    private static final String TAG = "LyncChannel";

    private final String name;
    private final List<String> sent = new ArrayList<>();
    private volatile boolean open;
    private volatile Responder responder = ACK_RESPONDER;
    private long sentBytes;

    public LyncChannel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isOpen() {
        return open;
    }

    /** Sends one string; ERROR when the channel is not open. */
    public ErrorCode sendString(String data) {
        if (!open || data == null) {
            Log.w(TAG, name + " send dropped (open=" + open + ")");
            return ErrorCode.ERROR;
        }
        synchronized (sent) {
            sent.add(data);
            sentBytes += data.getBytes(StandardCharsets.UTF_8).length;
        }
        Log.i(TAG, name + " sent " + data);
        final Responder r = responder;
        if (r != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                String reply = r.answer(this, data);
                if (reply != null && open) deliverString(reply);
            });
        }
        return ErrorCode.OK;
    }

    /** Called when the channel opens (true) or closes (false). */
    public void onConnectStateChanged(boolean connected) {}

    /** Called with each incoming string. */
    public void onReceiveStringData(String data) {}

    // ---- stand-in hooks ----

    public void setResponder(Responder responder) {
        this.responder = responder;
    }

    /** Delivers an incoming string now, on the calling thread. */
    public void deliverString(String data) {
        Log.i(TAG, name + " received " + data);
        onReceiveStringData(data);
    }

    /** Every string sent so far. */
    public List<String> getSentStrings() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    public void clearSent() {
        synchronized (sent) {
            sent.clear();
        }
    }

    public long getSentBytes() {
        synchronized (sent) {
            return sentBytes;
        }
    }

    /** Opens or closes the channel and reports it (used by StreamView; tests may call it too). */
    public void deliverConnectState(boolean open) {
        if (this.open == open) return;
        this.open = open;
        Log.i(TAG, name + (open ? " open" : " closed"));
        onConnectStateChanged(open);
    }
}
