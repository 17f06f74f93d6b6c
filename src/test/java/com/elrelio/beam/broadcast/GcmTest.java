/*
 * Tests the GCM path of the app. A token refresh makes GcmInstanceIDListenerService start
 * GcmRegistrationIntentService, which puts the token both into the server profile and into the
 * locally stored profile. Pushes that the backend records are rebuilt as RECEIVE broadcasts and
 * run through the app's receiver and GcmIntentService. A message notification is suppressed once
 * the chat service is told that chat is open, and add-friend and announcement pushes are covered
 * too. Accounts are made per test through SignedIn on the server shared by the JVM, so each test
 * gets fresh, uniquely named users.
 */
package com.elrelio.beam.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import backend.BackendServer;

import com.elrelio.beam.ChatManager;
import com.elrelio.beam.SignedIn;
import com.elrelio.beam.TestSupport;
import com.elrelio.beam.data.MessagePacket;
import com.elrelio.beam.storage.ContactPrefs;
import com.google.android.gms.iid.InstanceID;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** GCM token registration and refresh, and pushes delivered as Google Play services delivers them. */
@RunWith(RobolectricTestRunner.class)
public class GcmTest {

    /**
     * The same server instance serves every test in the JVM, so tests never reuse account names.
     */
    private BackendServer server;
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.forgetSingletons();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The message test marks a friend's chat as open, and this clears it again. getInstance is
     * null when nothing in the test created the chat manager.
     */
    @After
    public void tearDown() {
        if (ChatManager.getInstance() != null)
            ChatManager.getInstance().switchFriend(null);
    }

    /** The last push the backend sent to the user, as the GCM intent that reaches the app. */
    private Intent lastPush(String to) throws Exception {
        // Walks the pushes from newest to oldest, so the first push addressed to the user wins.
        // For example, with two pushes to the same user, the later one is returned. Only its key
        // and message are copied into the intent.
        List<JSONObject> pushes = server.pushes();
        for (int i = pushes.size() - 1; i >= 0; i--)
            if (pushes.get(i).getString("to").equals(to))
                return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                        .putExtra("key", pushes.get(i).getString("key")).putExtra("message", pushes.get(i).getString("message"));
        // Fails the test when the backend recorded no push for that user.
        throw new AssertionError("no push to " + to);
    }

    /** Broadcasts the push, then runs the service the receiver started until it lets its wake lock go. */
    private void deliver(Intent push) {
        app.sendBroadcast(push);
        // Idling the main looper runs the receiver that the broadcast reached.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start of a service but does not run it, so the service is built
        // from the recorded intent and given one start command.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        // The push counts as handled once the latest wake lock has been released, and that work
        // runs off the main looper, so the test polls for it.
        TestSupport.waitFor("the push to be handled", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void tokenRefreshRegistersTheTokenWithTheServer() throws Exception {
        String me = SignedIn.newAccount(server, "1", null);
        // Signing in and starting ProfileSync come first, so a ProfileSync built with this test's
        // context exists before the token arrives.
        SignedIn.signIn(app, server, me);
        SignedIn.startProfileSync(app);
        // The listener service only queues the registration service, which the next lines then run
        // by hand.
        Robolectric.buildService(GcmInstanceIDListenerService.class).create().startCommand(0, 1);
        Intent registration = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GcmRegistrationIntentService.class, registration).create().startCommand(0, 1);
        // The token read here is the value that is checked both on the server and in the local
        // profile.
        String token = InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        // SignedIn.check turns an exception thrown by the profile lookup into a failed assertion
        // inside the wait.
        TestSupport.waitFor("the token on the server", SignedIn.check(() -> token.equals(server.profile(me).optString("gcm_id"))));
        assertEquals(token, new JSONObject(prefs.getString("profile", "")).getString("gcm_id"));
    }

    @Test
    public void messagePushNotifiesUnlessThatChatIsOpen() throws Exception {
        String friend = SignedIn.newAccount(server, "1", null);
        String me = SignedIn.newAccount(server, "1", null);
        SignedIn.signIn(app, server, me);
        // A chat packet from the friend addressed to this user. The friend's own auth posts it to
        // /pushNoti with empty device tokens.
        String packet = new MessagePacket(0, friend, "add", "see you at noon", System.currentTimeMillis(), 1, null).toJsonString();
        SignedIn.post(app, server, "/pushNoti", friend, "email", me, "aToken", "", "iToken", "", "msg", packet);

        // While no chat is open, exactly one notification appears. It shows the message text, and
        // its tap intent names the friend in FRD_ID.
        deliver(lastPush(me));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("see you at noon", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(friend, shadowOf(shown.get(0).contentIntent).getSavedIntent().getStringExtra("FRD_ID"));

        // Clears the shown notifications so the second delivery is counted from zero.
        notifications.cancelAll();
        // The chat screen tells the chat service which friend it shows (MainActivity.bindChatService).
        Message open = Message.obtain();
        open.getData().putString("frd_id", friend);
        // The chat manager is created without activity arguments, and its messenger receives the
        // same frd_id message that the chat screen sends.
        ChatManager chat = ChatManager.init(null, null, app, true);
        chat.bindMessenger();
        chat.messenger.send(open);
        // Idling lets the messenger's handler record the open friend before the same push is
        // delivered again.
        shadowOf(Looper.getMainLooper()).idle();
        deliver(lastPush(me));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void addFriendPushNotifiesAndRefreshesSuggestions() throws Exception {
        String me = SignedIn.newAccount(server, "1", null);
        String adder = SignedIn.newAccount(server, "1", null);
        // The adder first lists this user among its friends through /update, then sends the
        // addfriend push.
        SignedIn.post(app, server, "/update", adder, "content", "{\"friends\":\"" + me + "\"}");
        SignedIn.post(app, server, "/pushNotiNew", adder, "email", me, "senderID", adder, "category", "addfriend", "msg", "Ada added you");
        SignedIn.signIn(app, server, me);
        // Signing in happens only after both posts, so the startup profile sync already sees the
        // backend state they left.
        SignedIn.startProfileSync(app);

        deliver(lastPush(me));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(adder));
        // The suggestion list is filled by work running after the push, so the test waits until
        // the adder appears in it.
        TestSupport.waitFor("the new suggestion", () -> ContactPrefs.getSet(prefs, ContactPrefs.suggestKey).contains(adder));
    }

    /**
     * A push carrying "gcm" and its own title and message, built without the backend. It is
     * expected under notification id 0.
     */
    @Test
    public void announcementPushShowsItsTitleAndMessage() {
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("gcm", "1").putExtra("title", "Beam 2.0").putExtra("message", "Stickers are here"));
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("Beam 2.0", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Stickers are here", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
