/*
 * Tests the email step shown by OnboardingActivity's email page and by InitialPageActivity. A
 * valid address shows the loading view and is checked with the backend. The test then expects
 * RegisterActivity for an unknown address or Login for a known one, with the trimmed, lower-cased
 * address as "username" and the loading view hidden again. An invalid address starts nothing, and
 * with the server stopped both pages show the timeout toast. submit fills in the field, clicks
 * next and waits on the main looper for the next activity, peeking first so the intent is still
 * there to return.
 */
package com.elrelio.beam.firstTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.elrelio.beam.AppConstants;
import com.elrelio.beam.R;
import com.elrelio.beam.TestSupport;
import com.elrelio.beam.data.Chat;

import backend.BackendServer;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The email page asks /login with an empty password and opens registration or Login. */
@RunWith(RobolectricTestRunner.class)
public class EmailCheckTest {

    Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetSingletons();
        // Starts the shared backend if no earlier test in this JVM has started it.
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void anUnknownEmailOpensRegistration() {
        // nanoTime keeps the address unique across runs on the shared server.
        String email = "a3new" + System.nanoTime() + "@x.example";
        // The input is upper-cased and padded with spaces, yet the extra must equal the original
        // lower-case address, so the page trims and lower-cases it.
        Intent next = submit(emailPage(), " " + email.toUpperCase() + " ");
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(email, next.getStringExtra("username"));
    }

    @Test
    public void aKnownEmailOpensLogin() throws Exception {
        String email = "a3old" + System.nanoTime() + "@x.example";
        // The account is created first so the same address is known to the server. The modulo
        // keeps the username short but unique.
        TestSupport.server().createAccount(email, "secret1", "a3u" + System.nanoTime() % 100000000, "1", null);
        Intent next = submit(emailPage(), email);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertEquals(email, next.getStringExtra("username"));
    }

    @Test
    public void anInvalidEmailDoesNothing() {
        Activity page = emailPage();
        ((EditText) page.findViewById(R.id.input_email)).setText("not-an-email");
        page.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Invalid input must never show the loading view or start a screen.
        assertEquals(View.GONE, page.findViewById(R.id.loading).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void afterTheBotChatAnUnknownEmailDropsTheBotChatAndOpensRegistration() {
        // Seeds one chat with the bot and one with a friend, so the test can check that only the
        // bot chat is removed.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(new Chat(AppConstants.BOT_EMAIL));
        realm.copyToRealm(new Chat("a3friend@x.example"));
        realm.commitTransaction();
        Activity page = Robolectric.buildActivity(InitialPageActivity.class).setup().get();
        String email = "a3bot" + System.nanoTime() + "@x.example";
        Intent next = submit(page, email);
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        // The bot chat is gone after registration opens, while the friend chat remains.
        assertNull(realm.where(Chat.class).equalTo("friendName", AppConstants.BOT_EMAIL).findFirst());
        assertNotNull(realm.where(Chat.class).equalTo("friendName", "a3friend@x.example").findFirst());
    }

    @Test
    public void withoutAReplyBothEmailPagesEndTheLoadingWithTheTimeoutNotice() throws Exception {
        BackendServer server = TestSupport.server();
        // Stopping the server leaves the request unanswered, so each page must fall back to its
        // timeout notice.
        server.stop();
        try {
            for (Activity page : new Activity[]{emailPage(), Robolectric.buildActivity(InitialPageActivity.class).setup().get()}) {
                // Cleared for each page, so the first page's toast cannot satisfy the second
                // page's wait.
                ShadowToast.reset();
                ((EditText) page.findViewById(R.id.input_email)).setText("a3down@x.example");
                page.findViewById(R.id.next).performClick();
                TestSupport.waitFor("the notice", () -> ShadowToast.getTextOfLatestToast() != null);
                assertEquals(page.getString(R.string.timeout), ShadowToast.getTextOfLatestToast());
                assertEquals(View.GONE, page.findViewById(R.id.loading).getVisibility());
            }
        } finally {
            // Restarted in finally so later tests that share this server still reach it.
            server.start();
        }
    }

    /** The onboarding opened on its email page, as Login's back link opens it. */
    private Activity emailPage() {
        // The "initialPage" extra makes onboarding open directly on its email page.
        Intent intent = new Intent(app, OnboardingActivity.class).putExtra("initialPage", true);
        return Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
    }

    private Intent submit(Activity page, String email) {
        ((EditText) page.findViewById(R.id.input_email)).setText(email);
        page.findViewById(R.id.next).performClick();
        // The check runs in the background, so right after the click the loading view is still
        // visible.
        assertEquals(View.VISIBLE, page.findViewById(R.id.loading).getVisibility());
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still return it.
        TestSupport.waitFor("the next screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(View.GONE, page.findViewById(R.id.loading).getVisibility());
        return shadowOf(app).getNextStartedActivity();
    }
}
