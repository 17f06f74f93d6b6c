/*
 * Tests how the app handles OneSignal. Background broadcasts whose isActive is false are kept
 * while the app is closed and shown as dialogs on the next InAppActivity resume, newest first.
 * Opening a notification through the handler singleton either offers its action buttons in a list
 * dialog or runs the selected action directly, by starting InAppActivity with the action id and
 * the link. setUp signs in a fresh account and gives bindService a NetworkService binder. tearDown
 * ends the static MQTT client so no broker connection carries over to the next test.
 */
package com.elrelio.beam.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import backend.BackendServer;

import com.elrelio.beam.InAppActivity;
import com.elrelio.beam.SignedIn;
import com.elrelio.beam.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** OneSignal pushes queued while the app is closed, and opened notifications with action buttons. */
@RunWith(RobolectricTestRunner.class)
public class OneSignalTest {

    private BackendServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.forgetSingletons();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Each test gets its own new account, signed in the way Login and the first sync leave it.
        SignedIn.signIn(app, server, SignedIn.newAccount(server, "1", null));
        SignedIn.bindableNetworkService(app);
    }

    @After
    public void tearDown() throws Exception {
        // The MQTT client lives in a static field past this test's Application, so it is
        // disconnected and dropped here.
        SignedIn.endMqtt();
    }

    /** A push as the OneSignal SDK broadcasts it to the app when it carries background data. */
    private void push(String title, String alert, boolean active) {
        // Mirrors the SDK's broadcast: the payload goes in a Bundle under "data", and isActive
        // tells whether the SDK showed the push itself.
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("alert", alert);
        data.putBoolean("isActive", active);
        app.sendBroadcast(new Intent("com.onesignal.BackgroundBroadcast.RECEIVE").setPackage(app.getPackageName()).putExtra("data", data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(AlertDialog dialog) {
        // String.valueOf makes a missing title the text "null", so the assertion fails on a
        // mismatch rather than throwing.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void pushesQueuedWhileClosedAreShownNewestFirstOnTheNextResume() {
        // Three pushes, of which only the two inactive ones are expected to be queued. The middle
        // one must never show up as a dialog.
        push("Weekly tip", "Try the sticker pages", false);
        push("Seen live", "Shown by the SDK itself", true);
        push("New version", "Update for new stickers", false);

        Robolectric.buildActivity(InAppActivity.class).setup();
        AlertDialog newest = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version", title(newest));
        assertEquals("Update for new stickers", String.valueOf(shadowOf(newest).getMessage()));
        // Confirming the newest dialog lets the next queued push be shown, so a new dialog
        // instance must appear with the older title.
        newest.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog older = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(newest, older);
        assertEquals("Weekly tip", title(older));
        // The queue is no longer stored under "GCM message" once its dialogs have been shown.
        assertFalse(prefs.contains("GCM message"));
    }

    @Test
    public void openedNotificationOffersItsActionsAndRunsTheChosenOne() throws Exception {
        Robolectric.buildActivity(InAppActivity.class).setup();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        JSONObject data = new JSONObject().put("title", "News")
                .put("actionButtons", new JSONArray().put(new JSONObject().put("id", "rate_later_action").put("text", "Later"))
                        .put(new JSONObject().put("id", "link_action").put("text", "Read")))
                .put("link", "https://chatapp.example/news");

        // The default action comes with two buttons, so a list dialog appears. Item 1 is the
        // second button, "link_action". Choosing it starts InAppActivity with that action and
        // link, and stores "action;link" in the preferences.
        OneSignalNotificationHandler.getInstance().notificationOpened("Read the news?", data.put("actionSelected", "__DEFAULT__"), true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chosen = shadowOf(app).getNextStartedActivity();
        assertEquals(InAppActivity.class.getName(), chosen.getComponent().getClassName());
        assertEquals("link_action", chosen.getStringExtra("action"));
        assertEquals("https://chatapp.example/news", chosen.getStringExtra("link"));
        assertEquals("link_action;https://chatapp.example/news", prefs.getString("action", ""));

        // put replaces actionSelected on the same object. A specific action id starts
        // InAppActivity straight away, with no dialog.
        OneSignalNotificationHandler.getInstance().notificationOpened("Read the news?", data.put("actionSelected", "rate_later_action"), false);
        assertEquals("rate_later_action", shadowOf(app).getNextStartedActivity().getStringExtra("action"));
    }
}
