/*
 * Robolectric tests that drive the chat screen, MainActivity, against a local BackendServer and a
 * second MQTT client acting as the friend's phone. signIn creates the accounts, connects that
 * phone so it records every packet on its own topic into received, and starts and binds
 * NetworkService. openChat then opens the screen and waits for its enterchat packet. Each test
 * acts on views or publishes envelopes built by packet. It checks the packets through awaitPacket
 * and actions, the stored rows through lastRow and rows in the Realm Chat, and the UI through
 * shadows. setUp and tearDown clear the static connection fields so no client carries over between
 * tests.
 */
package com.elrelio.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.elrelio.beam.data.Chat;
import com.elrelio.beam.data.ChatMessage;

import com.elrelio.beam.customViews.ZoomableImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.util.ApiClient;
import io.realm.Realm;

/**
 * The chat screen of a signed-in user (the app) with a friend whose phone is a plain
 * MQTT client on the backend stand-in's broker, speaking the app's packet envelope.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * All three accounts share this password, and signIn also passes it to the login cache and the
     * service intent.
     */
    static final String PASSWORD = "secret123";
    BackendServer backend;
    Application app;
    SharedPreferences prefs;
    /**
     * Set anew by every signIn call from a time-based suffix, so accounts on the shared backend
     * never collide between tests.
     */
    String me, friend, friendToken, friend2, friend2Token;
    MqttClient friendPhone;
    /**
     * Filled on the phone's callback thread; every reader locks on the list itself, as the
     * callback does.
     */
    final List<JSONObject> received = new ArrayList<>();
    MainActivity chat;
    /**
     * Kept so tearDown can pause the screen that open built.
     */
    org.robolectric.android.controller.ActivityController<MainActivity> screen;

    /**
     * Runs before each test; the reflective resets below need the exact static field names of
     * MqttConnection and ChatManager.
     */
    @Before
    public void setUp() throws Exception {
        backend = TestSupport.server();
        TestSupport.forgetSingletons();
        // As in a new process: no connection, no chat screen bound to the chat manager.
        for (String f : new String[]{"client", "backupClient", "messageHandler"})
            setStatic(MqttConnection.class, f, null);
        // Null both chat-manager statics, so a screen or friend id left by the previous test is
        // not notified.
        setStatic(ChatManager.class, "chatMessenger", null);
        setStatic(ChatManager.class, "currentFriendId", null);
        // A static field, so a read index left by an earlier test would otherwise carry into this
        // one.
        MainActivity.lastReadIndex = 0;
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Tests write and read files under the external storage directory, which the app uses only
        // when storage reports mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Pausing first lets the screen stop its own work before the clients under it are
     * disconnected.
     */
    @After
    public void tearDown() throws Exception {
        // Leaving the chat stops a running bot.
        if (screen != null)
            screen.pause();
        // The friend's phone exists only after signIn; the QR viewer test never creates it.
        if (friendPhone != null && friendPhone.isConnected())
            friendPhone.disconnect();
        // The app's own client is read reflectively, because it lives in a private static field of
        // MqttConnection.
        org.eclipse.paho.client.mqttv3.MqttAsyncClient c = (org.eclipse.paho.client.mqttv3.MqttAsyncClient) getStatic(MqttConnection.class, "client");
        if (c != null && c.isConnected())
            c.disconnect();
        // Clear the statics after disconnecting, so nothing in them refers to this test's clients.
        for (String f : new String[]{"client", "backupClient", "messageHandler"})
            setStatic(MqttConnection.class, f, null);
    }

    // ---- the jobs ----

    /** Typed text streams to the friend, the friend's text shows up, presence, receipts, push. */
    @Test
    public void textIsStreamedWhileTypedAndTheFriendsTextIsShown() throws Exception {
        signIn(true);
        openChat();
        EditText input = chat.findViewById(R.id.text_input);
        // Two appends, each waiting until the stored outgoing row equals the whole box, so two
        // separate "add" packets go out, carrying "Hel" and "lo".
        type(input, "Hel");
        type(input, "lo");
        // Removing characters 3 to 5 deletes "lo" and leaves "Hel"; the app reports this as a
        // backspace whose value is the count removed, "2", checked at index 3 below.
        input.getText().delete(3, 5);
        typed("Hel");
        type(input, "p!");
        chat.findViewById(R.id.send_button).performClick();

        // On send, the errorcheck packet carries the whole text, "Help!", rather than the last
        // piece.
        JSONObject check = awaitPacket(p -> action(p).equals("errorcheck"));
        assertEquals("Help!", value(check));
        // The exact order is enterchat from openChat, add "Hel", add "lo", backspace, add "p!",
        // errorcheck.
        assertEquals(List.of("enterchat", "add", "add", "backspace", "add", "errorcheck"), actions(received));
        assertEquals("2", value(received.get(3)));
        // Sequence 2 marks a row that was sent and accepted.
        TestSupport.waitFor("the sent row", () -> lastRow().isOutgoing() && "Help!".equals(lastRow().getMediaUrl()) && lastRow().getSequence() == 2);
        assertEquals(R.drawable.delivery_success, statusMark(lastIndex()));
        // The wake-up push is found in the backend's push log; its aToken is the gcm id signIn
        // stored in the friend's profile.
        TestSupport.waitFor("the wake-up push", () -> pushFor(friend, "wakeup") != null);
        assertEquals("gcm-" + friend, pushFor(friend, "wakeup").getString("aToken"));

        // The friend comes in, reads the text and answers.
        publish(new JSONObject().put("senderID", friend).put("mode", "notchunk").put("content", new JSONObject().put("action", "enterchat")));
        TestSupport.waitFor("presence", () -> text(R.id.ab_presence).equals(chat.getString(R.string.ma_present)));
        // The friend's read receipt names the row by its senderId as a number; the row then moves
        // to sequence 4, the seen mark.
        publish(packet("read", "", Integer.valueOf(lastRow().getSenderId())));
        TestSupport.waitFor("the seen mark", () -> lastRow().getSequence() == 4);
        // The friend streams "Hi" and then finishes with "Hi there", both under tag 42; the app
        // answers with a read packet carrying that tag, and the incoming row ends at sequence 5.
        publish(packet("add", "Hi", 42));
        publish(packet("errorcheck", "Hi there", 42));
        TestSupport.waitFor("the friend's text on screen", () -> TestSupport.visibleTexts(chat).contains("Hi there"));
        JSONObject read = awaitPacket(p -> action(p).equals("read"));
        assertEquals(42, read.getJSONObject("content").getInt("tag"));
        assertTrue(!lastRow().isOutgoing() && lastRow().getSequence() == 5);
    }

    /** Copy, retract and (after a failed send) resend from a long press on an own text. */
    @Test
    public void longPressCopiesRetractsAndResends() throws Exception {
        signIn(true);
        openChat();
        EditText input = chat.findViewById(R.id.text_input);
        type(input, "See you");
        chat.findViewById(R.id.send_button).performClick();
        awaitPacket(p -> action(p).equals("errorcheck"));
        TestSupport.waitFor("the sent row", () -> lastRow().getSequence() == 2);
        // The row's senderId is the tag the app uses for this message, so the retract packet must
        // carry the same number.
        String tag = lastRow().getSenderId();

        // Choice 0 of the long-press menu copies the text, and choice 1 retracts it here; on a
        // failed row, choice 1 resends.
        longPress(lastIndex(), 0);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("See you", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        longPress(lastIndex(), 1);
        // A retract keeps the tag but replaces the value with the retract text, and the stored row
        // is rewritten to match.
        JSONObject retract = awaitPacket(p -> action(p).equals("retract"));
        assertEquals(tag, String.valueOf(retract.getJSONObject("content").getInt("tag")));
        assertEquals(chat.getString(R.string.ma_retract_text), value(retract));
        TestSupport.waitFor("the retracted row", () -> chat.getString(R.string.ma_retract_text).equals(lastRow().getMediaUrl()));

        // The broker refuses the session (a stale token): the next text cannot go out.
        String token = prefs.getString("token", "");
        MqttConnection connection = MqttConnection.getInstance(app, null, null);
        prefs.edit().putString("token", "stale").commit();
        // Dropping the session with a stale token stored means the reconnect is refused, so the
        // next send fails and the row stays at sequence 1 with the failure mark.
        connection.getClient().disconnect().waitForCompletion();
        type(input, "Again");
        chat.findViewById(R.id.send_button).performClick();
        TestSupport.waitFor("the failed row", () -> "Again".equals(lastRow().getMediaUrl()) && lastRow().getSequence() == 1);
        assertEquals(R.drawable.delivery_failure, statusMark(lastIndex()));
        // With the real token back, the background reconnect can succeed, and the loop below waits
        // for it.
        prefs.edit().putString("token", token).commit();
        // Each tap while offline shows "not connected" and asks for a new connection.
        for (int i = 0; i < 30 && !connection.isConnected(); i++) {
            // At most 30 taps, one per second; each must show the not-connected toast until the
            // connection returns.
            longPress(lastIndex(), 1);
            assertEquals(chat.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
            Thread.sleep(1000);
        }
        // Once connected, the same menu choice sends a resend packet with the failed text, and the
        // row reaches sequence 2.
        longPress(lastIndex(), 1);
        JSONObject resend = awaitPacket(p -> action(p).equals("resend"));
        assertEquals("Again", value(resend));
        TestSupport.waitFor("the resent row", () -> lastRow().getSequence() == 2);
    }

    /** The popup inserts an emoji, its backspace removes it, and a sticker is sent. */
    @Test
    public void emojiPopupInsertsEmojiAndSendsStickers() throws Exception {
        signIn(true);
        openChat();
        android.widget.ImageButton toggle = chat.findViewById(R.id.emoji_switch);
        toggle.performClick();
        // Opening the popup swaps the toggle's icon to the keyboard drawable, checked by the
        // resource it was made from.
        assertEquals(R.drawable.emoji_button_kb, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        // The popup content holds the tab strip as child 0 and the grid pages as child 1; page 0
        // holds emoji, page 1 stickers of type 3, page 2 stickers of type 4.
        android.view.ViewGroup pages = (android.view.ViewGroup) ((android.view.ViewGroup) chat.emojiPopup.getContentView()).getChildAt(1);
        android.widget.GridView emoji = (android.widget.GridView) pages.getChildAt(0);
        // Cell 0 of the emoji grid inserts its string into the box, which then streams as an
        // ordinary add packet.
        emoji.performItemClick(null, 0, 0);
        EditText input = chat.findViewById(R.id.text_input);
        assertEquals("\uD83D\uDE00", input.getText().toString());
        assertEquals("\uD83D\uDE00", value(awaitPacket(p -> action(p).equals("add"))));
        typed("\uD83D\uDE00");
        android.view.ViewGroup tabs = (android.view.ViewGroup) ((android.view.ViewGroup) chat.emojiPopup.getContentView()).getChildAt(0);
        // The last tab is the popup's backspace; on the single emoji it empties the box and sends
        // a delete packet.
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        assertEquals("", input.getText().toString());
        awaitPacket(p -> action(p).equals("delete"));

        ((android.widget.GridView) pages.getChildAt(1)).performItemClick(null, 1, 1);
        // A sticker goes out as a packet of type 3 whose value is the sticker name, and is stored
        // with beam status 3.
        JSONObject sticker = awaitPacket(p -> p.optInt("type") == 3);
        assertEquals("bot02", value(sticker));
        TestSupport.waitFor("the sticker row", () -> lastRow().getBeamStatus() == 3 && "bot02".equals(lastRow().getMediaUrl()));
        ((android.widget.GridView) pages.getChildAt(2)).performItemClick(null, 0, 0);
        // A click on the third page sends type 4 instead.
        assertEquals("smiley01", value(awaitPacket(p -> p.optInt("type") == 4)));
    }

    /** A message from another friend counts in the drawer and the badge; a tap switches chat. */
    @Test
    public void friendDrawerCountsUnreadAndSwitchesChat() throws Exception {
        signIn(true);
        openChat();
        // The second friend's packets are collected in a list nobody reads; only its publishing
        // matters here.
        MqttClient secondPhone = phone(friend2, friend2Token, new ArrayList<>());
        // The envelope comes from packet, so senderID is replaced to make the message come from
        // the second friend rather than the open chat's friend.
        JSONObject hello = packet("errorcheck", "Are you there?", 7).put("senderID", friend2);
        secondPhone.publish("user/" + me, new MqttMessage(hello.toString().getBytes()));
        // A message for a chat that is not open raises the action-bar badge to 1 and appends "(1)"
        // to that friend's drawer entry.
        TestSupport.waitFor("the badge", () -> text(R.id.ab_badge).equals("1"));
        FriendDrawerFragment drawer = (FriendDrawerFragment) chat.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        android.widget.ListView list = drawer.getListView();
        int row = chat.friendList.indexOf(friend2);
        assertTrue(list.getAdapter().getItem(row).toString().endsWith("(1)"));

        // Tapping the drawer entry switches the screen to the second friend, clears the badge and
        // drops the count from the entry.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        TestSupport.waitFor("the second friend's chat", () -> TestSupport.visibleTexts(chat).contains("Are you there?"));
        assertEquals(friend2, chat.friendId);
        assertEquals(android.view.View.GONE, chat.findViewById(R.id.ab_badge).getVisibility());
        assertTrue(!list.getAdapter().getItem(row).toString().endsWith("(1)"));
        secondPhone.disconnect();
    }

    /** A chat with someone who is not a friend yet offers the add button, which adds them. */
    @Test
    public void addsANonFriendFromTheChat() throws Exception {
        // Without the friends list, the open chat is with someone the user has not added, so
        // real-time pause is hidden and the add button is shown.
        signIn(false);
        openChat();
        assertEquals(android.view.View.GONE, chat.findViewById(R.id.pause_rt).getVisibility());
        chat.findViewById(R.id.add_friend).performClick();
        // The add writes the friend into the stored profile's comma-separated friends field and
        // swaps which of the two buttons is visible.
        assertTrue(new JSONObject(prefs.getString("profile", "")).getString("friends").contains(friend));
        assertEquals(chat.getString(R.string.added), ShadowToast.getTextOfLatestToast());
        assertEquals(android.view.View.VISIBLE, chat.findViewById(R.id.pause_rt).getVisibility());
        assertEquals(android.view.View.GONE, chat.findViewById(R.id.add_friend).getVisibility());
    }

    /** An image from the gallery and one from the camera are copied, uploaded and announced. */
    @Test
    public void sendsImagesFromTheGalleryAndTheCamera() throws Exception {
        signIn(true);
        openChat();
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
        // The 1600 by 1200 source is large enough that the uploaded full image and thumbnail
        // differ in bytes.
        jpeg(picked, 1600, 1200);
        clickMenu(R.id.action_sendPhoto);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The image is announced twice under the same file name: first as type 1, then as type 0.
        String name = value(awaitPacket(p -> p.optInt("type") == 1));
        assertEquals(name, value(awaitPacket(p -> p.has("type") && p.optInt("type") == 0)));
        // Both the full image and its thumbnail must reach the backend's two file containers, and
        // the thumbnail must also be kept locally.
        byte[] full = backend.file("beamfile", name), thumb = backend.file("beamthumb", name);
        assertTrue(full != null && thumb != null && !Arrays.equals(full, thumb));
        assertTrue(new File(app.getExternalFilesDir(null), "beam/thumb/" + name).exists());
        // The stored row's media url ends with a colon and the uploaded name, and the row is
        // marked ready and read.
        TestSupport.waitFor("the image row marked ready", () -> lastRow().getBeamStatus() == 1 && lastRow().isRead()
                && lastRow().getMediaUrl().endsWith(":" + name));

        // A content provider is registered under the media store authority so the camera's output
        // uri resolves to a real file.
        TestSupport.MediaStoreProvider media = Robolectric.setupContentProvider(TestSupport.MediaStoreProvider.class, MediaStore.AUTHORITY);
        clickMenu(R.id.action_takePhoto);
        ShadowActivity.IntentForResult shot = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertTrue(shot.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
        // The camera intent carries its output uri; the test writes the photo there before
        // answering, as a camera app would, and returns no data intent.
        jpeg(media.file((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 1200, 1600);
        shadowOf(chat).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // The condition excludes the earlier name, so only the camera photo's own announcement
        // matches.
        String photo = value(awaitPacket(p -> p.optInt("type") == 1 && !value(p).equals(name)));
        assertTrue(backend.file("beamfile", photo) != null);
    }

    /** The friend's images arrive as thumbnails; one is saved, the other opens full size. */
    @Test
    public void showsTheFriendsImagesFullSizeWithZoomPanSwipeAndSaves() throws Exception {
        signIn(true);
        openChat();
        // imageFromFriend builds the name from its arguments, here "a" and 11 give "a11.jpg".
        String first = imageFromFriend("a", 11);
        messageRow(lastIndex()).findViewById(R.id.save).performClick();
        // Saving copies the image to a beam folder under external storage, then shows the done
        // toast.
        TestSupport.waitFor("the saved image", () -> new File(Environment.getExternalStorageDirectory(), "beam/" + first).length() > 0);
        TestSupport.waitFor("the saved toast", () -> chat.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()));
        String second = imageFromFriend("b", 12);
        // Tapping the thumbnail opens the viewer with the file name in the "tmp" extra.
        messageRow(lastIndex()).findViewById(R.id.imagePhoto).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(second, open.getStringExtra("tmp"));

        ViewImage viewer = Robolectric.buildActivity(ViewImage.class, open).setup().get();
        ZoomableImageView image = viewer.findViewById(R.id.imageView123);
        // The viewer loads the full image and keeps a copy in the album folder.
        TestSupport.waitFor("the full image", () -> image.getDrawable() != null);
        assertTrue(new File(app.getExternalFilesDir(null), "beam/album/" + second).exists());
        // Lets the view lay out and fit the image before its scale is read as the baseline.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        float fit = matrix(image)[android.graphics.Matrix.MSCALE_X];
        long t = android.os.SystemClock.uptimeMillis();
        // Two taps at the same point 150 ms apart make a double tap, which must zoom in past the
        // fitted scale.
        touch(image, t, t, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, t, t + 50, MotionEvent.ACTION_UP, 100, 100);
        touch(image, t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, t + 150, t + 200, MotionEvent.ACTION_UP, 100, 100);
        assertTrue(matrix(image)[android.graphics.Matrix.MSCALE_X] > fit);

        float x = matrix(image)[android.graphics.Matrix.MTRANS_X];
        // A 20-pixel drag to the left moves the image's translation by -20, within half a pixel.
        touch(image, t + 500, t + 500, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, t + 500, t + 550, MotionEvent.ACTION_MOVE, 80, 100);
        touch(image, t + 500, t + 600, MotionEvent.ACTION_UP, 80, 100);
        assertEquals(x - 20, matrix(image)[android.graphics.Matrix.MTRANS_X], 0.5f);

        // A fast swipe from the left edge to the right edge switches to the previous image, so the
        // private currentName field becomes the first file.
        touch(image, t + 900, t + 900, MotionEvent.ACTION_DOWN, 5, 100);
        touch(image, t + 900, t + 1000, MotionEvent.ACTION_UP, image.getWidth() - 5, 100);
        java.lang.reflect.Field shown = ZoomableImageView.class.getDeclaredField("currentName");
        shown.setAccessible(true);
        assertEquals(first, shown.get(image));
    }

    /** The viewer opened for the QR code shows the image at its given path. */
    @Test
    public void viewerShowsTheQrImageFromItsPath() throws Exception {
        File qr = new File(app.getExternalFilesDir(null), "beam/qr_blue_large.jpg");
        jpeg(qr, 300, 300);
        // The QR path skips the file name and loads the image straight from imgPath.
        Intent open = new Intent(app, ViewImage.class).putExtra("QR", true).putExtra("imgPath", qr.getPath());
        ViewImage viewer = Robolectric.buildActivity(ViewImage.class, open).setup().get();
        assertTrue(((ZoomableImageView) viewer.findViewById(R.id.imageView123)).getDrawable() != null);
        assertTrue(!viewer.isFinishing());
    }

    /** A picked image is cropped to the screen and becomes the chat background. */
    @Test
    public void picksCropsAndShowsAChatBackground() throws Exception {
        signIn(true);
        openChat();
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/sky.jpg");
        jpeg(picked, 1000, 1000);
        clickMenu(R.id.action_changeChatBg);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult[] crop = new ShadowActivity.IntentForResult[1];
        // The crop screen starts only after the pick result is handled, so it is polled for;
        // request code 3 is the one the result handler below expects.
        TestSupport.waitFor("the crop screen", () -> (crop[0] = shadowOf(chat).getNextStartedActivityForResult()) != null);
        assertEquals(3, crop[0].requestCode);

        // Building the crop activity runs its default crop, and its result code and intent are
        // handed back to the chat screen.
        simplecropimage.CropImage cropper = Robolectric.buildActivity(simplecropimage.CropImage.class, crop[0].intent).setup().get();
        shadowOf(chat).receiveResult(crop[0].intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        File background = new File(app.getExternalFilesDir(null), "beam/chatBkg.jpg");
        // The cropped image is kept as chatBkg.jpg, and its path is stored; the temporary copy
        // must be gone.
        assertEquals(background.getPath(), prefs.getString("bkgPath", null));
        assertTrue(background.length() > 0);
        assertTrue(!new File(app.getExternalFilesDir(null), "beam/tmp_chatBkg.jpg").exists());
        assertTrue(((ImageView) chat.findViewById(R.id.imageView1)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }

    /** The bot chat, opened from the Friends tab, plays the tutorial; its menu stops it mid-line and continues it later. */
    @Test
    public void botTutorialStartsStopsAndContinues() throws Exception {
        // Without friends, the roster holds only the bot, which must be the single entry.
        signIn(false);
        InAppActivity home = Robolectric.buildActivity(InAppActivity.class).setup().get();
        RosterFragment roster = FriendsTest.page(home, RosterFragment.class);
        TestSupport.waitFor("the bot in the Friends tab", () -> roster.getListAdapter() != null && roster.getListAdapter().getCount() == 1);
        ListView list = roster.getListView();
        assertEquals(AppConstants.BOT_EMAIL, FriendsTest.item(list, 0));
        // A long press on the bot offers a menu whose first choice opens its chat.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        chat = open(shadowOf(app).getNextStartedActivity());
        // The tutorial text is one resource string with one line per message.
        String[] lines = chat.getString(R.string.beam_bot_new).split("\n");
        TestSupport.waitFor("the bot's first line", () -> texts(AppConstants.BOT_EMAIL).contains(lines[0]));
        // The second line is being typed letter by letter; the bot is stopped after more than five
        // letters.
        TestSupport.waitFor("the bot typing its second line", () -> lines[1].startsWith(lastRow(AppConstants.BOT_EMAIL).getMediaUrl() + "")
                && lastRow(AppConstants.BOT_EMAIL).getMediaUrl().length() > 5);
        // The screen is busy for a moment, so the bot waits on it after its next letter.
        Thread.sleep(300);
        // Stopping the tutorial relabels this same menu item to stop_tutorial and stores progress
        // as "line:index".
        clickMenu(R.id.action_startTutorial);
        assertEquals(chat.getString(R.string.stop_tutorial), ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_startTutorial).getTitle());
        String[] progress = prefs.getString("tutProgress", "").split(":");
        assertEquals("1", progress[0]);
        // The index is the last letter typed, so the kept part is index + 1 letters long; for
        // example, an index of 7 keeps the first 8 letters.
        String typed = lines[1].substring(0, Integer.parseInt(progress[1]) + 1);
        TestSupport.waitFor("the line closed where it stopped", () -> !chat.chatConnection.isOnboarding()
                && typed.equals(lastRow(AppConstants.BOT_EMAIL).getMediaUrl()));
        // After stopping, no new rows may appear across a second of both looper time and
        // wall-clock time.
        int rows = rows(AppConstants.BOT_EMAIL);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(rows, rows(AppConstants.BOT_EMAIL));

        // Continuing types the rest of the line, from the stop point on, as a new row.
        clickMenu(R.id.action_contTutorial);
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_contTutorial).isVisible());
        TestSupport.waitFor("the rest of the line", () -> texts(AppConstants.BOT_EMAIL).contains(lines[1].substring(typed.length())));
    }

    /** During onboarding the bot types its lines, then the user's typing speed is shown. */
    @Test
    public void onboardingShowsTheTypingSpeed() throws Exception {
        // No sign-in here: the service is only created and bound, without a start command.
        NetworkService service = Robolectric.buildService(NetworkService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkService.class), service.onBind(new Intent()));
        Intent intent = new Intent(app, MainActivity.class).putExtra("FRD_ID", AppConstants.BOT_EMAIL).putExtra("isOnboarding", true);
        chat = open(intent);
        // Step 2 is reached after the bot's onboarding lines, the last being ob_bot_3.
        TestSupport.waitFor("the bot's onboarding lines", () -> MainActivity.chatConnection.getOnboardingStep() == 2);
        assertEquals(chat.getString(R.string.ob_bot_3), lastRow(AppConstants.BOT_EMAIL).getMediaUrl());

        EditText input = chat.findViewById(R.id.text_input);
        type(input, "hey", AppConstants.BOT_EMAIL);
        chat.findViewById(R.id.send_button).performClick();
        // A short first answer only shows the first speed dialog; its button closes it without
        // starting any screen.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog).contains(chat.getString(R.string.ob_bot_speed_1)));
        dialog.findViewById(R.id.button).performClick();
        assertTrue(!dialog.isShowing() && shadowOf(app).getNextStartedActivity() == null);

        type(input, "I type quite fast", AppConstants.BOT_EMAIL);
        chat.findViewById(R.id.send_button).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // The second dialog's text holds a number where the resource has "XX"; both halves are
        // quoted, so only the digits are matched as a pattern.
        String[] speed = chat.getString(R.string.ob_bot_speed_2).split("XX");
        assertTrue(texts(dialog).stream().anyMatch(t -> t.matches(Pattern.quote(speed[0]) + "\\d+" + Pattern.quote(speed[1]))));
        dialog.findViewById(R.id.button).performClick();
        // After the speed result, the button leads to the first-time setup screen.
        assertEquals(com.elrelio.beam.firstTime.InitialPageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Receiving side: the friend's backspace, re-add, clear, retract and leaving. */
    @Test
    public void storesTheFriendsEditsClearsAndRetracts() throws Exception {
        signIn(true);
        openChat();
        // Tag 5 ties the streamed pieces to one row.
        publish(packet("add", "Hello", 5));
        TestSupport.waitFor("the streamed text", () -> "Hello".equals(lastRow().getMediaUrl()));
        // A backspace of "2" removes two letters, "Hello" to "Hel", and the next add appends "p"
        // to give "Help".
        publish(packet("backspace", "2", 5));
        publish(packet("add", "p", 5).put("seq", 3));
        TestSupport.waitFor("the edited text", () -> "Help".equals(lastRow().getMediaUrl()));
        int rows = rows(friend);
        // A delete for a streamed text removes its row entirely rather than emptying it.
        publish(packet("delete", "", 5));
        TestSupport.waitFor("the cleared text dropped", () -> rows(friend) == rows - 1);

        publish(packet("errorcheck", "Bye", 6));
        TestSupport.waitFor("the finished text", () -> TestSupport.visibleTexts(chat).contains("Bye"));
        // The retract replaces the finished text of tag 6 with the packet's value.
        publish(packet("retract", "(gone)", 6));
        TestSupport.waitFor("the retracted text", () -> "(gone)".equals(lastRow().getMediaUrl()));
        publish(new JSONObject().put("senderID", friend).put("mode", "notchunk").put("content", new JSONObject().put("action", "leavechat")));
        TestSupport.waitFor("away", () -> text(R.id.ab_presence).equals(chat.getString(R.string.ma_away)));
    }

    /** In real-time mode only a typing mark goes out while typing, the text on send. */
    @Test
    public void realTimeModeSendsTheTextOnlyOnSend() throws Exception {
        signIn(true);
        openChat();
        // Pause switches the box to the real-time-off mode, shown by its hint.
        chat.findViewById(R.id.pause_rt).performClick();
        EditText input = chat.findViewById(R.id.text_input);
        assertEquals(chat.getString(R.string.ma_disable_rt), input.getHint().toString());
        input.append("a");
        input.append("bc");
        // While typing, only a packet of type 5 goes out; it is the add at index 1 with an empty
        // value.
        awaitPacket(p -> p.optInt("type") == 5);
        TestSupport.waitFor("the typing mark stored", () -> lastRow().isOutgoing());
        chat.findViewById(R.id.send_button).performClick();
        assertEquals("abc", value(awaitPacket(p -> action(p).equals("errorcheck"))));
        // On send, the whole text goes out as one add followed by errorcheck.
        assertEquals(List.of("enterchat", "add", "add", "errorcheck"), actions(received));
        assertEquals("", value(received.get(1)));
        assertEquals("abc", value(received.get(2)));
        TestSupport.waitFor("the sent row", () -> "abc".equals(lastRow().getMediaUrl()));
        input.append("x");
        // After the send, a new letter streams again as a plain add without type.
        assertEquals("x", value(awaitPacket(p -> action(p).equals("add") && !p.has("type") && value(p).equals("x"))));
    }

    /** Error path: saving an image that is not in the file store reports the failure. */
    @Test
    public void savingAMissingImageReportsTheFailure() throws Exception {
        signIn(true);
        openChat();
        String name = imageFromFriend("c", 13);
        // Removing the full image from the store makes the later download fail.
        deleteFromStore("beamfile", name);
        messageRow(lastIndex()).findViewById(R.id.save).performClick();
        // The saving toast shows at once, and the failure toast replaces it when the download
        // fails; no file is written.
        assertEquals(chat.getString(R.string.saving_image), ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor("the failure toast", () -> chat.getString(R.string.vi_error_image).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!new File(Environment.getExternalStorageDirectory(), "beam/" + name).exists());
    }

    // ---- helpers ----

    /** Two accounts on the backend, the friend's phone online, the app signed in as Login leaves it. */
    void signIn(boolean friends) throws Exception {
        // The suffix of up to nine digits makes all three emails and names unique on a backend
        // shared across tests.
        long n = System.nanoTime() % 1000000000L;
        me = "me" + n + "@chat.example";
        friend = "fr" + n + "@chat.example";
        String myToken = backend.createAccount(me, PASSWORD, "me" + n, "1", null);
        friendToken = backend.createAccount(friend, PASSWORD, "fr" + n, "1", null);
        friend2 = "fs" + n + "@chat.example";
        friend2Token = backend.createAccount(friend2, PASSWORD, "fs" + n, "1", null);
        // The friend's profile gets the push id that test 1 checks as aToken, and lists the user
        // as a friend.
        update(friend, friendToken, new JSONObject().put("os", "android").put("gcm_id", "gcm-" + friend)
                .put("enable_incoming", true).put("friends", me));
        // Only with friends set does the user's own profile list both friends; otherwise the chat
        // is with a non-friend and the roster holds just the bot.
        if (friends)
            update(me, myToken, new JSONObject().put("friends", friend + "," + friend2));

        // The phone connects before the app so it also catches the enterchat that openChat waits
        // for.
        friendPhone = phone(friend, friendToken, received);

        // What Login leaves: the token, the region, the login cache, the refreshed profile and
        // the started NetworkService.
        prefs.edit().putString("token", myToken).putBoolean("first time", false).putString("my_country", "1").commit();
        new CredentialStore(app).saveLoginCache(me, PASSWORD);
        // The profile must be present before the service starts, hence the wait.
        ProfileSync.getInstance(app).runAccountUpdate();
        TestSupport.waitFor("the profile", () -> prefs.contains("profile"));
        Intent service = new Intent(app, NetworkService.class).putExtra("USERNAME", me).putExtra("PASSWORD", PASSWORD).putExtra("isRunning", true);
        // The service is created and started with the login extras, then registered as the binder
        // for every bindService call to NetworkService.
        NetworkService networkService = Robolectric.buildService(NetworkService.class, service).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkService.class), networkService.onBind(service));
        // Signing in is done only once the backend lists the user's MQTT session.
        TestSupport.waitFor("the MQTT session", () -> backend.mqttClients().contains(me));
    }

    /** A friend's phone: an MQTT client on the broker that keeps what arrives on its topic. */
    static MqttClient phone(String email, String token, List<JSONObject> sink) throws Exception {
        // The phone uses its email as the client id and keeps its session in memory only.
        MqttClient phone = new MqttClient("tcp://" + BackendServer.HOST + ":" + BackendServer.MQTT_PORT, email, new MemoryPersistence());
        phone.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) {
            }

            // Each payload is parsed as JSON and appended under the sink's lock, which awaitPacket
            // and actions share.
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                synchronized (sink) {
                    sink.add(new JSONObject(new String(message.getPayload())));
                }
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(email);
        options.setPassword(token.toCharArray());
        // Up to three attempts; the third failure is rethrown.
        for (int attempt = 1; ; attempt++) {
            try {
                phone.connect(options);
                phone.subscribe("user/" + email, 1);
                return phone;
            } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
                // A phone whose connection drops while it comes online tries again.
                if (attempt == 3)
                    throw e;
                // A half-open client is closed first so the next connect starts clean.
                if (phone.isConnected())
                    phone.disconnect();
            }
        }
    }

    /** Types text at the end of the box, as a keyboard does, and waits until it is stored. */
    void type(EditText input, String text) {
        type(input, text, friend);
    }

    /**
     * Appends at the end and waits until the stored outgoing row equals the whole box, so each
     * call is handled before the next one and the packet order stays fixed.
     */
    void type(EditText input, String text, String chatId) {
        input.append(text);
        String whole = input.getText().toString();
        TestSupport.waitFor("the typed text stored", () -> lastRow(chatId).isOutgoing() && whole.equals(lastRow(chatId).getMediaUrl()));
    }

    /**
     * Waits for the stored text without typing, used after an edit the keyboard helper cannot
     * make.
     */
    void typed(String whole) {
        TestSupport.waitFor("the typed text stored", () -> lastRow().isOutgoing() && whole.equals(lastRow().getMediaUrl()));
    }

    /** The texts a dialog shows. */
    static List<String> texts(android.app.Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Depth-first through the view tree, keeping only shown text views, so hidden labels are left
     * out.
     */
    static void collect(android.view.View view, List<String> texts) {
        if (view instanceof TextView && view.isShown())
            texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
    }

    /** A long press on a row of the list, then a tap on the given choice of its menu. */
    void longPress(int position, int choice) {
        se.emilsjolander.stickylistheaders.StickyListHeadersListView list = chat.findViewById(R.id.listView1);
        android.widget.ListView rows = list.getWrappedList();
        // Calls the wrapped list's long-click listener directly, then picks from the latest dialog
        // and idles the main looper so the choice's handler runs.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, position, position);
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Returns -1 when the screen has no messages.
     */
    int lastIndex() {
        return chat.messages.size() - 1;
    }


    /**
     * Writes a plain black JPEG of the given size, creating its folders first.
     */
    static void jpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    /** Taps the chat's action button, then the item of its menu. */
    void clickMenu(int item) {
        chat.findViewById(R.id.action_button).performClick();
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's click listener with the item, as a tap on that entry would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** The friend's phone uploads an image and its thumbnail, then announces it; returns its name. */
    String imageFromFriend(String name, int tag) throws Exception {
        // For example, "b" and 12 give "b12.jpg".
        String file = name + tag + ".jpg";
        File source = File.createTempFile("friend", ".jpg");
        jpeg(source, 2000, 1500);
        // The same 2000 by 1500 bytes go to both containers under the friend's token; each upload
        // must answer 201.
        for (String container : new String[]{"beamfile", "beamthumb"}) {
            javax.net.ssl.HttpsURLConnection put = (javax.net.ssl.HttpsURLConnection) new java.net.URL(
                    "https://storage101.ord1.clouddrive.com/v1/MossoCloudFS_ACCOUNT_ID/" + container + "/" + file).openConnection();
            put.setRequestMethod("PUT");
            put.setRequestProperty("X-Auth-Token", friendToken);
            put.setDoOutput(true);
            put.getOutputStream().write(java.nio.file.Files.readAllBytes(source.toPath()));
            assertEquals(201, put.getResponseCode());
        }
        // An announcement with an empty action and type 1 tells the app to fetch the image; the
        // wait covers the row and the local thumbnail.
        publish(packet("", file, tag).put("type", 1));
        TestSupport.waitFor("the friend's image row", () -> lastRow().getBeamStatus() == 1 && file.equals(lastRow().getMediaUrl())
                && new File(app.getExternalFilesDir(null), "beam/thumb/" + file).exists());
        return file;
    }

    /**
     * Deletes one stored file with the friend's token, expecting 204.
     */
    void deleteFromStore(String container, String name) throws Exception {
        javax.net.ssl.HttpsURLConnection delete = (javax.net.ssl.HttpsURLConnection) new java.net.URL(
                "https://storage101.ord1.clouddrive.com/v1/MossoCloudFS_ACCOUNT_ID/" + container + "/" + name).openConnection();
        delete.setRequestMethod("DELETE");
        delete.setRequestProperty("X-Auth-Token", friendToken);
        assertEquals(204, delete.getResponseCode());
    }

    /** The list's row view for a message, as the list builds it. */
    android.view.View messageRow(int position) {
        se.emilsjolander.stickylistheaders.StickyListHeadersListView list = chat.findViewById(R.id.listView1);
        // Built with no view to reuse, so the row reflects the adapter's current data.
        return ((android.widget.BaseAdapter) chat.messageAdapter).getView(position, null, list.getWrappedList());
    }

    /** The delivery mark the list shows on a row. */
    int statusMark(int position) {
        ImageView mark = messageRow(position).findViewById(R.id.msg_status);
        // Returns the resource id the status drawable was made from, compared with the delivery
        // drawables.
        return shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    /**
     * Sends one touch event with the given down time and event time, and no meta state.
     */
    static void touch(android.view.View view, long down, long time, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0));
    }

    /**
     * The nine values of the image matrix, read by index as scale and translation.
     */
    static float[] matrix(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    /**
     * Keeps the controller in screen so tearDown can pause it.
     */
    MainActivity open(Intent intent) {
        screen = Robolectric.buildActivity(MainActivity.class, intent);
        return screen.setup().get();
    }

    void openChat() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("FRD_ID", friend);
        chat = open(intent);
        // The chat is ready once the phone has its enterchat and the friend's profile is stored
        // under the friend's email.
        TestSupport.waitFor("the chat's presence packet", () -> actions(received).contains("enterchat"));
        TestSupport.waitFor("the friend's profile", () -> prefs.contains(friend));
    }

    /**
     * Posts a profile update as the given account; the post runs on its own thread and is joined,
     * so the reply is set before its "res" flag is checked.
     */
    void update(String email, String token, JSONObject content) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("query", new JSONObject().put("email", email).put("token", token).toString());
        params.put("content", content.toString());
        JSONObject[] reply = new JSONObject[1];
        Thread t = new Thread(() -> reply[0] = new ApiClient(app).post("https://api.chatapp.example/update", params));
        t.start();
        t.join();
        assertTrue(reply[0].getBoolean("res"));
    }

    /**
     * The friend's envelope: mode notchunk, seq 0, and content with action, value, send time in
     * seconds and tag.
     */
    JSONObject packet(String action, String value, int tag) throws Exception {
        return new JSONObject().put("senderID", friend).put("mode", "notchunk").put("seq", 0)
                .put("content", new JSONObject().put("action", action).put("value", value)
                        .put("sent", System.currentTimeMillis() / 1000).put("tag", tag));
    }

    /**
     * Published as the friend to the user's topic.
     */
    void publish(JSONObject envelope) throws Exception {
        friendPhone.publish("user/" + me, new MqttMessage(envelope.toString().getBytes()));
    }

    /**
     * Polls the whole list each time and keeps the last match, so with several matches the latest
     * one is returned.
     */
    JSONObject awaitPacket(Predicate<JSONObject> which) {
        JSONObject[] found = new JSONObject[1];
        TestSupport.waitFor("a packet at the friend's phone", () -> {
            synchronized (received) {
                for (JSONObject p : received)
                    if (which.test(p))
                        found[0] = p;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Returns "" for packets without a content object.
     */
    static String action(JSONObject p) {
        return p.optJSONObject("content") == null ? "" : p.optJSONObject("content").optString("action");
    }

    static String value(JSONObject p) {
        return p.optJSONObject("content").optString("value");
    }

    /**
     * Locks on received whatever list is passed, matching the phone callback's lock.
     */
    List<String> actions(List<JSONObject> packets) {
        List<String> list = new ArrayList<>();
        synchronized (received) {
            for (JSONObject p : packets)
                list.add(action(p));
        }
        return list;
    }

    ChatMessage lastRow() {
        return lastRow(friend);
    }

    static List<String> texts(String chatId) {
        List<String> texts = new ArrayList<>();
        // The media url of each stored message in the chat whose friendName is the id, in stored
        // order.
        for (ChatMessage m : Realm.getDefaultInstance().where(Chat.class).equalTo("friendName", chatId).findFirst().getMessages())
            texts.add(m.getMediaUrl());
        return texts;
    }

    int rows(String chatId) {
        return Realm.getDefaultInstance().where(Chat.class).equalTo("friendName", chatId).findFirst().getMessages().size();
    }

    /**
     * Returns an empty message when the chat or its messages are missing, so polling checks can
     * run before the first row.
     */
    static ChatMessage lastRow(String chatId) {
        Chat c = Realm.getDefaultInstance().where(Chat.class).equalTo("friendName", chatId).findFirst();
        return c == null || c.getMessages().isEmpty() ? new ChatMessage() : c.getMessages().get(c.getMessages().size() - 1);
    }

    JSONObject pushFor(String to, String category) {
        // Takes the first push sent to the address whose message holds the category in quotes, for
        // example "\"wakeup\"".
        for (JSONObject p : backend.pushes())
            if (p.optString("to").equals(to) && p.optString("message").contains("\"" + category + "\""))
                return p;
        return null;
    }

    String text(int id) {
        return ((TextView) chat.findViewById(id)).getText().toString();
    }

    /**
     * Sets a private static field by reflection, with no instance.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Reads a private static field the same way.
     */
    static Object getStatic(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
