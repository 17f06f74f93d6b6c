/*
 * Robolectric tests of RegisterActivity's registration ViewPager against the TestSupport
 * BackendServer. The pages, by index, are: 0 email and password, 1 phone, 2 SMS code, 3 country, 4
 * profile with avatar and username, 5 invite, which leads into the app. setUp builds a unique
 * email, username and ten-digit number for each test, mounts external storage, installs a
 * MediaStore provider for camera output, and starts the activity with the email as the "username"
 * extra. tearDown destroys the activity so its SMS listening ends. Tests move through the pages
 * with the step helpers and read the codes the server recorded. Views are found by fragment class,
 * so a page must already be built before view, text or type touch it.
 */
package com.elrelio.beam.firstTime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrelio.beam.AccountTest;
import com.elrelio.beam.AppConstants;
import com.elrelio.beam.CredentialStore;
import com.elrelio.beam.InAppActivity;
import com.elrelio.beam.NetworkService;
import com.elrelio.beam.R;
import com.elrelio.beam.TestSupport;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The six registration pages, and the SMS code filled in from the incoming SMS. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    Application app;
    BackendServer server;
    ActivityController<RegisterActivity> controller;
    RegisterActivity activity;
    ViewPager pager;
    String email, username, number;
    TestSupport.MediaStoreProvider mediaStore;

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetSingletons();
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // Mounted storage lets the avatar be written under getExternalFilesDir, where
        // assertAvatarShown reads it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Answers the MediaStore authority; the camera test writes the photo into the file behind
        // the EXTRA_OUTPUT uri through mediaStore.file.
        mediaStore = Robolectric.setupContentProvider(TestSupport.MediaStoreProvider.class, MediaStore.AUTHORITY);
        long n = System.nanoTime() % 100000000;
        email = "a6user" + n + "@x.example";
        username = "a6u" + n;
        // "77" followed by the suffix padded to eight digits always gives ten digits; n = 1234
        // gives "7700001234".
        number = String.format("77%08d", n);
        Intent intent = new Intent(app, RegisterActivity.class).putExtra("username", email);
        controller = Robolectric.buildActivity(RegisterActivity.class, intent).setup();
        activity = controller.get();
        pager = activity.findViewById(R.id.pager1);
    }

    /** Closes the screen, so its code page stops listening for SMS codes in later tests. */
    @After
    public void tearDown() {
        // Walks the full lifecycle down to destroy, so each test ends with the activity gone.
        controller.pause().stop().destroy();
    }

    @Test
    public void aNewUserRegistersWithAVerifiedPhoneAndAnAvatarAndEntersTheApp() throws Exception {
        passEmailPage();
        // requestCode returns the code the server sent, so the code does not have to be guessed.
        String code = requestCode("United Kingdom");
        // The description shows the dial code without its leading character and then the number,
        // here " 44" plus number.
        assertEquals(activity.getString(R.string.in_verify_des) + " 44" + number, text(VerifyFragment.class, R.id.description));
        assertEquals(View.VISIBLE, view(VerifyFragment.class, R.id.timer).getVisibility());
        enterCode(code);
        // The code is checked asynchronously, and success moves the pager to the profile page,
        // index 4.
        TestSupport.waitFor("the profile page", () -> pager.getCurrentItem() == 4);

        view(ProfileFragment.class, R.id.profile_view).performClick();
        // Item 0 of the chooser is the gallery; it must start an ACTION_GET_CONTENT request for a
        // result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File picked = new File(app.getCacheDir(), "picked.jpg");
        picture(new FileOutputStream(picked));
        // Hands the picked file back as the gallery result's data uri.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The profile page then starts the crop screen, which crop runs to completion.
        crop();
        assertAvatarShown();

        type(ProfileFragment.class, R.id.input_username, " " + username.toUpperCase() + " ");
        view(ProfileFragment.class, R.id.next).performClick();
        TestSupport.waitFor("the Facebook page", () -> pager.getCurrentItem() == 5);
        JSONObject profile = server.profile(email);
        assertEquals(username, profile.getString("username"));
        // full_number joins the dial code without its "+" and the number.
        assertEquals("44" + number, profile.getString("full_number"));
        // Entering the correct code must leave the account marked as verified on the server.
        assertTrue(profile.getBoolean("verified"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(server.token(email), prefs.getString("token", null));

        // Skip on page 5 finishes registration and enters the app.
        view(FacebookInviteFragment.class, R.id.skip).performClick();
        assertEnteredTheApp();
    }

    @Test
    public void withoutAPhoneTheCountryPageAndACameraPhotoLeadToTheAppEvenWithALostLoginCache() throws Exception {
        passEmailPage();
        // Skipping the phone opens a confirmation in which button1 confirms, moving to the country
        // page, index 3.
        view(RegisterPhoneFragment.class, R.id.skip).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertEquals(3, pager.getCurrentItem());

        view(CountryPickerFragment.class, R.id.country_layout).performClick();
        pickCountry("Germany");
        assertEquals("Germany", text(CountryPickerFragment.class, R.id.country));
        view(CountryPickerFragment.class, R.id.next).performClick();
        assertEquals(4, pager.getCurrentItem());

        view(ProfileFragment.class, R.id.profile_view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to the uri it was given, so the test fills the file that mediaStore
        // maps that uri to.
        picture(new FileOutputStream(mediaStore.file((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))));
        // A camera result carries no data intent; the page must read the photo from the uri it
        // supplied.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop();
        assertAvatarShown();

        type(ProfileFragment.class, R.id.input_username, username);
        view(ProfileFragment.class, R.id.next).performClick();
        TestSupport.waitFor("the Facebook page", () -> pager.getCurrentItem() == 5);
        JSONObject profile = server.profile(email);
        // Picking Germany must store ISO "DE" and dial code "49".
        assertEquals("DE", profile.getString("country_iso"));
        assertEquals("49", profile.getString("country_code"));
        // Clearing the cache before finishing checks that entering the app still saves the
        // credentials, as assertEnteredTheApp expects.
        new CredentialStore(app).clearLoginCache();
        view(FacebookInviteFragment.class, R.id.skip).performClick();
        assertEnteredTheApp();
    }

    @Test
    public void theEmailAndPasswordRules() {
        // Each row holds the email, the password and the name of the expected toast string. The
        // cases are a blank email, an address without a dot, an empty password, a password with a
        // non-ASCII letter and a five-character password.
        String[][] cases = {{" ", "secret1", "ft_blank_email"}, {"a6@bad", "secret1", "ft_email_format"},
                {email, "", "ft_blank_pw"}, {email, "s\u00e9cret1", "ft_invalid_pw"}, {email, "abc12", "ft_pw_requirement"}};
        for (String[] c : cases) {
            type(RegisterFragment.class, R.id.input_email, c[0]);
            type(RegisterFragment.class, R.id.input_password, c[1]);
            view(RegisterFragment.class, R.id.register).performClick();
            // Looks the string resource up by its name; c[2] doubles as the assertion message.
            assertEquals(c[2], activity.getString(app.getResources().getIdentifier(c[2], "string", app.getPackageName())), ShadowToast.getTextOfLatestToast());
            // Each refusal must keep the pager on the email page.
            assertEquals(0, pager.getCurrentItem());
        }
        // The sign-in link opens Login, passing the typed email as "username".
        view(RegisterFragment.class, R.id.signin).performClick();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertEquals(email, login.getStringExtra("username"));
    }

    @Test
    public void thePhoneRulesAndANumberInUse() throws Exception {
        passEmailPage();
        // Letters in the number are refused with ft_valid_num, and an empty number with ft_num.
        type(RegisterPhoneFragment.class, R.id.input_number, "55a1");
        view(RegisterPhoneFragment.class, R.id.verify).performClick();
        assertEquals(activity.getString(R.string.ft_valid_num), ShadowToast.getTextOfLatestToast());
        type(RegisterPhoneFragment.class, R.id.input_number, "");
        view(RegisterPhoneFragment.class, R.id.verify).performClick();
        assertEquals(activity.getString(R.string.ft_num), ShadowToast.getTextOfLatestToast());

        // Another account now holds the same number. Its username takes the last eight digits of
        // the number, so it stays unique and short.
        server.createAccount("a6other" + number + "@x.example", "secret1", "a6o" + number.substring(2), "1", number);
        type(RegisterPhoneFragment.class, R.id.input_number, number);
        view(RegisterPhoneFragment.class, R.id.verify).performClick();
        // button2 confirms sending the code, which the server must refuse because the number is in
        // use.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        TestSupport.waitFor("the refusal", () -> activity.getString(R.string.ft_phone_already_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aWrongCodeIsRefusedAndANewCodeComesAfterTheWait() throws Exception {
        passEmailPage();
        String first = requestCode("Canada");
        // Picks a four-digit code that surely differs from the one that was sent.
        String wrong = first.equals("0000") ? "1111" : "0000";
        enterCode(wrong);
        TestSupport.waitFor("the refusal", () -> activity.getString(R.string.sv_incorrect).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, pager.getCurrentItem());

        TextView timer = (TextView) view(VerifyFragment.class, R.id.timer);
        // After 60 s of clock the countdown must still show between 41 and 59 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        int left = Integer.parseInt(timer.getText().toString());
        assertTrue(left > 40 && left < 60);
        view(VerifyFragment.class, R.id.resend).performClick();
        // A resend during the countdown must do nothing, so the latest toast is still the earlier
        // refusal.
        assertEquals(activity.getString(R.string.sv_incorrect), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // 61 s later the countdown has ended and the timer is hidden.
        assertEquals(View.GONE, timer.getVisibility());

        view(VerifyFragment.class, R.id.resend).performClick();
        // sv_wait contains "####" where the seconds go; splitting on it gives the text before and
        // after the number.
        String[] notice = activity.getString(R.string.sv_wait).split("####");
        TestSupport.waitFor("the wait notice", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(notice[0]));
        // Removing both parts leaves only the seconds, which must lie between 1 and 35.
        String toWait = ShadowToast.getTextOfLatestToast().replace(notice[0], "").replace(notice[1], "");
        assertTrue(Integer.parseInt(toWait) > 0 && Integer.parseInt(toWait) <= 35);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        // Moves the clock 121 s and also moves the stored request start back 40 s, so the wait
        // counted from initialTime has also passed before the next resend.
        waitedSince(40);
        view(VerifyFragment.class, R.id.resend).performClick();
        TestSupport.waitFor("the new code", () -> activity.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()));
        // Canada's dial code is "1", so the new SMS is recorded under "1" plus the number.
        String second = server.lastSmsCode("1" + number);
        // If the server sent the same code again, the wrong code is entered instead, so this step
        // always checks a refusal.
        enterCode(first.equals(second) ? wrong : first);
        TestSupport.waitFor("the old code refused", () -> activity.getString(R.string.sv_incorrect).equals(ShadowToast.getTextOfLatestToast()));
        enterCode(second);
        TestSupport.waitFor("the profile page", () -> pager.getCurrentItem() == 4);
    }

    @Test
    public void theVerificationPageCanGoBackOrSkip() throws Exception {
        passEmailPage();
        requestCode("Canada");
        // Back returns to the phone page, where verify, confirmed with button2, requests a code
        // again.
        view(VerifyFragment.class, R.id.back).performClick();
        assertEquals(1, pager.getCurrentItem());
        view(RegisterPhoneFragment.class, R.id.verify).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        TestSupport.waitFor("the code page", () -> pager.getCurrentItem() == 2);
        // In the code page's skip dialog, button2 confirms, moving to the country page.
        view(VerifyFragment.class, R.id.skip).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void theUsernameRulesAndAnEmailRegisteredMeanwhile() throws Exception {
        passEmailPage();
        view(RegisterPhoneFragment.class, R.id.skip).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        view(CountryPickerFragment.class, R.id.next).performClick();
        // "ab" is too short, 21 letters are too long and a space is not an allowed character.
        String[][] cases = {{"ab", "in_username_length"}, {"abcdefghijklmnopqrstu", "in_username_length"}, {"bad name", "in_username_char"}};
        for (String[] c : cases) {
            type(ProfileFragment.class, R.id.input_username, c[0]);
            view(ProfileFragment.class, R.id.next).performClick();
            assertEquals(activity.getString(app.getResources().getIdentifier(c[1], "string", app.getPackageName())), ShadowToast.getTextOfLatestToast());
        }
        // The same email is registered on the server while the user is still on the profile page.
        server.createAccount(email, "other1", "a6m" + number.substring(2), "1", null);
        type(ProfileFragment.class, R.id.input_username, username);
        view(ProfileFragment.class, R.id.next).performClick();
        // Finishing the profile must then be refused with a toast and open Login for that email,
        // while the pager stays on page 4.
        TestSupport.waitFor("the login screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(activity.getString(R.string.ft_account_already_exist), ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertEquals(email, login.getStringExtra("username"));
        assertEquals(4, pager.getCurrentItem());
    }

    @Test
    public void theSmsFromTheServiceFillsInTheCode() throws Exception {
        passEmailPage();
        requestCode("Canada");
        // The server keeps the SMS it sent, including its PDU bytes, under the dial code and
        // number.
        BackendServer.Sms sms = server.lastSms("1" + number);
        deliverSms(sms.pdu());
        // The four code boxes joined together must equal the code the SMS carried, and a full code
        // moves on by itself.
        assertEquals(sms.code, text(VerifyFragment.class, R.id.code1) + text(VerifyFragment.class, R.id.code2)
                + text(VerifyFragment.class, R.id.code3) + text(VerifyFragment.class, R.id.code4));
        TestSupport.waitFor("the profile page", () -> pager.getCurrentItem() == 4);
    }

    @Test
    public void thePasswordIsKeptOutOfTheStoredRegistration() {
        passEmailPage();
        // The stored regInfo must not contain the password.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getString("regInfo", "").contains("secret1"));
        activity = controller.recreate().get();
        // After recreation, the password must still come back through getInfo, even though regInfo
        // does not hold it.
        assertEquals("secret1", activity.getInfo(RegisterActivity.KEY_PASSWORD));
    }

    @Test
    public void aPhonePageBuiltAgainListsEachCountryOnce() {
        passEmailPage();
        // Counts the phone page's country rows once, then leaves the page so its view is dropped.
        int listed = AccountTest.countriesListed(fragment(RegisterPhoneFragment.class));
        view(RegisterPhoneFragment.class, R.id.skip).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // Draws frames until the pager comes to rest on the country page, dropping the phone page's view.
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
        // Going back to step 1 rebuilds the phone page's view, which must list the same number of
        // countries.
        activity.goToStep(1);
        assertEquals(listed, AccountTest.countriesListed(fragment(RegisterPhoneFragment.class)));
    }

    // ---- steps ----

    /** Opens the phone page's country picker, counts its rows and closes it. */

    private void passEmailPage() {
        // The email comes filled in from the intent extra.
        assertEquals(email, text(RegisterFragment.class, R.id.input_email));
        type(RegisterFragment.class, R.id.input_password, "secret1");
        view(RegisterFragment.class, R.id.register).performClick();
        // Valid input moves straight to page 1, with no wait for the server.
        assertEquals(1, pager.getCurrentItem());
    }

    /** Picks the country, asks for a code for the number and returns the code the SMS carried. */
    private String requestCode(String country) throws Exception {
        view(RegisterPhoneFragment.class, R.id.country_layout).performClick();
        pickCountry(country);
        String dial = text(RegisterPhoneFragment.class, R.id.code);
        type(RegisterPhoneFragment.class, R.id.input_number, number);
        view(RegisterPhoneFragment.class, R.id.verify).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation must show the dial code followed by a space.
        assertTrue(((TextView) confirm.findViewById(R.id.description)).getText().toString().contains(dial + " "));
        confirm.findViewById(R.id.button2).performClick();
        TestSupport.waitFor("the code page", () -> pager.getCurrentItem() == 2);
        // The server keys SMS by the dial code without its first character, then the number: "+1"
        // with "7700001234" gives "17700001234".
        return server.lastSmsCode(dial.substring(1) + number);
    }

    /** Searches the open country picker and taps the first match. */
    private void pickCountry(String name) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((EditText) popup.getContentView().findViewById(R.id.search)).setText(name);
        ListView list = popup.getContentView().findViewById(R.id.countrylist);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // Picking a country must close the popup.
        assertTrue(!popup.isShowing());
    }

    private void enterCode(String code) {
        int[] fields = {R.id.code1, R.id.code2, R.id.code3, R.id.code4};
        // One digit goes into each box, so the code must have at least four characters.
        for (int i = 0; i < 4; i++)
            type(VerifyFragment.class, fields[i], code.substring(i, i + 1));
    }

    /** Moves the code request's start back, as if the user had waited that long. */
    private void waitedSince(int seconds) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        JSONObject regInfo = new JSONObject(prefs.getString("regInfo", ""));
        // seconds * 1000L computes the shift in long milliseconds; 40 moves initialTime 40000 ms
        // earlier.
        regInfo.put("initialTime", regInfo.getLong("initialTime") - seconds * 1000L);
        // commit writes synchronously, so the activity reads the changed start at once.
        prefs.edit().putString("regInfo", regInfo.toString()).commit();
    }

    /** The SMS_RECEIVED broadcast as the phone delivers it. */
    private void deliverSms(byte[] pdu) {
        // The raw PDUs with the "3gpp" format, as the SMS_RECEIVED broadcast carries them. The
        // code page's receiver decodes them.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        // Delivers the broadcast and runs the code page's reaction to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the crop screen the profile page started and hands its result back. */
    private void crop() {
        // The crop screen starts only after the picked image has been handled, which is
        // asynchronous.
        TestSupport.waitFor("the crop screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Runs the crop activity on the request intent, then hands its result code and intent back
        // to the registration screen.
        Activity crop = Robolectric.buildActivity(simplecropimage.CropImage.class, request.intent).setup().get();
        shadowOf(activity).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    private void assertAvatarShown() {
        File avatar = new File(app.getExternalFilesDir(null), "beam/profiles/my_avatars.jpg");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(avatar.getPath(), size);
        // The saved avatar must be square at SMALL_IMAGE_SIZE, even though the source is 600 x
        // 400.
        assertEquals(AppConstants.SMALL_IMAGE_SIZE, size.outWidth);
        assertEquals(AppConstants.SMALL_IMAGE_SIZE, size.outHeight);
        ImageView shown = (ImageView) view(ProfileFragment.class, R.id.profile_view);
        // Picasso batches its results for 200 ms of the clock, so the clock moves on while waiting.
        TestSupport.waitFor("the avatar", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return shown.getDrawable() instanceof BitmapDrawable;
        });
    }

    private void assertEnteredTheApp() {
        // Entering the app starts NetworkService with the registered email and password.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NetworkService.class.getName(), service.getComponent().getClassName());
        assertEquals(email, service.getStringExtra("USERNAME"));
        assertEquals("secret1", service.getStringExtra("PASSWORD"));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(InAppActivity.class.getName(), home.getComponent().getClassName());
        // The home intent clears the task, so Back cannot return to registration.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        // The login cache must hold the credentials again, even in the test that cleared it.
        assertArrayEquals(new String[]{email, "secret1"}, new CredentialStore(app).loadLoginCache());
    }

    /** A photo of 600 x 400 pixels, as the gallery or the camera leaves it. */
    private static void picture(OutputStream out) throws Exception {
        // A landscape bitmap filled with one colour, so cropping has to make it square.
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        // try-with-resources closes the caller's stream even if compress throws.
        try (OutputStream o = out) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
    }

    // ---- views of the pages ----

    private Fragment fragment(Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return f;
        // Fails the test when the page's fragment has not been built yet.
        throw new AssertionError(type + " is not built");
    }

    private View view(Class<? extends Fragment> page, int id) {
        View v = fragment(page).getView().findViewById(id);
        // Fails with a clear assertion when the page has no view with this id.
        assertNotNull(v);
        return v;
    }

    private String text(Class<? extends Fragment> page, int id) {
        return ((TextView) view(page, id)).getText().toString();
    }

    private void type(Class<? extends Fragment> page, int id, String text) {
        ((EditText) view(page, id)).setText(text);
    }
}
