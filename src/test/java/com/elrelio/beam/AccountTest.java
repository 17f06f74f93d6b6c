/*
 * Drives the account forms and phone verification through Robolectric against the test server from
 * TestSupport. Each test signs in, fills fields, clicks buttons, then waits on toasts, title text
 * or server state. form, submit, logsIn and countriesListed are the shared steps. Results are
 * checked three ways: the message shown, the local profile from ownProfile and the server's
 * profile from backendProfile.
 */
package com.elrelio.beam;

import static com.elrelio.beam.HomeTabsTest.backendProfile;
import static com.elrelio.beam.HomeTabsTest.ownProfile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.util.ApiClient;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The account changes and phone verification of a signed-in account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        HomeTabsTest.newProcess();
    }

    /** The form of the given type (1 password, 2 username, 3 school), as the settings page opens it. */
    static Activity form(int type) {
        // setup takes the activity through create, start and resume, so its fields exist before
        // submit fills them.
        return Robolectric.buildActivity(SettingsAcctInfoChange.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsAcctInfoChange.class).putExtra("type", type)).setup().get();
    }

    /** Fills the fields in order, taps change, and returns the toast that ends up shown. */
    static String submit(Activity form, int[] fields, String... values) {
        // Cleared first so the wait below only sees a toast raised by this submit, not one left
        // from an earlier call.
        ShadowToast.reset();
        // Fields and values pair by index. Extra values are ignored, and too few values throw.
        for (int i = 0; i < fields.length; i++)
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        form.findViewById(R.id.change).performClick();
        // Waits until a toast exists rather than reading it straight after the click.
        TestSupport.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static boolean logsIn(String email, String password) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        // Checks the password directly against the login endpoint, apart from the app's own
        // sign-in.
        return new ApiClient(RuntimeEnvironment.getApplication()).get("https://api.chatapp.example/login", params).getBoolean("res");
    }

    @Test
    public void passwordUsernameAndSchoolChange() throws Exception {
        String me = HomeTabsTest.signIn(null);
        int[] pwd = {R.id.old_password, R.id.new_password};
        Activity form = form(1);
        // The password form reports rd_done, while the username and school forms report done.
        assertEquals(form.getString(R.string.rd_done), submit(form, pwd, HomeTabsTest.PASSWORD, "Better77"));
        assertTrue(logsIn(me, "Better77"));
        String name = HomeTabsTest.unique("new");
        form = form(2);
        // The padded name checks trimming: the stored username equals name without the spaces.
        assertEquals(form.getString(R.string.done), submit(form, new int[]{R.id.username}, " " + name + " "));
        assertEquals(name, ownProfile().getString("username"));
        assertEquals(name, backendProfile(me).getString("username"));
        form = form(3);
        assertEquals(form.getString(R.string.done), submit(form, new int[]{R.id.school}, "Central High "));
        assertEquals("Central High", ownProfile().getString("school"));
        // The local profile is checked at once, while the server's copy is polled until the school
        // arrives.
        TestSupport.waitFor("school uploaded", () -> "Central High".equals(backendProfile(me).optString("school")));
        // A newly opened school form is prefilled with the saved value.
        assertEquals("Central High", ((EditText) form(3).findViewById(R.id.school)).getText().toString());
    }

    @Test
    public void accountChangesRefuseBadInput() throws Exception {
        // Made first so its username is already taken when this account tries it below.
        String other = HomeTabsTest.account("taken", null);
        String me = HomeTabsTest.signIn(null);
        int[] pwd = {R.id.old_password, R.id.new_password};
        Activity form = form(1);
        // In order: a blank new password, one with a non-ASCII letter, one padded with spaces that
        // fails the requirement message, and a wrong old password.
        assertEquals(form.getString(R.string.sa_field_missing), submit(form, pwd, HomeTabsTest.PASSWORD, " "));
        assertEquals(form.getString(R.string.ft_invalid_pw), submit(form, pwd, HomeTabsTest.PASSWORD, "pässwort"));
        assertEquals(form.getString(R.string.ft_pw_requirement), submit(form, pwd, HomeTabsTest.PASSWORD, "  abcd  "));
        assertEquals(form.getString(R.string.rd_incorrect_password), submit(form, pwd, "wrong1", "Better77"));
        // None of the refused attempts changed anything, so the original password still logs in.
        assertTrue(logsIn(me, HomeTabsTest.PASSWORD));
        int[] user = {R.id.username};
        form = form(2);
        // A short name with spaces and the 21-character name below both get the length message.
        assertEquals(form.getString(R.string.in_username_length), submit(form, user, " ab "));
        assertEquals(form.getString(R.string.in_username_length), submit(form, user, "a23456789012345678901"));
        assertEquals(form.getString(R.string.in_username_char), submit(form, user, "bad name"));
        // The other account's username is its email up to '@'. The server's refusal text is shown
        // as is.
        assertEquals("Username already taken", submit(form, user, other.substring(0, other.indexOf('@'))));
        // After all the refusals the username is still the email prefix it had at sign-in.
        assertEquals(me.substring(0, me.indexOf('@')), ownProfile().getString("username"));
    }

    @Test
    public void phoneVerifiedWithSmsCodeIsSavedToProfile() throws Exception {
        String me = HomeTabsTest.signIn(null);
        String number = HomeTabsTest.number();
        // Opens the settings entry at position 5, the phone verification screen.
        VerifyActivity verify = (VerifyActivity) ProfilesTest.fromSettings(5);
        View entry = FriendsTest.page(verify, VerifyPhoneFragment.class).getView();
        assertEquals("+1", ((TextView) entry.findViewById(R.id.code)).getText().toString());
        ((EditText) entry.findViewById(R.id.input_number)).setText(number);
        entry.findViewById(R.id.verify).performClick();
        // Taps button2 of the dialog that the verify click opens, which lets the flow go on to the
        // code page.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        TestSupport.waitFor("code page", () -> verify.getString(R.string.in_verification).equals(verify.titleView.getText().toString()));
        // The server keys the code by the number with the country code "1" in front.
        String code = TestSupport.server().lastSmsCode("1" + number);
        View codePage = FriendsTest.page(verify, VerifyCodeFragment.class).getView();
        int[] digits = {R.id.code1, R.id.code2, R.id.code3, R.id.code4};
        // One digit per box. No submit click follows, so filling the boxes alone has to send the
        // code.
        for (int i = 0; i < 4; i++)
            ((EditText) codePage.findViewById(digits[i])).setText(code.substring(i, i + 1));
        TestSupport.waitFor("verified page", () -> verify.getString(R.string.pref_num_verified).equals(verify.titleView.getText().toString()));
        assertTrue(TestSupport.visibleTexts(verify).toString().contains("+1 " + number));
        // full_number holds the country code and number with no '+' or space.
        assertEquals("1" + number, ownProfile().getString("full_number"));
        TestSupport.waitFor("profile verified", () -> backendProfile(me).optBoolean("verified") && ("1" + number).equals(backendProfile(me).optString("full_number")));
    }

    @Test
    public void phoneVerificationRefusesBadNumbersAndWrongCode() throws Exception {
        // This number is registered to another account first, so verifying it later must be
        // refused.
        String taken = HomeTabsTest.number();
        HomeTabsTest.account("ph", taken);
        HomeTabsTest.signIn(null);
        VerifyActivity verify = (VerifyActivity) ProfilesTest.fromSettings(5);
        View entry = FriendsTest.page(verify, VerifyPhoneFragment.class).getView();
        EditText input = entry.findViewById(R.id.input_number);
        input.setText("");
        entry.findViewById(R.id.verify).performClick();
        // The empty-input and non-digit toasts are checked at once. The taken-number toast is
        // waited for.
        assertEquals(verify.getString(R.string.ft_num), ShadowToast.getTextOfLatestToast());
        input.setText("41x5550100");
        entry.findViewById(R.id.verify).performClick();
        assertEquals(verify.getString(R.string.ft_valid_num), ShadowToast.getTextOfLatestToast());
        input.setText(taken);
        entry.findViewById(R.id.verify).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        TestSupport.waitFor("taken", () -> verify.getString(R.string.ft_phone_already_exist).equals(ShadowToast.getTextOfLatestToast()));
        String number = HomeTabsTest.number();
        input.setText(number);
        entry.findViewById(R.id.verify).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        TestSupport.waitFor("code page", () -> verify.getString(R.string.in_verification).equals(verify.titleView.getText().toString()));
        // Picks a code sure to differ from the real one: 1111 when the real code is 0000,
        // otherwise 0000.
        String wrong = TestSupport.server().lastSmsCode("1" + number).equals("0000") ? "1111" : "0000";
        View codePage = FriendsTest.page(verify, VerifyCodeFragment.class).getView();
        int[] digits = {R.id.code1, R.id.code2, R.id.code3, R.id.code4};
        for (int i = 0; i < 4; i++)
            ((EditText) codePage.findViewById(digits[i])).setText(wrong.substring(i, i + 1));
        TestSupport.waitFor("incorrect", () -> verify.getString(R.string.sv_incorrect).equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code leaves the activity on the code page.
        assertEquals(verify.getString(R.string.in_verification), verify.titleView.getText().toString());
        // The profile gains no number: the key is absent or empty.
        assertTrue(!ownProfile().has("full_number") || ownProfile().getString("full_number").isEmpty());
    }

    @Test
    public void aCodeFromTheSmsIsCheckedOnce() throws Exception {
        HomeTabsTest.signIn(null);
        VerifyActivity verify = (VerifyActivity) ProfilesTest.fromSettings(5);
        View entry = FriendsTest.page(verify, VerifyPhoneFragment.class).getView();
        String number = HomeTabsTest.number();
        ((EditText) entry.findViewById(R.id.input_number)).setText(number);
        entry.findViewById(R.id.verify).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        TestSupport.waitFor("code page", () -> verify.getString(R.string.in_verification).equals(verify.titleView.getText().toString()));
        String wrong = TestSupport.server().lastSmsCode("1" + number).equals("0000") ? "1111" : "0000";
        // Sends the wrong code through a local broadcast with action SMScode instead of typing it.
        LocalBroadcastManager.getInstance(verify).sendBroadcast(new Intent("SMScode").putExtra("code", wrong));
        TestSupport.waitFor("incorrect", () -> verify.getString(R.string.sv_incorrect).equals(ShadowToast.getTextOfLatestToast()));
        // A second wrong try is still refused as incorrect, not as too many tries (the third).
        ShadowToast.reset();
        ((EditText) FriendsTest.page(verify, VerifyCodeFragment.class).getView().findViewById(R.id.code4)).setText(wrong.substring(3));
        // Rewriting only the fourth box must give a second incorrect-code toast.
        TestSupport.waitFor("incorrect again", () -> verify.getString(R.string.sv_incorrect).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aNumberPageBuiltAgainListsEachCountryOnce() throws Exception {
        HomeTabsTest.signIn(null);
        VerifyActivity verify = (VerifyActivity) ProfilesTest.fromSettings(5);
        Fragment entry = FriendsTest.page(verify, VerifyPhoneFragment.class);
        int listed = countriesListed(entry);
        // Detaching and attaching rebuilds the page's view. The country list must not gain the
        // entries a second time.
        verify.getSupportFragmentManager().beginTransaction().detach(entry).commitNow();
        verify.getSupportFragmentManager().beginTransaction().attach(entry).commitNow();
        assertEquals(listed, countriesListed(entry));
    }

    /** Opens the page's country picker, counts its rows and closes it. */
    public static int countriesListed(Fragment page) {
        // The picker opens as a popup, read back through Robolectric's shadow of the application.
        page.getView().findViewById(R.id.country_layout).performClick();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        int rows = ((ListView) popup.getContentView().findViewById(R.id.countrylist)).getAdapter().getCount();
        popup.getContentView().findViewById(R.id.cancel).performClick();
        return rows;
    }
}
