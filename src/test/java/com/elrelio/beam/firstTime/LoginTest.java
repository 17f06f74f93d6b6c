/*
 * Robolectric tests of the Login screen against the TestSupport backend. setUp creates a fresh
 * account with a per-run email, username and country "44". open starts Login with that email as
 * the "username" extra and drains the main looper. The sign-in test checks everything a successful
 * login leaves behind: the home activity and its task flags, NetworkService started with the
 * credentials, the saved token, the first-time flag, the country, the login cache, and the later
 * profile refresh. The other tests cover blank fields, a wrong password, the password visibility
 * toggle, the forgot-password link and the back button to onboarding.
 */
package com.elrelio.beam.firstTime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elrelio.beam.CredentialStore;
import com.elrelio.beam.InAppActivity;
import com.elrelio.beam.NetworkService;
import com.elrelio.beam.R;
import com.elrelio.beam.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Set afresh in setUp for each test.
     */
    Application app;
    String email, username;

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetSingletons();
        app = RuntimeEnvironment.getApplication();
        // Limits the suffix to eight digits, so the username "a4u" plus the suffix is at most 11
        // characters.
        long n = System.nanoTime() % 100000000;
        email = "a4user" + n + "@x.example";
        username = "a4u" + n;
        TestSupport.server().createAccount(email, "secret1", username, "44", null);
    }

    @Test
    public void theRightPasswordSignsInAndOpensTheHomeTabs() throws Exception {
        Activity login = open();
        ((EditText) login.findViewById(R.id.input_password)).setText(" secret1 ");
        login.findViewById(R.id.next).performClick();
        // Signing in is asynchronous, so the test waits until some activity has been started.
        TestSupport.waitFor("the home tabs", () -> shadowOf(app).peekNextStartedActivity() != null);

        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(InAppActivity.class.getName(), home.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK replaces the task, so Back from the home tabs cannot
        // return to Login.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        // Started services sit in their own queue, separate from started activities, so their
        // order relative to the home activity is not checked.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NetworkService.class.getName(), service.getComponent().getClassName());
        assertEquals(email, service.getStringExtra("USERNAME"));
        assertEquals("secret1", service.getStringExtra("PASSWORD"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(TestSupport.server().token(email), prefs.getString("token", null));
        // After a successful login, the first-time flag must be false.
        assertFalse(prefs.getBoolean("first time", true));
        assertEquals("44", prefs.getString("my_country", null));
        assertArrayEquals(new String[]{email, "secret1"}, new CredentialStore(app).loadLoginCache());
        // The profile refresh finishes after the home tabs start, so it is polled on its own until
        // the stored profile JSON contains the username.
        TestSupport.waitFor("the account refreshed", () -> prefs.getString("profile", "").contains(username));
    }

    @Test
    public void blankFieldsAndAWrongPasswordAreRefused() {
        Activity login = open();
        ((EditText) login.findViewById(R.id.input_email)).setText(" ");
        login.findViewById(R.id.next).performClick();
        assertEquals(login.getString(R.string.ft_blank_email), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.input_email)).setText(email);
        login.findViewById(R.id.next).performClick();
        assertEquals(login.getString(R.string.ft_blank_pw), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.input_password)).setText("wrong1");
        login.findViewById(R.id.next).performClick();
        // A wrong password is reported on the status line, not by a toast, once the server has
        // answered.
        TestSupport.waitFor("the status line", () -> login.findViewById(R.id.login_status).getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.lg_wrong), ((TextView) login.findViewById(R.id.login_status)).getText().toString());
        // After a failed login, no home activity is started and no token is saved.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(app).getString("token", null));
    }

    @Test
    public void thePasswordCanBeShownAndBackReturnsToTheEmailPage() {
        Activity login = open();
        EditText password = login.findViewById(R.id.input_password);
        // Each click toggles the input type between a visible and a hidden password.
        login.findViewById(R.id.view_pwd).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        login.findViewById(R.id.view_pwd).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        login.findViewById(R.id.forgot_pass_text).performClick();
        // The forgot-password link passes on the email that open preset.
        Intent forgot = shadowOf(app).getNextStartedActivity();
        assertEquals(ForgotPassword.class.getName(), forgot.getComponent().getClassName());
        assertEquals(email, forgot.getStringExtra("email"));

        login.findViewById(R.id.go_back).performClick();
        // Back starts the onboarding screen, which must open at index 4, its email page.
        Activity onboarding = TestSupport.startNext();
        assertTrue(onboarding instanceof OnboardingActivity);
        assertEquals(4, ((ViewPager) onboarding.findViewById(R.id.pager1)).getCurrentItem());
    }

    /** Login as the email page opens it for a known account. */
    private Activity open() {
        Activity login = Robolectric.buildActivity(Login.class, new Intent(app, Login.class).putExtra("username", email)).setup().get();
        // Runs the queued main-thread work, so the screen has finished starting up before the test
        // types or clicks.
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }
}
