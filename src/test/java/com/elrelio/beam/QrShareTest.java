/*
 * Robolectric tests for ViewQRActivity and the NewChatPage share target. The QR screen saves the
 * user's code as an image, which the test decodes with ZXing's QRCodeReader and compares against
 * code(). The scan helper stands in for the embedded scanner by returning a scan result to the
 * screen, after which the tests watch for a started chat, toasts, backend friend lists and pushes.
 * The share test sends a text/plain intent to the activity the app resolves for it, filters the
 * friend list and checks what the chosen chat receives.
 */
package com.elrelio.beam;

import static com.elrelio.beam.HomeTabsTest.account;
import static com.elrelio.beam.HomeTabsTest.backendProfile;
import static com.elrelio.beam.HomeTabsTest.lastPush;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The QR screen and the share target NewChatPage. */
@RunWith(RobolectricTestRunner.class)
public class QrShareTest {

    /**
     * Every QR code the app writes and accepts is this prefix followed by a profile id.
     */
    static final String PREFIX = "http://m.chatapp.example/v?c=";

    @Before
    public void setUp() throws Exception {
        HomeTabsTest.newProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Taps scan on the QR screen and hands the scanner's result back to it (earlier starts are dropped). */
    static void scan(Activity qr, String text) {
        qr.findViewById(R.id.qr_scan).performClick();
        IntentForResult scanner = shadowOf(qr).getNextStartedActivityForResult();
        // Clears the starts the tap has queued on the application, so any start peeked after the
        // scan comes from the scan result.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertEquals("com.google.zxing.client.android.SCANBEAM", scanner.intent.getAction());
        // The custom scan action has to resolve to the CaptureActivity inside this package.
        ActivityInfo screen = qr.getPackageManager().resolveActivity(scanner.intent, 0).activityInfo;
        assertEquals(qr.getPackageName() + "/" + CaptureActivity.class.getName(), screen.packageName + "/" + screen.name);
        // The result carries the SCAN_RESULT and SCAN_RESULT_FORMAT extras that the scanner
        // returns.
        shadowOf(qr).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }

    static String code(String email) throws Exception {
        // The backend id in lowercase hex, so id 26 gives the prefix followed by "1a".
        return PREFIX + Integer.toHexString(backendProfile(email).getInt("id"));
    }

    @Test
    public void qrShowsOwnCodeSharesAndScannedCodeAddsFriend() throws Exception {
        String friend = account("q", null);
        String me = HomeTabsTest.signIn(null);
        Application app = RuntimeEnvironment.getApplication();
        Activity qr = Robolectric.buildActivity(ViewQRActivity.class).setup().get();
        assertEquals(me.substring(0, me.indexOf('@')), ((TextView) qr.findViewById(R.id.qr_username)).getText().toString());
        // The large blue QR image saved by the screen is read back as pixels.
        Bitmap drawn = BitmapFactory.decodeFile(qr.getExternalFilesDir(null) + "/beam/qr_blue_large.jpg");
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        // HybridBinarizer turns the RGB pixels into the binary image the QR reader decodes.
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(drawn.getWidth(), drawn.getHeight(), pixels)))).getText();
        assertEquals(code(me), read);
        // share by SMS
        qr.findViewById(R.id.qr_share).performClick();
        // Item 2 of the share dialog is SMS. It sends the JPEG with the invite text as sms_body.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals("image/jpeg", sms.getType());
        assertEquals(qr.getString(R.string.dp_qr_invite), sms.getStringExtra("sms_body"));
        // scan a friend's code
        scan(qr, code(friend));
        // Adding a friend runs asynchronously. The test waits for the chat start, then checks the
        // toast, the uploaded friend list and the push sent to the friend.
        TestSupport.waitFor("chat opened", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(friend, shadowOf(app).getNextStartedActivity().getStringExtra("FRD_ID"));
        assertEquals(qr.getString(R.string.nf_added), ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor("friends uploaded", () -> backendProfile(me).optString("friends").contains(friend));
        TestSupport.waitFor("friend notified", () -> lastPush(friend).contains("addfriend"));
    }

    @Test
    public void scannedOwnForeignAndUnknownCodesAddNobody() throws Exception {
        String me = HomeTabsTest.signIn(null);
        Application app = RuntimeEnvironment.getApplication();
        Activity qr = Robolectric.buildActivity(ViewQRActivity.class).setup().get();
        // The three scans are the user's own code, the same id under a foreign prefix, and an id
        // the test expects to match no user.
        scan(qr, code(me));
        scan(qr, "http://other.example/v?c=" + code(me).substring(PREFIX.length()));
        scan(qr, PREFIX + "7ffffff0");
        // Only the last scan is expected to produce the no-user toast. Afterwards no chat has
        // started and the friend list still holds only the bot.
        TestSupport.waitFor("no user toast", () -> qr.getString(R.string.nf_no_user).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(AppConstants.BOT_EMAIL, HomeTabsTest.ownProfile().getString("friends"));
    }

    @Test
    public void sharedTextPicksSearchedFriendAndOpensChat() throws Exception {
        String anna = account("anna", null);
        String zoe = account("zoe", null);
        String me = account("me", null);
        HomeTabsTest.backendUpdate(me, new JSONObject().put("friends", zoe + "," + anna));
        HomeTabsTest.signInAs(me);
        TestSupport.startNext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Friend profiles are cached in the default preferences under their addresses, and the
        // list needs both of them.
        TestSupport.waitFor("friend profiles", () -> prefs.contains(anna) && prefs.contains(zoe));
        Application app = RuntimeEnvironment.getApplication();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this");
        // setPackage limits resolution to this app, and the resolved class is the app's handler
        // for shared text.
        share.setClassName(app, app.getPackageManager().resolveActivity(share.setPackage(app.getPackageName()), 0).activityInfo.name);
        Activity page = Robolectric.buildActivity(NewChatPage.class, share).setup().get();
        ListView list = page.findViewById(R.id.frdlist);
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) page.findViewById(R.id.search)).setText("ZO");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // The chat starts in MainActivity with the friend in FRD_ID and the shared text in
        // sharedText.
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(zoe, chat.getStringExtra("FRD_ID"));
        assertEquals("Look at this", chat.getStringExtra("sharedText"));
    }
}
