/*
 * Tests the signed-in home screen, InAppActivity, under Robolectric. Helpers create accounts on
 * the test backend and sign one in through the real Login screen. They leave Login's queued intent
 * for each test to start itself. Every test first runs newProcess, which clears singletons and the
 * LocalBroadcastManager left by earlier tests. Tests then drive the pager, the chat list and the
 * settings list. They check the app side (started intents, SharedPreferences, Realm) and the
 * backend side (stored profile, pushes sent). Uploads finish on background threads, so backend
 * checks poll through TestSupport.waitFor rather than asserting at once.
 */
package com.elrelio.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrelio.beam.data.Chat;
import com.elrelio.beam.firstTime.Login;
import com.onesignal.OneSignal;

import app.util.ApiClient;

import io.realm.Realm;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home tabs a signed-in user reaches, the chats page and the settings page. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    /**
     * Every account made here shares this password, and signInAs types it into Login, so accounts
     * must be created with it.
     */
    static final String PASSWORD = "secret12";
    /**
     * Shared counter appended to names and numbers, so two calls in the same millisecond or
     * microsecond still give different values.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** A fresh name (username-safe) for this JVM: prefix + time + sequence. */
    static String unique(String prefix) {
        // Only the last eight decimal digits of the clock are kept to stay short. For example,
        // prefix "u", millis ending 12345678 and sequence 3 give "u123456783". Uniqueness across
        // calls then rests on the sequence, which only counts within one JVM.
        return prefix + (System.currentTimeMillis() % 100000000L) + SEQ.incrementAndGet();
    }

    /** Makes an account (username prefix + unique tail) on the backend stand-in; returns its email. */
    static String account(String prefix, String number) throws Exception {
        // The username is also the email's local part, so a user can be found by either.
        String name = unique(prefix);
        String email = name + "@t8.example";
        // Country code "1" is fixed here. The number may be null, as every signIn(null) call in
        // this class passes.
        TestSupport.server().createAccount(email, PASSWORD, name, "1", number);
        return email;
    }

    /** A fresh 10-digit national number. */
    static String number() {
        // nanoTime/1000 is microseconds. The sequence is added, the sum taken mod 10^8,
        // zero-padded to eight digits and prefixed by "41". For example, 1234 becomes
        // "4100001234", always ten digits.
        return "41" + String.format("%08d", (System.nanoTime() / 1000 + SEQ.incrementAndGet()) % 100000000L);
    }

    /** Stores profile keys on the backend as the account's own app would (/update). */
    static void backendUpdate(String email, JSONObject content) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // The query must carry both the email and that account's current server token, as the
        // app's own /update request does.
        params.put("query", new JSONObject().put("email", email).put("token", TestSupport.server().token(email)).toString());
        params.put("content", content.toString());
        // The request runs synchronously here, and the test fails at once unless the reply's "res"
        // is true.
        assertTrue(new ApiClient(RuntimeEnvironment.getApplication()).get("https://api.chatapp.example/update", params).getBoolean("res"));
    }

    /** Signs a new account in (see below); returns its email. */
    static String signIn(String number) throws Exception {
        // Passing null creates an account with no phone number.
        return signInAs(account("u", number));
    }

    /**
     * Signs the account in through the app's Login screen (as a user does) and waits for the
     * account refresh to store the own profile. NetworkService is bound as Android would bind it.
     * The InAppActivity intent that Login started is left to be started.
     */
    static String signInAs(String email) throws Exception {
        // Binding must be set up before Login is built, so the bindService it triggers resolves to
        // a live binder.
        Application app = bindNetworkService();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.input_email)).setText(email);
        ((EditText) login.findViewById(R.id.input_password)).setText(PASSWORD);
        // The click starts the sign-in asynchronously. The wait below only checks that the stored
        // profile JSON contains the email as a substring.
        login.findViewById(R.id.next).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        TestSupport.waitFor("own profile", () -> prefs.getString("profile", "").contains(email));
        return email;
    }

    /** Lets a bindService of NetworkService reach a created service, as Android does. */
    static Application bindNetworkService() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created but never started. Its binder from onBind(null) is what any
        // bindService for that component receives.
        NetworkService service = Robolectric.buildService(NetworkService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkService.class), service.onBind(null));
        return app;
    }

    /**
     * Parses the own profile the app stored. A missing key yields an empty object, so callers get
     * a JSONException on getString rather than a null.
     */
    static JSONObject ownProfile() throws Exception {
        return new JSONObject(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("profile", "{}"));
    }

    /**
     * A new process: the app's singletons forgotten, and the support library's
     * LocalBroadcastManager too, whose receivers (an earlier test's fragments) would else get this
     * test's broadcasts.
     */
    static void newProcess() throws Exception {
        TestSupport.forgetSingletons();
        // This resets the support library's static singleton by reflection, and depends on its
        // field name mInstance. The next getInstance then builds a fresh manager with no
        // receivers.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so no test sees receivers or singletons from the one before.
        newProcess();
    }

    @Test
    public void homeTabsOpenOnChatsWithTitlesAndSendPushToken() throws Exception {
        String email = signIn(null);
        // Starts the InAppActivity intent that Login queued during signIn.
        Activity home = TestSupport.startNext();
        assertTrue(home instanceof InAppActivity);
        ViewPager pager = home.findViewById(R.id.pager);
        TextView title = home.findViewById(R.id.title);
        // There are four pages, and the pager opens on index 2, the chats page. The title is the
        // upper-cased string of the current page.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(home.getString(R.string.ia_beamchat).toUpperCase(), title.getText().toString());
        // Moving the pager must update the title view, not just the page.
        pager.setCurrentItem(1);
        assertEquals(home.getString(R.string.ia_friend).toUpperCase(), title.getText().toString());
        assertEquals(home.getString(R.string.ia_discover), pager.getAdapter().getPageTitle(0).toString());
        // Exactly one bound connection is expected, the NetworkService binding made by the home
        // screen.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        // the push token reaches the backend profile, the tags go to OneSignal
        TestSupport.waitFor("gcm id uploaded", () -> backendProfile(email).optString("gcm_id").length() > 0);
        TestSupport.waitFor("tags", () -> email.equals(OneSignal.sentTags.optString("email")));
        assertEquals(java.util.Locale.getDefault().getLanguage(), OneSignal.sentTags.optString("locale"));
    }

    @Test
    public void homeWithoutLoginWipesSettingsAndCloses() throws Exception {
        // No one has signed in. Preferences say the first run is over and hold a stale token, so
        // the home screen must undo both.
        Application app = bindNetworkService();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("first time", false).putString("token", "stale").apply();
        // setup runs onCreate through onResume. The activity must have called finish by then, with
        // "first time" back to true and the token removed.
        Activity home = Robolectric.buildActivity(InAppActivity.class).setup().get();
        assertTrue(home.isFinishing());
        assertTrue(prefs.getBoolean("first time", false));
        assertTrue(!prefs.contains("token"));
        // opened from a scanned friend code: it closes the same way
        Intent scanned = new Intent().putExtra("fromQR", true).putExtra("frdIDCode", "1a");
        assertTrue(Robolectric.buildActivity(InAppActivity.class, scanned).setup().get().isFinishing());
    }

    @Test
    public void friendCodeFromSplashLinkAddsFriendAndOpensChat() throws Exception {
        // The friend account is made before signing in, so it already exists when the link is
        // followed.
        String friend = account("f", null);
        String me = signIn(null);
        Application app = RuntimeEnvironment.getApplication();
        // Login's queued intent is dropped, so the next started activity is the one Splash starts.
        shadowOf(app).clearNextStartedActivities();
        // The invite code is the friend's numeric backend id in hex. For example, id 26 gives
        // "1a".
        String code = Integer.toHexString(backendProfile(friend).getInt("id"));
        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/add/" + code))).setup();
        assertTrue(TestSupport.startNext() instanceof InAppActivity);
        // Adding the friend is asynchronous, so the chat intent appears only after a wait.
        TestSupport.waitFor("chat opened", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(friend, chat.getStringExtra("FRD_ID"));
        // The friend shows up locally at once, and on the backend and in the friend's pushes only
        // later.
        assertTrue(ownProfile().getString("friends").contains(friend));
        TestSupport.waitFor("friends uploaded", () -> backendProfile(me).optString("friends").contains(friend));
        TestSupport.waitFor("friend notified", () -> lastPush(friend).contains("addfriend"));
    }

    @Test
    public void storedLinkActionRunsOnceOnResume() throws Exception {
        signIn(null);
        Application app = RuntimeEnvironment.getApplication();
        // The stored action is "link_action;" followed by the URL. The URL itself contains ';',
        // and the assertions show everything after the first separator is kept whole.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("action", "link_action;http://news.example/a;b").apply();
        TestSupport.startNext();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://news.example/a;b", view.getDataString());
        // The action key is removed once run, so a second resume opens nothing.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(app).contains("action"));
    }

    @Test
    public void shareActionExtraOpensChooserWithInvite() throws Exception {
        signIn(null);
        Application app = RuntimeEnvironment.getApplication();
        // Login's queued home intent is reused with an "action" extra added, as a share shortcut
        // would deliver it.
        Intent home = shadowOf(app).getNextStartedActivity().putExtra("action", "share_action");
        Robolectric.buildActivity(InAppActivity.class, home).setup();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with " - " and the website URL. Only that ending is checked.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" - " + AppConstants.WEBSITE_URL));
    }

    @Test
    public void historyImportedOnceAndChatsListedNewestFirst() throws Exception {
        signIn(null);
        Application app = RuntimeEnvironment.getApplication();
        // History is one file per friend, named by the friend's email, each holding one JSON
        // message line.
        File history = new File(app.getFilesDir(), "history");
        history.mkdirs();
        write(new File(history, "old@t8.example"), "{\"_string\":\"hello\",\"status\":4,\"beamStatus\":0,\"curTime\":\"01:02 PM\",\"date\":\"03/04/2015\"}");
        write(new File(history, "new@t8.example"), "{\"_string\":\"hi\",\"status\":0,\"beamStatus\":0,\"curTime\":\"09:00 AM\",\"date\":\"05/06/2016\"}");
        // The same intent is reused below for the second start, so both starts are alike except
        // for what was imported.
        Intent homeIntent = shadowOf(app).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(InAppActivity.class, homeIntent).setup().get();
        ListView chats = home.findViewById(R.id.chat_list);
        // The 2016 chat comes before the 2015 one, so the list is ordered newest first by the
        // stored date.
        assertEquals(2, chats.getAdapter().getCount());
        assertEquals("new@t8.example", ((Chat) chats.getAdapter().getItem(0)).getTitle());
        // The message's "_string" text is what getMediaUrl returns on the imported message.
        assertEquals("hello", ((Chat) chats.getAdapter().getItem(1)).getMessages().get(0).getMediaUrl());
        // Clicking position 0 opens MainActivity for that item's friend.
        chats.performItemClick(null, 0, 0);
        assertEquals("new@t8.example", shadowOf(app).getNextStartedActivity().getStringExtra("FRD_ID"));
        // a later start does not import the files again
        Robolectric.buildActivity(InAppActivity.class, homeIntent).setup();
        assertEquals(1, Realm.getDefaultInstance().where(Chat.class).equalTo("friendName", "old@t8.example").findFirst().getMessages().size());
    }

    @Test
    public void settingsEntriesOpenTheirScreens() throws Exception {
        signIn(null);
        Application app = RuntimeEnvironment.getApplication();
        Activity home = TestSupport.startNext();
        ListView settings = home.findViewById(R.id.settings_list);
        // Position i maps to screens[i]. Positions 1 to 3 all open SettingsAcctInfoChange, told
        // apart only by the "type" extra, which equals the position.
        Class<?>[] screens = {ProfileMineActivity.class, SettingsAcctInfoChange.class, SettingsAcctInfoChange.class,
                SettingsAcctInfoChange.class, SettingsDetailContacts.class, VerifyActivity.class, ViewWebpage.class};
        // The list must have exactly as many entries as screens listed, so an added entry fails
        // this test.
        assertEquals(screens.length, settings.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            settings.performItemClick(null, i, i);
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i >= 1 && i <= 3)
                assertEquals(i, next.getIntExtra("type", 0));
        }
    }

    @Test
    public void websiteEntryShowsTheWebPage() throws Exception {
        signIn(null);
        // Settings entry 6 is the website entry, the last of the seven checked above.
        Activity web = ProfilesTest.fromSettings(6);
        assertEquals(AppConstants.WEBSITE_URL, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /**
     * Checked exceptions are wrapped in AssertionError, so this can be called inside waitFor
     * lambdas, and a backend failure fails the test instead of being swallowed.
     */
    static JSONObject backendProfile(String email) {
        try {
            return TestSupport.server().profile(email);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The message of the last push asked for the user, or "". */
    static String lastPush(String email) {
        // All pushes are scanned in order, and the last one addressed to the email wins. It
        // returns "" when none match.
        try {
            String last = "";
            for (JSONObject push : TestSupport.server().pushes())
                if (push.getString("to").equals(email))
                    last = push.getString("message");
            return last;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Overwrites the file with the text plus a trailing newline, so each history file holds
     * exactly one line.
     */
    static void write(File file, String text) throws Exception {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text + "\n");
        }
    }
}
