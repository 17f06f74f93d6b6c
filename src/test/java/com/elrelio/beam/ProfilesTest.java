/*
 * Robolectric tests that drive the own-profile and other-user profile screens from sign-in to the
 * stored result, checking the screen text, the local stored profile, the backend copy, the Realm
 * Chat rows and the ContactPrefs sets. Each test starts from HomeTabsTest.newProcess with external
 * storage mounted, because pictures are written and read under getExternalFilesDir. The
 * package-visible static helpers fromSettings, picture and crop are meant to be chained.
 * fromSettings opens a profile screen, picture writes a JPEG the screen is told about through
 * receiveResult, and crop then finishes the crop request the screen starts in response.
 */
package com.elrelio.beam;

import static com.elrelio.beam.HomeTabsTest.account;
import static com.elrelio.beam.HomeTabsTest.backendProfile;
import static com.elrelio.beam.HomeTabsTest.ownProfile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrelio.beam.customViews.BirthdayDialog;
import com.elrelio.beam.data.Chat;
import com.elrelio.beam.storage.ContactPrefs;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The own profile and another user's profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    @Before
    public void setUp() throws Exception {
        HomeTabsTest.newProcess();
        // The profile screens and these tests keep avatar, header, camera and temporary crop files
        // under the external files directory, so storage is mounted before every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the home tabs and taps the settings entry; returns the screen it starts. */
    static Activity fromSettings(int entry) {
        // The first startNext yields the home tabs, and the second yields whatever the settings
        // tap launched. The row's position is passed as its id too.
        Activity home = TestSupport.startNext();
        ((ListView) home.findViewById(R.id.settings_list)).performItemClick(null, entry, entry);
        return TestSupport.startNext();
    }

    /** A 400x300 JPEG picture at the path. */
    static File picture(File file) throws Exception {
        // Creates missing folders such as beam/profiles, because FileOutputStream cannot create a
        // file in a directory that does not exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The pixels are blank. The checks that follow only need a decodable JPEG whose size
            // differs from the sizes the crop produces.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Runs the crop screen the profile started, as Android would, and hands its result back. */
    static void crop(Activity profile) {
        // Other for-result starts may be pending, so the test waits until the next one carries the
        // "dest-path" extra that marks a crop request.
        TestSupport.waitFor("crop started", () -> shadowOf(profile).peekNextStartedActivityForResult() != null
                && shadowOf(profile).peekNextStartedActivityForResult().intent.hasExtra("dest-path"));
        // The request is taken off the queue here, so a later crop call waits for the next
        // request.
        IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        // Runs the real CropImage activity on the profile's own intent, then passes its result
        // code and data back as Android would in onActivityResult.
        Activity crop = Robolectric.buildActivity(simplecropimage.CropImage.class, started.intent).setup().get();
        shadowOf(profile).receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    @Test
    public void ownProfileChangesAvatarHeaderGenderBirthdayAndStatus() throws Exception {
        String me = HomeTabsTest.signIn(null);
        Activity profile = fromSettings(0);
        assertTrue(profile instanceof ProfileMineActivity);
        // The username shown is the local part of the signed-in address, the text before '@'.
        assertEquals(me.substring(0, me.indexOf('@')), ((TextView) profile.findViewById(R.id.username)).getText().toString());
        // The stored profile id is part of the file names the avatar and header are saved under.
        int id = ownProfile().getInt("id");
        // avatar from the gallery
        profile.findViewById(R.id.profile_avatar).performClick();
        // Item 0 of the source dialog is the gallery. On the header below, item 1 is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File picked = picture(new File(profile.getExternalFilesDir(null), "Pictures/pick.jpg"));
        // The picked file reaches the screen as a file Uri in the result data, as a gallery app
        // would return it.
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop(profile);
        // The avatar is saved as <id>_avatars.jpg and scaled to SMALL_IMAGE_SIZE wide. The
        // temporary crop file must be gone afterwards.
        File avatar = new File(profile.getExternalFilesDir(null), "beam/profiles/" + id + "_avatars.jpg");
        assertEquals(AppConstants.SMALL_IMAGE_SIZE, BitmapFactory.decodeFile(avatar.getPath()).getWidth());
        assertFalse(new File(profile.getExternalFilesDir(null), "beam/tmp_profile.jpg").exists());
        // header from the camera, which writes the photo where the app asked
        Robolectric.setupContentProvider(TestSupport.MediaStoreProvider.class, MediaStore.AUTHORITY);
        profile.findViewById(R.id.header).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The test plays the camera by writing the photo to the fixed path and returning null
        // data. The screen therefore has to find the photo by that path, not in the result.
        picture(new File(profile.getExternalFilesDir(null), "beam/profiles/my_camera_photo.jpg"));
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop(profile);
        // The header is saved as <id>_profile_backgrounds.jpg, LARGE_IMAGE_SIZE wide and
        // MEDIUM_IMAGE_SIZE high.
        Bitmap header = BitmapFactory.decodeFile(profile.getExternalFilesDir(null) + "/beam/profiles/" + id + "_profile_backgrounds.jpg");
        assertEquals(AppConstants.LARGE_IMAGE_SIZE, header.getWidth());
        assertEquals(AppConstants.MEDIUM_IMAGE_SIZE, header.getHeight());
        // gender, birthday, status
        profile.findViewById(R.id.gender).performClick();
        // Gender item 1 is stored as "F", as asserted further down.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        profile.findViewById(R.id.birthday).performClick();
        // Idles the main looper so the posted birthday dialog is showing before the test looks it
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        BirthdayDialog birthday = (BirthdayDialog) ShadowDialog.getLatestDialog();
        ((android.widget.DatePicker) birthday.findViewById(R.id.dialog_datepicker)).updateDate(1990, 2, 14);
        birthday.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mar 14", ((TextView) profile.findViewById(R.id.birthday)).getText().toString());
        profile.findViewById(R.id.status_layout).performClick();
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.dialog_input).setText("Out hiking");
        // The status dialog is confirmed with button2, after which the new text appears in
        // status_text.
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        assertEquals("Out hiking", ((TextView) profile.findViewById(R.id.status_text)).getText().toString());
        JSONObject local = ownProfile();
        assertEquals("F", local.getString("sex"));
        assertEquals("1990-03-14", local.getString("bday"));
        // The upload runs asynchronously, so the backend profile is polled until all five edits
        // have arrived.
        TestSupport.waitFor("profile uploaded", () -> {
            JSONObject server = backendProfile(me);
            return server.optBoolean("has_profile_avatar") && server.optBoolean("has_profile_background")
                    && "F".equals(server.optString("sex")) && "1990-03-14".equals(server.optString("bday"))
                    && "Out hiking".equals(server.optString("status"));
        });
        // After the edits the screen has set RESULT_OK for its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
    }

    @Test
    public void cameraPhotoAndBirthdayPickerOutliveARecreatedScreen() throws Exception {
        HomeTabsTest.signIn(null);
        ActivityController<ProfileMineActivity> controller = Robolectric.buildActivity(ProfileMineActivity.class).setup();
        Robolectric.setupContentProvider(TestSupport.MediaStoreProvider.class, MediaStore.AUTHORITY);
        controller.get().findViewById(R.id.profile_avatar).performClick();
        // The camera is chosen for the avatar, and its photo exists before the screen is
        // recreated.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File photo = picture(new File(controller.get().getExternalFilesDir(null), "beam/profiles/my_camera_photo.jpg"));
        controller.get().findViewById(R.id.birthday).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreate destroys the activity and builds a new one from saved state, as a configuration
        // change would.
        ProfileMineActivity profile = controller.recreate().get();
        // The birthday picker is a fragment tagged "datePicker", so it comes back with the new
        // instance.
        assertNotNull(profile.getSupportFragmentManager().findFragmentByTag("datePicker"));
        // The camera result is delivered straight to the new instance. Its crop request must still
        // point at the photo, so both the request code and the photo path survive recreation.
        profile.onActivityResult(profile.avatarCameraRequest, Activity.RESULT_OK, null);
        assertEquals(photo.getPath(), shadowOf(profile).getNextStartedActivityForResult().intent.getStringExtra("image-path"));
    }

    @Test
    public void profilesWithoutAStoredProfileOpenWithoutEdits() {
        // No one has signed in, so there is no stored profile. Tapping status or gender opens no
        // dialog.
        Activity mine = Robolectric.buildActivity(ProfileMineActivity.class).setup().get();
        mine.findViewById(R.id.status_layout).performClick();
        mine.findViewById(R.id.gender).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        Intent unknown = new Intent().putExtra("frdId", "nobody@t8.example");
        // An unknown friend id hides the whole action row.
        Activity other = Robolectric.buildActivity(ProfileOthersActivity.class, unknown).setup().get();
        assertEquals(View.GONE, other.findViewById(R.id.action_layout).getVisibility());
    }

    @Test
    public void otherProfileOpensChatMutesDeletesChatAndHides() throws Exception {
        String friend = account("pf", null);
        String me = account("me", null);
        // The friend's list holds me and the bot, yet the friends stat below reads "1", so the bot
        // is not counted there.
        HomeTabsTest.backendUpdate(friend, new JSONObject().put("status", "At work").put("friends", me + "," + AppConstants.BOT_EMAIL));
        HomeTabsTest.backendUpdate(me, new JSONObject().put("friends", friend));
        HomeTabsTest.signInAs(me);
        Application app = RuntimeEnvironment.getApplication();
        InAppActivity home = (InAppActivity) TestSupport.startNext();
        RosterFragment roster = FriendsTest.page(home, RosterFragment.class);
        // The roster loads asynchronously and must show exactly the one friend before the tap.
        TestSupport.waitFor("roster", () -> roster.getListAdapter() != null && roster.getListAdapter().getCount() == 1);
        roster.getListView().performItemClick(null, 0, 0);
        // The tap's intent is captured from the application and reused for both profile visits.
        Intent open = shadowOf(app).getNextStartedActivity();
        Activity profile = Robolectric.buildActivity(ProfileOthersActivity.class, open).setup().get();
        assertTrue(TestSupport.visibleTexts(profile).contains("At work"));
        assertEquals("1", ((TextView) profile.findViewById(R.id.pp_friends_layout).findViewById(R.id.stats_data)).getText().toString());
        profile.findViewById(R.id.pp_action_chat_layout).performClick();
        assertEquals(friend, shadowOf(app).getNextStartedActivity().getStringExtra("FRD_ID"));
        // Opening a chat from the profile also creates a Chat row in Realm for that friend.
        assertNotNull(Realm.getDefaultInstance().where(Chat.class).equalTo("friendName", friend).findFirst());
        // a new visit finds the chat: mute, unmute, delete it
        profile = Robolectric.buildActivity(ProfileOthersActivity.class, open).setup().get();
        TextView mute = profile.findViewById(R.id.pp_action_mute_layout).findViewById(R.id.action_text);
        profile.findViewById(R.id.pp_action_mute_layout).performClick();
        assertEquals(profile.getString(R.string.pp_action_unmute), mute.getText().toString());
        // Muting puts the friend into the ContactPrefs mute set and switches the label to unmute.
        // A second tap switches it back.
        assertTrue(ContactPrefs.getSet(PreferenceManager.getDefaultSharedPreferences(app), ContactPrefs.muteKey).contains(friend));
        profile.findViewById(R.id.pp_action_mute_layout).performClick();
        assertEquals(profile.getString(R.string.pp_action_mute), mute.getText().toString());
        profile.findViewById(R.id.pp_action_delete_layout).performClick();
        assertEquals(0, Realm.getDefaultInstance().where(Chat.class).equalTo("friendName", friend).findAll().size());
        // Hiding adds the friend to the hide set and finishes the screen.
        profile.findViewById(R.id.pp_action_hide_layout).performClick();
        assertTrue(profile.isFinishing());
        assertTrue(ContactPrefs.getSet(PreferenceManager.getDefaultSharedPreferences(app), ContactPrefs.hideKey).contains(friend));
    }
}
