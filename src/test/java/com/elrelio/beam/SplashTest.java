/*
 * Drives the Splash launcher activity under Robolectric and checks where it sends the user. With
 * no saved state it plays its animation and then opens OnboardingActivity. With "first time" set
 * to false and a saved login cache, it starts NetworkService with the cached credentials and opens
 * InAppActivity, adding an invite code only when a view link has the expected host and a last path
 * segment. Each test first clears the app's static singletons. launchSignedIn seeds the
 * preferences and credentials before Splash is built, and returns the first activity Splash
 * started.
 */
package com.elrelio.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.elrelio.beam.firstTime.OnboardingActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    Application app;

    /**
     * Runs before each test: the static singletons would otherwise keep the previous test's
     * context while this test gets a new Application.
     */
    @Before
    public void setUp() {
        TestSupport.forgetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstRunPlaysTheAnimationThenOpensOnboarding() {
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Robolectric's main looper only runs delayed posts when its clock is advanced. Moving it
        // 1.2 s lets the animation's delayed start of onboarding run; without this,
        // getNextStartedActivity returns null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(OnboardingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /**
     * The link's last path segment AB12CD must reach InAppActivity as frdIDCode, with fromQR set
     * to true.
     */
    @Test
    public void savedLoginStartsTheServiceAndOpensTheHomeTabsWithTheInviteCode() {
        Intent home = launchSignedIn("https://invite.example/add/AB12CD");
        // Started services are queued apart from started activities, so this still finds
        // NetworkService after launchSignedIn has taken the activity intent.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NetworkService.class.getName(), service.getComponent().getClassName());
        assertEquals("splash@x.example", service.getStringExtra("USERNAME"));
        assertEquals("secret1", service.getStringExtra("PASSWORD"));
        assertTrue(service.getBooleanExtra("isRunning", false));
        assertEquals(InAppActivity.class.getName(), home.getComponent().getClassName());
        // Strict equality: the home intent must carry exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertTrue(home.getBooleanExtra("fromQR", false));
        assertEquals("AB12CD", home.getStringExtra("frdIDCode"));
    }

    /**
     * The path is the same as in the invite test, but the host is different, so neither extra may
     * be added.
     */
    @Test
    public void aLinkOfAnotherHostOpensTheHomeTabsWithoutACode() {
        Intent home = launchSignedIn("https://other.example/add/AB12CD");
        assertEquals(InAppActivity.class.getName(), home.getComponent().getClassName());
        assertFalse(home.hasExtra("fromQR"));
        assertFalse(home.hasExtra("frdIDCode"));
    }

    /**
     * The invite host without a code segment still leads home, only without frdIDCode.
     */
    @Test
    public void anInviteLinkWithoutACodeOpensTheHomeTabs() {
        Intent home = launchSignedIn("https://invite.example/add");
        assertEquals(InAppActivity.class.getName(), home.getComponent().getClassName());
        assertFalse(home.hasExtra("frdIDCode"));
    }

    /**
     * Both the preference and the login cache must be written before setup() runs Splash's
     * onCreate. Only the activity intent is taken off the queue, which leaves the service intent
     * for the caller.
     */
    private Intent launchSignedIn(String link) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first time", false).commit();
        new CredentialStore(app).saveLoginCache("splash@x.example", "secret1");
        // setClass targets Splash directly while keeping ACTION_VIEW and the link as the intent's
        // data.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, Splash.class);
        Robolectric.buildActivity(Splash.class, launch).setup();
        return shadowOf(app).getNextStartedActivity();
    }
}
