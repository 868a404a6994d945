// Stand-in for the cloud stream SDK (no networking); written from how this project calls it.
package com.aliyun.wuying.aspsdk.aspengine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named binary channel to the remote device. Register it with StreamView.addDataChannel; the
 * stand-in opens it when the stream connects and closes it when the stream stops or is lost.
 * Sent messages are recorded; a Responder (if set) answers each one on the main looper, and
 * deliverData() hands an incoming message to the channel directly.
 */
public class DataChannel {

    /** Computes the remote answer to a sent message; null means no answer. */
    public interface Responder {
        byte[] answer(DataChannel channel, byte[] sent);
    }

    private static final String TAG = "DataChannel";

    private final String name;
    private final List<byte[]> sent = new ArrayList<>();
    private volatile boolean open;
    private volatile Responder responder;
    private long sentBytes;

    public DataChannel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isOpen() {
        return open;
    }

    /** Sends one message; ERROR when the channel is not open. */
    public ErrorCode sendData(byte[] data) {
        if (!open || data == null) {
            Log.w(TAG, name + " send dropped (open=" + open + ")");
            return ErrorCode.ERROR;
        }
        byte[] copy = data.clone();
        synchronized (sent) {
            sent.add(copy);
            sentBytes += copy.length;
        }
        Log.i(TAG, name + " sent " + new String(copy, StandardCharsets.UTF_8));
        final Responder r = responder;
        if (r != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                byte[] reply = r.answer(this, copy);
                if (reply != null && open) deliverData(reply);
            });
        }
        return ErrorCode.OK;
    }

    /** Called when the channel opens or closes. */
    public void onConnectStateChanged(DataChannelConnectState state) {}

    /** Called with each incoming message. */
    public void onReceiveData(byte[] data) {}

    // ---- stand-in hooks ----

    public void setResponder(Responder responder) {
        this.responder = responder;
    }

    /** Delivers an incoming message now, on the calling thread. */
    public void deliverData(byte[] data) {
        Log.i(TAG, name + " received " + new String(data, StandardCharsets.UTF_8));
        onReceiveData(data);
    }

    /** Delivers an incoming UTF-8 text message now, on the calling thread. */
    public void deliverData(String text) {
        deliverData(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Copies of every message sent so far. */
    public List<byte[]> getSentData() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    /** Every message sent so far, decoded as UTF-8. */
    public List<String> getSentStrings() {
        List<String> out = new ArrayList<>();
        for (byte[] b : getSentData()) out.add(new String(b, StandardCharsets.UTF_8));
        return out;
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
        onConnectStateChanged(open ? DataChannelConnectState.OPEN : DataChannelConnectState.CLOSED);
    }
}
