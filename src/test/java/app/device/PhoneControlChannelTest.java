/*
 * Robolectric tests of the phone control channel. JSON messages delivered to the channel, as if
 * sent by the cloud phone, start SMS-composer and dialer intents on the stream screen. The float
 * menu's export tile reads contacts from a stub provider and sends them as vCards in JSON. After
 * sending, the channel reports not ready until acks naming the message id and source come back.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.floatmenu.FloatMenuDialog;
import app.resource.ids.MenuIds;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The cloud phone's SMS and call requests open this phone's composer and dialer; the float menu's
 * export tile sends this phone's contacts as vCards and the acks make the channel ready again.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneControlChannelTest {

    /** This phone's contacts: two numbers. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Each row gives a name and then a number, in the order of the two columns the caller
            // asks for.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Ann", "+86 10 1234"});
            cursor.addRow(new Object[]{"Bob", "555-0100"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void smsAndCallRequestsOpenComposerAndDialer() {
        StreamViewActivity activity = StreamScreenStarter.open();
        PhoneControlChannel channel = PhoneControlChannel.getInstance();
        // "tel:+86 10-12#34" becomes "smsto:+86 10-1234": the tel: prefix and the '#' are dropped,
        // while the plus sign, spaces and dash are kept.
        channel.deliverData("{\"action\":\"openeditsms\",\"importdata\":{\"phonenumber\":\"tel:+86 10-12#34\",\"textbody\":\"hello\"}}");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+86 10-1234", sms.getData().toString());
        assertEquals("hello", sms.getStringExtra("sms_body"));

        // "(555) 0100" becomes "tel:555 0100": the parentheses are dropped and the space is kept.
        channel.deliverData("{\"action\":\"openphone\",\"importdata\":{\"phonenumber\":\"(555) 0100\"}}");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555 0100", dial.getData().toString());
    }

    @Test
    public void exportTileSendsContactsAndAcksMakeChannelReady() throws Exception {
        // Registering the stub under the contacts authority before open makes every contacts query
        // hit it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        StreamViewActivity activity = StreamScreenStarter.open();
        PhoneControlChannel channel = PhoneControlChannel.getInstance();
        assertTrue(channel.isReady());
        activity.dialogManager.showDialog("float_menu");
        StreamScreenStarter.idle();
        FloatMenuDialog menu = activity.dialogManager.floatMenuDialog;

        // Without READ_CONTACTS, the first click only requests the permission and sends nothing.
        clickTile(menu, MenuIds.exportContactsItem);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(channel.getSentStrings().isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        clickTile(menu, MenuIds.exportContactsItem);
        List<String> sent = channel.getSentStrings();
        // Two messages go out once the permission is granted; only the first one is inspected.
        assertEquals(2, sent.size());
        JSONObject first = new JSONObject(sent.get(0));
        assertEquals("sendcontactvcf", first.getString("action"));
        String vcf = first.getJSONObject("importdata").getString("vcf");
        // The vCard must contain the first row's FN and TEL lines.
        assertTrue(vcf, vcf.startsWith("BEGIN:VCARD") && vcf.contains("FN:Ann") && vcf.contains("TEL:+86 10 1234"));
        assertFalse(channel.isReady());

        String id = first.getJSONObject("importdata").getString("id");
        // The ack quotes the first message's id and "sendcontactvcf" as its source.
        String ack = "{\"action\":\"ack\",\"importdata\":{\"source\":\"sendcontactvcf\",\"id\":\"" + id + "\",\"code\":\"2\"}}";
        channel.deliverData(ack);
        assertFalse(channel.isReady());
        // The channel becomes ready only after the second identical ack; the first one leaves it
        // not ready.
        channel.deliverData(ack);
        assertTrue(channel.isReady());
    }

    /**
     * The list is measured and laid out at 1000x2000 so that view holders exist. Without this,
     * findViewHolderForAdapterPosition finds no holder for an unlaid list. The real item view is
     * then clicked and the looper idled.
     */
    private static void clickTile(FloatMenuDialog menu, int id) {
        RecyclerView list = menu.menuList;
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(menu.menuAdapter.findPositionById(id)).itemView.performClick();
        StreamScreenStarter.idle();
    }
}
