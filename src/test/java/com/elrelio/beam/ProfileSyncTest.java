/*
 * Calls ProfileSync's jobs directly, after setting up accounts and preferences as the calling
 * screen or service would. It then polls the test backend and default SharedPreferences until the
 * background result lands. External storage is marked mounted, because profile images live under
 * beam/profiles in the app's external files directory. Each image is named by the numeric account
 * id and image type. The tests cover the account refresh, the verified flag, tolerance of missing
 * or bad stored data, and phone-book matching. They also cover image upload and download, profile
 * fetch, setting upload, username change and password change.
 */
package com.elrelio.beam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import backend.BackendServer;

import com.elrelio.beam.data.OwnProfile;
import com.elrelio.beam.data.UserProfile;
import com.elrelio.beam.storage.ContactPrefs;
import com.google.android.gms.iid.InstanceID;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** ProfileSync's jobs against the backend stand-in, called as the app's screens and services call them. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSyncTest {

    private BackendServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.forgetSingletons();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Without a mounted state, getExternalFilesDir and the image reads and writes below could
        // not be relied on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Parses a stored preference as JSON. A missing key gives an empty object.
     */
    private JSONObject stored(String key) throws Exception {
        return new JSONObject(prefs.getString(key, "{}"));
    }

    /**
     * For example, id 12 and type "avatars" give beam/profiles/12_avatars.jpg.
     */
    private File image(int id, String type) {
        return new File(app.getExternalFilesDir(null), "beam/profiles/" + id + "_" + type + ".jpg");
    }

    @Test
    public void accountRefreshAfterLoginSendsThePushTokenAndFacebookId() throws Exception {
        String me = SignedIn.newAccount(server, "1", null);
        // Login cache, token and a pending fbID are set by hand, as a completed login would leave
        // them.
        new CredentialStore(app).saveLoginCache(me, SignedIn.password(me));
        prefs.edit().putString("token", server.token(me)).putString("fbID", "fb-4411").commit();
        SignedIn.startProfileSync(app).runAccountUpdate();
        // The expected push token comes from InstanceID with the same sender id and scope the app
        // uses.
        String push = InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        TestSupport.waitFor("the refreshed profile", SignedIn.check(() -> push.equals(stored("profile").optString("gcm_id"))));
        assertEquals("fb-4411", server.profile(me).getString("fb_id"));
        assertEquals(push, server.profile(me).getString("gcm_id"));
        assertEquals(me, stored("profile").getString("email"));
        // fbID is removed once sent, so it is uploaded only once.
        assertFalse(prefs.contains("fbID"));
    }

    @Test
    public void markVerifiedStoresTheFlag() throws Exception {
        String me = SignedIn.newAccount(server, "1", null);
        SignedIn.signIn(app, server, me);
        SignedIn.startProfileSync(app).markVerified();
        assertTrue(stored("profile").getBoolean("verified"));
    }

    @Test
    public void missingOrMalformedStoredDataIsNoCrash() throws Exception {
        // a token without a login cache
        prefs.edit().putString("token", "stale").commit();
        // A token with no login cache must leave the account update without throwing.
        ProfileSync.getInstance(app).runAccountUpdate();
        // stats flagged for an own profile that is not stored, cleared as MainActivity's onStop does
        prefs.edit().putString("local user data", "{\"profile\":{\"statsModified\":true}}").commit();
        OwnProfile own = OwnProfile.load(prefs);
        own.setStatsModified(false);
        own.save(prefs);
        assertFalse(OwnProfile.load(prefs).isStatsModified());
        assertFalse(prefs.contains("profile"));
        // a malformed profile text
        UserProfile broken = new UserProfile(true, "{broken");
        broken.setFbId("fb-1");
        assertEquals("fb-1", new JSONObject(broken.toJsonString()).getString("fb_id"));
    }

    @Test
    public void phoneBookUploadSuggestsMatchesAndAddersButNotHiddenUsers() throws Exception {
        String local = String.format("%07d", System.nanoTime() % 10000000L);
        String inPhoneBook = SignedIn.newAccount(server, "1", "416" + local);
        String me = SignedIn.newAccount(server, "1", null);
        String adder = SignedIn.newAccount(server, "1", null);
        String hidden = SignedIn.newAccount(server, "1", null);
        // Both accounts list this user as a friend on the backend, which is what makes them adders
        // to suggest.
        SignedIn.post(app, server, "/update", adder, "content", "{\"friends\":\"" + me + "\"}");
        SignedIn.post(app, server, "/update", hidden, "content", "{\"friends\":\"" + me + "\"}");
        // The phone book holds the number formatted as "(416) 123-4567". The stored mapping key
        // "1416..." shows it is reduced to country code plus digits.
        FriendsTest.PhoneBook.add("Contact", "(416) " + local.substring(0, 3) + "-" + local.substring(3), false);
        SignedIn.signIn(app, server, me);
        // The hidden adder is placed on the hide set before the upload, so it must be left out of
        // suggestions.
        ContactPrefs.putEntry(prefs, ContactPrefs.hideKey, hidden);

        SignedIn.startProfileSync(app).uploadContacts();
        TestSupport.waitFor("the matched contact's profile", () -> prefs.contains(inPhoneBook) && prefs.contains("phone beam contact"));
        assertTrue(ContactPrefs.getSet(prefs, ContactPrefs.suggestKey).contains(inPhoneBook));
        assertTrue(ContactPrefs.getSet(prefs, ContactPrefs.suggestKey).contains(adder));
        assertFalse(ContactPrefs.getSet(prefs, ContactPrefs.suggestKey).contains(hidden));
        assertEquals("1416" + local + "=" + inPhoneBook, prefs.getString("phone beam contact", ""));
    }

    @Test
    public void ownImagesAreUploadedThenDownloadedAgainOnlyWhenChanged() throws Exception {
        String me = SignedIn.newAccount(server, "1", null);
        SignedIn.signIn(app, server, me);
        int id = server.profile(me).getInt("id");
        ProfileSync sync = SignedIn.startProfileSync(app);
        // Counts "profile" broadcasts, one per finished download, so the second download can be
        // detected even when it fetches nothing.
        final int[] downloads = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloads[0]++;
            }
        }, new IntentFilter("profile"));
        image(id, "avatars").getParentFile().mkdirs();
        for (String type : new String[]{"avatars", "profile_backgrounds"})
            try (FileOutputStream out = new FileOutputStream(image(id, type))) {
                // An 8x8 JPEG is written for each image type, the smallest picture the upload can
                // read.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }

        sync.uploadAvatar();
        sync.uploadProfileBackground();
        TestSupport.waitFor("both images on the server", SignedIn.check(() -> server.profile(me).getBoolean("has_profile_avatar")
                && server.profile(me).getBoolean("has_profile_background")));
        // Local copies are deleted, so only a real download can recreate them.
        image(id, "avatars").delete();
        image(id, "profile_backgrounds").delete();
        sync.downloadAvatars("profile", false);
        TestSupport.waitFor("the first download", SignedIn.check(() -> image(id, "avatars").length() > 0
                && image(id, "profile_backgrounds").length() > 0
                && stored("local user data").getJSONObject("profile").getString("avatarEtag").length() > 0));

        int before = downloads[0];
        // Deleting the local avatar shows that with an unchanged etag nothing is fetched, even
        // though the file is gone.
        image(id, "avatars").delete();
        sync.downloadAvatars("profile", false);
        TestSupport.waitFor("the second download", () -> downloads[0] > before);
        assertFalse("an unchanged image is not fetched again", image(id, "avatars").exists());
    }

    @Test
    public void fetchedProfileIsStoredWithItsAvatar() throws Exception {
        // Arbitrary bytes starting with the JPEG marker, sent base64-encoded in the "profile" key.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 9, 8, 7, 6};
        String other = SignedIn.newAccount(server, "1", null);
        SignedIn.post(app, server, "/update", other, "content", new JSONObject().put("status", "hiking")
                .put("profile", Base64.encodeToString(jpeg, Base64.DEFAULT)).toString());
        String me = SignedIn.newAccount(server, "1", null);
        SignedIn.signIn(app, server, me);
        SignedIn.startProfileSync(app).fetchUserProfile(other);
        File avatar = image(server.profile(other).getInt("id"), "avatars");
        TestSupport.waitFor("the avatar", avatar::exists);
        // The avatar file must hold exactly the decoded bytes, unaltered.
        assertArrayEquals(jpeg, Files.readAllBytes(avatar.toPath()));
        // The fetched profile is stored under the other user's email as its preference key.
        assertEquals("hiking", stored(other).getString("status"));
    }

    @Test
    public void aChangedSettingIsUploaded() throws Exception {
        String me = SignedIn.newAccount(server, "1", null);
        SignedIn.signIn(app, server, me);
        OwnProfile own = OwnProfile.load(prefs);
        own.setSchool("Lakeside High");
        own.save(prefs);
        // Only the named setting is sent, read from the saved own profile.
        SignedIn.startProfileSync(app).uploadSetting("school");
        TestSupport.waitFor("the school on the server", SignedIn.check(() -> server.profile(me).optString("school").equals("Lakeside High")));
    }

    @Test
    public void usernameIsStoredOnlyWhenTheServerTakesIt() throws Exception {
        String taken = SignedIn.newAccount(server, "1", null);
        String me = SignedIn.newAccount(server, "1", null);
        SignedIn.signIn(app, server, me);
        ProfileSync sync = SignedIn.startProfileSync(app);
        // The name is built from this account's own email, so it is unique, unlike the taken one
        // used below.
        String name = "n" + me.substring(2, me.indexOf('@'));
        sync.updateUsername(name);
        TestSupport.waitFor("the new name", SignedIn.check(() -> stored("profile").getString("username").equals(name)));
        assertEquals(app.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        assertEquals(name, server.profile(me).getString("username"));

        // The taken user's name is refused. A toast reports it, and the stored username keeps its
        // previous value.
        sync.updateUsername(taken.substring(0, taken.indexOf('@')));
        TestSupport.waitFor("the refusal", () -> "Username already taken".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(name, stored("profile").getString("username"));
    }

    @Test
    public void passwordChangeNeedsTheOldPassword() throws Exception {
        String me = SignedIn.newAccount(server, "1", null);
        SignedIn.signIn(app, server, me);
        ProfileSync sync = SignedIn.startProfileSync(app);
        // A wrong old password is refused with a toast. Only the correct one changes the password,
        // which the later /login with the new one proves.
        sync.changePassword("wrong1", "fresh2");
        TestSupport.waitFor("the refusal", () -> app.getString(R.string.rd_incorrect_password).equals(ShadowToast.getTextOfLatestToast()));
        sync.changePassword(SignedIn.password(me), "fresh2");
        TestSupport.waitFor("the change", () -> app.getString(R.string.rd_done).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(SignedIn.post(app, server, "/login", me, "email", me, "password", "fresh2").getBoolean("res"));
    }
}
