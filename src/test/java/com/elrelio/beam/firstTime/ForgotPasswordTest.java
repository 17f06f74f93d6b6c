/*
 * Robolectric tests of the password-reset screen against the in-process backend from TestSupport.
 * Each test builds ForgotPassword with an "email" extra, presses its reset button through open,
 * and then waits for one of two outcomes. A known address must lead to a reset mail recorded by
 * the server and a dialog whose button closes both the dialog and the screen. An unknown address
 * must show the warning line, open no dialog and leave the screen running. setUp clears singletons
 * and starts the server before any test creates an account.
 */
package com.elrelio.beam.firstTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elrelio.beam.R;
import com.elrelio.beam.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The reset mail. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Before
    public void setUp() throws Exception {
        // Clears singletons first, so that no state from an earlier test reaches the server or the
        // screen.
        TestSupport.forgetSingletons();
        TestSupport.server();
    }

    @Test
    public void aKnownEmailGetsTheResetMailAndTheDialogCloses() throws Exception {
        // The nanoTime suffix makes the address unique on each run, so it cannot collide with
        // accounts that other tests created on the same server.
        String email = "a5user" + System.nanoTime() + "@x.example";
        // The username suffix is nanoTime modulo 100000000, at most eight digits, so the username
        // stays short.
        TestSupport.server().createAccount(email, "secret1", "a5u" + System.nanoTime() % 100000000, "1", null);
        Activity screen = open(" " + email.toUpperCase());
        // The reset request completes asynchronously, so the test polls for the dialog instead of
        // asserting right after the click.
        TestSupport.waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.in_pwd_reset), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertTrue(TestSupport.server().resetEmails().contains(email));
        assertEquals(View.GONE, screen.findViewById(R.id.warning).getVisibility());

        // The dialog's single button must dismiss it and also finish the reset screen.
        dialog.findViewById(R.id.button).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUnknownEmailShowsTheWarning() {
        Activity screen = open("a5nobody" + System.nanoTime() + "@x.example");
        // The refusal also arrives asynchronously; only the warning line becoming visible shows
        // that the server answered.
        TestSupport.waitFor("the warning", () -> screen.findViewById(R.id.warning).getVisibility() == View.VISIBLE);
        // With no dialog created, the success path was never taken.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());
    }

    /** The screen as Login's link opens it, with the reset button pressed. */
    private Activity open(String email) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForgotPassword.class).putExtra("email", email);
        Activity screen = Robolectric.buildActivity(ForgotPassword.class, intent).setup().get();
        screen.findViewById(R.id.reset).performClick();
        return screen;
    }
}
