/*
 * Receives JSON messages as UTF-8 bytes on the "wy_vdagent_default_dc" data channel and acts on
 * three actions: acks for a contact import, requests to compose an SMS and requests to place a
 * call. The compose and call requests are handed to the listener, which must be a
 * StreamViewActivity. The connection state and the contact-import counters together decide
 * isReady. Any parse or cast error is logged and the message is dropped.
 */
package app.device;

import android.content.Context;

import com.aliyun.wuying.aspsdk.aspengine.DataChannel;
import com.aliyun.wuying.aspsdk.aspengine.DataChannelConnectState;
import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class PhoneControlChannel extends DataChannel {
    public static volatile PhoneControlChannel instance;

    public DataChannelConnectState connectState;
    public WeakReference<Context> contextRef = null;
    public PhoneControlListener listener;
    public long pendingContactId = -1L;
    public int pendingAckCount = 0;
    public String phoneNumber;
    public String textBody;
    public volatile boolean busy = false;

    public interface PhoneControlListener {

    }

    public static PhoneControlChannel getInstance() {
        if (instance == null) {
            synchronized (PhoneControlChannel.class) {
                if (instance == null) {
                    instance = new PhoneControlChannel();
                }
            }
        }
        return instance;
    }

    public PhoneControlChannel() {
        super("wy_vdagent_default_dc");
    }

    /**
     * Ready only when the channel is OPEN, no contact import is awaiting acks and busy is false; a
     * null state before the first callback counts as not ready.
     */
    public boolean isReady() {
        if (connectState != DataChannelConnectState.OPEN) return false;
        return pendingContactId == -1L && pendingAckCount == 0 && !busy;
    }

    @Override
    public void onConnectStateChanged(DataChannelConnectState state) {
        this.connectState = state;
        Log.i("MsgPhoneCtrl", "Connect State Changed = " + state);
    }

    @Override
    public void onReceiveData(byte[] binary) {
        String data = new String(binary, StandardCharsets.UTF_8);
        Log.i("MsgPhoneCtrl", "onReceiveData = " + data);

        try {
            JSONObject jsonObject = new JSONObject(data);
            String action = jsonObject.getString("action");
            if ("ack".equals(action)) {
                JSONObject importData = jsonObject.getJSONObject("importdata");
                String source = importData.getString("source");
                String id = importData.getString("id");
                // The id is compared as decimal text, and only code "2" counts. Example:
                // pendingContactId 42 with pendingAckCount 2 needs two acks with id "42" and code
                // "2"; the second ack sets the count to 0 and the id back to -1.
                if ("sendcontactvcf".equals(source) && id.equals(pendingContactId + "")) {
                    String code = importData.getString("code");
                    if (code.equals("2")) {
                        pendingAckCount--;
                        if (pendingAckCount == 0) {
                            pendingContactId = -1L;
                        }
                    }
                }
            } else if ("openeditsms".equals(action)) {
                String phone = "", body = "";
                if (jsonObject.has("importdata")) {
                    JSONObject messageData = jsonObject.getJSONObject("importdata");
                    if (messageData.has("phonenumber")) {
                        // Keeps only +, digits, whitespace and hyphens, so "(555) 010-1234"
                        // becomes "555 010-1234"; a missing field leaves an empty string.
                        phone = messageData.getString("phonenumber").replaceAll("[^+0-9\\s-]", "");
                    }
                    if (messageData.has("textbody")) {
                        body = messageData.getString("textbody");
                    }
                }
                // phoneNumber and textBody are stored only when a listener is set. The cast throws
                // if the listener is not a StreamViewActivity, and the catch below logs it.
                if (listener != null) {
                    phoneNumber = phone;
                    textBody = body;
                    ((StreamViewActivity) listener).sendSms(false, phone, body);
                }
            } else if ("openphone".equals(action)) {
                String phone = "";
                if (jsonObject.has("importdata")) {
                    JSONObject phoneData = jsonObject.getJSONObject("importdata");
                    if (phoneData.has("phonenumber")) {
                        phone = phoneData.getString("phonenumber").replaceAll("[^+0-9\\s-]", "");
                    }
                }
                if (listener != null) {
                    phoneNumber = phone;
                    ((StreamViewActivity) listener).callPhone(false, phone);
                }
            }
        } catch (Exception e) {
            Log.e("MsgPhoneCtrl", "onReceiveData error = " + e.getLocalizedMessage());
        }
    }
}
