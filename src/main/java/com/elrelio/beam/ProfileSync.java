/*
 * Keeps the signed-in user's profile and other users' profiles in step with a remote API, with the
 * default SharedPreferences as the local store: the own profile sits under the key "profile", and
 * each other user's profile sits under their lowercased email. Public methods build an auth object
 * from an email and the stored "token", then hand it with a payload to an AsyncTask or a Runnable
 * that posts "query" and "content" form fields through ApiClient. Replies are written back to
 * prefs. Avatar and background images are then downloaded to files, and local
 * "connectionEstablished" or "profile" broadcasts tell listeners that data changed. One instance,
 * made by getInstance, holds the shared state: the authJson field that most calls overwrite, a
 * cached auth for setting uploads, a 30-second refetch gate per email, and a download counter with
 * a sync flag that together decide when a contact sync's last broadcast fires. Creating the
 * instance starts a profile refresh at once.
 */
package com.elrelio.beam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.iid.InstanceID;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ApiClient;
import app.util.AppUtils;
import app.util.ChangeNotifier;
import com.elrelio.beam.data.OwnProfile;
import com.elrelio.beam.data.PrefsCache;
import com.elrelio.beam.data.PresenceStatus;
import com.elrelio.beam.data.UserProfile;
import com.elrelio.beam.data.UserRecord;
import com.elrelio.beam.storage.ContactPrefs;

public class ProfileSync {

     /**
      * Used for preferences, the contacts content resolver, ApiClient, package info, toasts and
      * local broadcasts, so it must stay valid for the life of the singleton.
      */
     Context context;
    /**
     * Lazily created by getInstance and never reset.
     */
    private static ProfileSync instance;
    SharedPreferences prefs;
    private JSONObject response;
    /**
     * Scratch auth object that most public methods replace with a fresh JSONObject before passing
     * it to a task. Each task keeps the reference it was given, so a later call replacing the
     * field does not change a request already queued.
     */
    private JSONObject authJson;
    /**
     * Auth used only by uploadSetting. ProfileSaveTask.onPostExecute resets it to an empty object,
     * and isNull returns true for the missing keys, which makes the next uploadSetting call
     * rebuild it from the stored profile.
     */
    private JSONObject cachedAuth;
    /**
     * Exact reply text that PasswordChangeTask and UsernameUpdateTask compare against to choose a
     * localized toast.
     */
    final String doneStatus = "done";
    final String incorrectPasswordStatus = "incorrect password";
    /**
     * Source of the login cache. Its first element is taken as the account email, and callers
     * require at least two elements.
     */
    CredentialStore accounts;
    String appTag = "Beam_App";
    /**
     * True only while ContactSyncTask.doInBackground runs. AvatarDownloader reads it so that a
     * counted download does not broadcast while profiles are still being fetched.
     */
    boolean syncInProgress = false;
    /**
     * Number of counted avatar downloads that have been started but whose thread has not begun
     * running. downloadAvatars raises it, AvatarDownloader.run lowers it, and ContactSyncTask
     * resets it to 0.
     */
    int pendingDownloads = 0;
    /**
     * Maps an email to the earliest time, in epoch milliseconds, at which it may be fetched again.
     * Both fetchUserProfile and ContactSyncTask store now + 30000 here before fetching.
     */
    Hashtable<String,Long> lastFetchTimes = new Hashtable<>();

    /**
     * The store and prefs are set before refreshProfile because that method reads both of them.
     */
    ProfileSync(Context context) {
        this.context = context;
        accounts = new CredentialStore(this.context);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        refreshProfile();
    }

    /**
     * Only the first call's context is kept. Later calls get the same instance whatever context
     * they pass.
     */
    public static ProfileSync getInstance(Context context) {
        if (instance == null)
            instance = new ProfileSync(context);
        return instance;
    }

    /**
     * Runs only when a token is stored. The auth email comes from the login cache rather than from
     * the stored profile, so a refresh works even before any profile has been saved. A missing
     * cache, a cache with fewer than two entries or a null email ends the call without any
     * request.
     */
    public void refreshProfile() {
        ProfileSyncTask syncTask = new ProfileSyncTask();
        if (prefs.contains("token")) {
            try {
                authJson = new JSONObject();
                if (accounts == null)
                    accounts = new CredentialStore(context);
                String[] loginCache = accounts.loadLoginCache();
                if (loginCache == null || loginCache.length < 2)
                    return;
                String email = loginCache[0];
                if (email == null)
                    return;
                // Trimming and US-locale lowercasing give the same form that ProfileFetchTask and
                // ContactSyncTask use for prefs keys.
                email = email.trim().toLowerCase(Locale.US);
                authJson.put("email", email);
                authJson.put("token", prefs.getString("token", ""));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // AsyncTask.execute has to be invoked on the main thread, so refreshProfile, including
            // its call from the constructor, is meant for that thread.
            syncTask.execute(authJson);
        }
    }

    /**
     * Builds the same auth as refreshProfile but runs ProfileRefresher on a new plain thread.
     * Unlike refreshProfile, it does not recreate accounts when that field is null.
     */
    public void runAccountUpdate() {
        if (prefs.contains("token")) {
            try {
                authJson = new JSONObject();
                String[] loginCache = accounts.loadLoginCache();
                if (loginCache == null || loginCache.length < 2)
                    return;
                String email = loginCache[0];
                if (email == null)
                    return;
                email = email.trim().toLowerCase(Locale.US);
                authJson.put("email", email);
                authJson.put("token", prefs.getString("token", ""));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            new Thread(new ProfileRefresher(authJson)).start();
        }
    }

    /**
     * Reads every phone number from the device contacts, turns each into a digit string that
     * carries a country code where one is known, removes duplicates, and starts ContactListSyncer
     * with the comma-joined list. The country comes from the stored profile's ISO code first, then
     * from its numeric country code, then from the SIM's ISO code.
     */
    public void uploadContacts () {
        // Runs first so that ContactListSyncer, which reads the friends list from prefs, sees it
        // without duplicates and without the user's own email.
        removeSelfFromFriends();
        String countryCode = null;
        String countryIso = null;
        boolean useNumberParser = true;
        // getting user country
        String number;
        // uploading contacts
        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        // With no cursor nothing is read or sent, although removeSelfFromFriends has already run.
        if (phones != null) {
            if (prefs.contains("profile")) {
                UserProfile profile = new UserProfile(true, prefs.getString("profile", ""));
                if (!profile.getCountryIso().equals("")) {
                    countryIso = profile.getCountryIso();
                }
                else if (!profile.getCountryCode().trim().equals("")) {
                    // A numeric country code turns off the phone-number parser, so numbers are
                    // prefixed and stripped by hand instead.
                    countryCode = profile.getCountryCode();
                    useNumberParser = false;
                }
            }
            // The SIM is consulted only when the stored profile gave neither an ISO code nor a
            // numeric code, including when no profile is stored. An empty SIM value leaves both
            // unset, and numbers are then only stripped to digits.
            if (countryIso == null && countryCode == null) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null){
                    countryIso = tm.getSimCountryIso();
                    if (countryIso == null || countryIso.equals(""))
                        countryIso = null;
                    else
                        countryIso = countryIso.toUpperCase();
                }
            }
            HashSet<String> numbers = new HashSet<>();
            String parsedNumber;
            while (phones.moveToNext()) {
                number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (number != null) {
                    // Parser branch: the number is read in the context of the ISO region, and the
                    // result is the country code joined to the national number. For example,
                    // "(555) 123-4567" with "US" gives 1 and 5551234567, so "15551234567" is kept.
                    // Numbers that fail to parse are logged and skipped.
                    if (useNumberParser && countryIso != null) {
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        try {
                            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, countryIso);
                            parsedNumber = String.valueOf(phoneNumber.getCountryCode()) + String.valueOf(phoneNumber.getNationalNumber());
                            numbers.add(parsedNumber);
                        } catch (NumberParseException ex) {
                            ex.printStackTrace();
                        }
                    } else if (countryCode != null) {
                        // Numbers that already start with "+" or with the code are not prefixed.
                        // For example, with code "44", "0123 456" becomes "440123 456", and the
                        // strip below turns it into "440123456". The "+" of a prefixed number is
                        // removed by that same strip.
                        if (!number.startsWith("+") && !number.startsWith(countryCode))
                            number = countryCode + number;
                        parsedNumber = number.replaceAll("[^0-9]", "").trim();
                        if (!parsedNumber.equals(""))
                            numbers.add(parsedNumber);
                    }
                    else {
                        // Without any country information only non-digits are removed, so "+1
                        // 555-0100" gives "15550100". Results that end up empty are dropped.
                        parsedNumber = number.replaceAll("[^0-9]", "").trim();
                        if (!parsedNumber.equals("")) {
                            numbers.add(parsedNumber);
                        }
                    }
                }
            }
            // The cursor is closed before the empty check so that it is released on both paths.
            phones.close();
            if (numbers.isEmpty())
                return;
            // HashSet.toString gives "[a, b]", and removing the brackets and spaces leaves "a,b".
            // The order of entries is not defined.
            String nList = numbers.toString().replace("[", "").replace("]", "").replace(" ", "");
            try {
                // The auth email is read from the stored profile JSON here, not from the login
                // cache. A profile with no "email" key throws and nothing is uploaded.
                if (prefs.contains("profile")) {
                    authJson = new JSONObject();
                    JSONObject profile;
                    profile = new JSONObject(prefs.getString("profile", ""));
                    authJson.put("email", profile.getString("email"));
                    authJson.put("token", prefs.getString("token", ""));
                    profile = new JSONObject();
                    profile.put("contacts", nList);
                    new Thread (new ContactListSyncer(authJson, profile)).start();
                }
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same upload, then the profile of the friend just added is synced.
     */
    public void uploadContacts (String email) {
        uploadContacts();
        // A null phone set makes ContactSyncTask skip phone-book mapping. The email is lowercased
        // and trimmed inside that task, so the caller need not normalize it.
        syncContacts(new HashSet<>(Collections.singleton(email)), null);
    }

    /**
     * With no stored profile, parsing the empty default string throws JSONException, so the error
     * is logged and no thread starts.
     */
    public void fetchSuggestions() {
        try {
            authJson = new JSONObject();
            JSONObject tempProfile = new JSONObject(prefs.getString("profile", ""));
            authJson.put("email", tempProfile.getString("email"));
            authJson.put("token", prefs.getString("token", ""));
            new Thread(new SuggestedFriendsLoader(authJson)).start();
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Splits the friends string on commas and requests uncounted avatar downloads for each friend,
     * then for the own profile. downloadAvatars ignores any friend whose profile is not stored, so
     * only friends already cached get images.
     */
    void fetchFriendProfiles (JSONObject profile) {
        UserProfile user = new UserProfile(true, profile);
        String friends[];
        friends = user.getFriends().split(",");
        for (String friend : friends)
            downloadAvatars(friend.trim().toLowerCase(Locale.CANADA), false);
        downloadAvatars("profile", false);
    }

    /**
     * Profiles are fetched for the emails in the first set. Only emails that also appear in the
     * second set are checked against the phone book, and the second set may be null.
     */
    public void syncContacts (HashSet<String> emails, HashSet<String> contacts) {
        new ContactSyncTask(emails, contacts).execute();
    }

    //check if a phone number is in the cell phone contact list
    public boolean isContact(String number) {
        // A blank number returns false without querying the provider.
        if (number.trim().length() == 0)
            return false;
        // PhoneLookup matches the number against stored contacts using the provider's own number
        // comparison, so a call returns true when at least one row matches. ContactSyncTask tries
        // a number first with and then without its country code.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
        Cursor cur = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
        try {
            if (cur.moveToFirst())
                return true;
            else
                return false;
        } finally {
            if (cur != null)
                cur.close();
        }
    }

    /**
     * Works only for keys present in prefs; "profile" means the own profile and any other key is
     * treated as an email. The list holds one or both image types according to the profile's
     * flags, and no thread starts when both flags are off. Each call that passes the checks starts
     * its own thread.
     */
    public void downloadAvatars(String profile, boolean incrementPendingTask) {
        if (prefs.contains(profile)) {
            boolean isLocal = profile.equals("profile");
            UserProfile userProfile = new UserProfile(isLocal, profile, prefs);
            ArrayList<String> imageTypes = new ArrayList<>();
            if (userProfile.hasProfileAvatar())
                imageTypes.add(AppConstants.AVATARS_DIR);
            if (userProfile.hasProfileBackground())
                imageTypes.add(AppConstants.PROFILE_BACKGROUNDS_DIR);
            if(!imageTypes.isEmpty()) {
                // A counted download is counted before its thread starts; AvatarDownloader lowers
                // the count again.
                if (incrementPendingTask)
                    pendingDownloads++;
                Thread threadInst = new Thread(new AvatarDownloader(userProfile, imageTypes, incrementPendingTask));
                threadInst.start();
            }
        }
    }

    /**
     * Sends one named setting plus the stored "edited" value, both read through OwnProfile, so the
     * server can compare edit times. Nothing happens when no profile is stored.
     */
    public void uploadSetting (String setting) {
        if (prefs.contains("profile")) {
            if (cachedAuth == null || cachedAuth.isNull("email") || cachedAuth.isNull("token"))
                buildCachedAuth();
            OwnProfile lp = OwnProfile.load(prefs);
            JSONObject profile = new JSONObject();
            try {
                profile.put(setting, lp.getValue(setting));
                profile.put("edited", lp.getValue("edited"));
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
            new ProfileUpdateTask().execute(cachedAuth, profile);
        }
    }

    /**
     * Sends a whole profile document under the given credentials. The email is normalized, and if
     * the profile string is not valid JSON the call returns before anything is sent.
     * ProfileSaveTask strips and stamps fields before posting.
     */
    public void updateProfile(String email, String token, String newProfile) {
        ProfileSaveTask saveTask = new ProfileSaveTask();
        JSONObject profile;
        try {
            authJson = new JSONObject();
            authJson.put("email", email.trim().toLowerCase(Locale.US));
            authJson.put("token", token);
            profile = new JSONObject(newProfile);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return;
        }
        saveTask.execute(authJson, profile);
    }

    /**
     * Local broadcasts stay inside this app's process. Most network paths here end with this one
     * as a generic "data changed" signal.
     */
    public void broadcastConnectionEstablished() {
        Intent intent = new Intent("connectionEstablished");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    /**
     * Sent when the own profile's images or contents were replaced.
     */
    public void broadcastProfileChanged() {
        Intent intent = new Intent("profile");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Rate-limits fetches of one user. For example, a first call at time t stores t + 30000, a
     * call at t + 10000 is ignored, and a call after t + 30000 runs. The key is used exactly as
     * passed, while ContactSyncTask stores lowercased keys, so differently cased emails are gated
     * separately.
     */
    public void fetchUserProfile (String email) {
            long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
            if (!lastFetchTimes.containsKey(email) || currentTimeInMillis > lastFetchTimes.get(email)) {
                lastFetchTimes.put(email, currentTimeInMillis + 30000);
                new ProfileFetchTask().execute(email);
            }
    }

    /**
     * Re-encodes the avatar file as a JPEG at quality 100, Base64-encodes it, and stores it in the
     * local profile along with a new edited time and has_profile_avatar. Only the image and the
     * edited time are sent. The file path matches the name AvatarDownloader writes when external
     * storage is mounted. ProfileSyncTask later removes the "profile" image string from the stored
     * profile.
     */
    public void uploadAvatar () {
        JSONObject profile;
        String id;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            profile = new JSONObject(prefs.getString("profile", ""));
            authJson = new JSONObject();
            authJson.put("email", profile.getString("email"));
            id = profile.getString("id");
        }
        catch (JSONException ex) {
            // A stored profile without "email" or "id" ends the call silently, before any file is
            // read.
            return;
        }
        // ARGB_8888 keeps full colour depth before the image is compressed again.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(context.getExternalFilesDir(null) + "/beam" + "/" + "profiles"+ "/" + id + "_" + "avatars" +"." + "jpg", options);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byte_arr = stream.toByteArray();
        // Base64.DEFAULT inserts line breaks into the encoded text, and the string is sent as it
        // is.
        String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
        JSONObject profileUpdate = new JSONObject();
        try {
            // Rebuilt so that it includes the token, which the first auth object lacked.
            authJson = new JSONObject();
            authJson.put("email", profile.getString("email"));
            authJson.put("token", prefs.getString("token", ""));
            profile.put("profile", image_str);
            // One Calendar reading gives the local and the uploaded "edited" values the same
            // timestamp.
            Calendar calendar = Calendar.getInstance();
            profile.put("edited", String.valueOf(calendar.getTimeInMillis()).trim());
            profile.put("has_profile_avatar", true);
            profileUpdate.put("profile", image_str);
            profileUpdate.put("edited", String.valueOf(calendar.getTimeInMillis()).trim());
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("profile", profile.toString());
        editor.apply();
        // Listeners are told before the upload, because the local profile already holds the new
        // image.
        broadcastConnectionEstablished();
        new ProfileUpdateTask().execute(authJson, profileUpdate);
    }

    /**
     * Same flow as uploadAvatar for the profile background, under the key "profileBkg" and the
     * file suffix "profile_backgrounds". Unlike uploadAvatar, it sends no broadcast.
     */
    public void uploadProfileBackground () {
        JSONObject profile;
        String id;
        BitmapFactory.Options options;
        try {
            profile = new JSONObject(prefs.getString("profile", ""));
            id = profile.getString("id");
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return;
        }
        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(context.getExternalFilesDir(null) + "/beam" + "/" + "profiles" + "/" + id + "_" + "profile_backgrounds" + "." + "jpg", options);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byte_arr = stream.toByteArray();
        String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
        JSONObject profileUpdate = new JSONObject();
        try {
            authJson = new JSONObject();
            Calendar c = Calendar.getInstance();
            profile.put("profileBkg", image_str);
            profile.put("edited", String.valueOf(c.getTimeInMillis()).trim());
            profile.put("has_profile_background", true);
            authJson.put("email", profile.getString("email"));
            authJson.put("token", prefs.getString("token", ""));
            profileUpdate.put("profileBkg", image_str);
            profileUpdate.put("edited", String.valueOf(c.getTimeInMillis()).trim());
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("profile", profile.toString());
        editor.apply();
        new ProfileUpdateTask().execute(authJson, profileUpdate);
    }

    /**
     * Marks the profile as verified both locally and on the server, but reuses the stored "edited"
     * value instead of a new timestamp.
     */
    public void markVerified() {
        JSONObject profile;
        JSONObject verified = new JSONObject();
        try {
            if (!prefs.contains("profile"))
                return;
            authJson = new JSONObject();
            profile = new JSONObject(prefs.getString("profile", ""));
            authJson.put("email", profile.getString("email"));
            authJson.put("token", prefs.getString("token", ""));
            verified.put("verified", true);
            verified.put("edited", profile.get("edited"));
            profile.put("verified", true);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("profile", profile.toString());
        editor.apply();
        new ProfileUpdateTask().execute(authJson, verified);
    }

    /**
     * Copies five phone fields from the stored "regInfo" JSON into both the local profile and the
     * update payload, together with verified=true and one shared new timestamp. If regInfo or any
     * one of those fields is missing, nothing is saved or sent.
     */
    public void completePhoneVerification() {
        JSONObject profile;
        JSONObject newProfile = new JSONObject();
        try {
            if (!prefs.contains("profile"))
                return;
            authJson = new JSONObject();
            profile = new JSONObject(prefs.getString("profile", ""));
            JSONObject regInfo = new JSONObject(prefs.getString("regInfo", ""));
            String edited = String.valueOf(Calendar.getInstance().getTimeInMillis());
            String number = regInfo.getString("number");
            String countryCode = regInfo.getString("country_code");
            String fullNumber = regInfo.getString("full_number");
            String phone = regInfo.getString("phone");
            String countryIso = regInfo.getString("country_iso");
            authJson.put("email", profile.getString("email"));
            authJson.put("token", prefs.getString("token", ""));
            newProfile.put("verified", true);
            newProfile.put("edited", edited);
            newProfile.put("number", number);
            newProfile.put("country_code", countryCode);
            newProfile.put("full_number", fullNumber);
            newProfile.put("phone", phone);
            newProfile.put("country_iso", countryIso);
            profile.put("verified", true);
            profile.put("edited", edited);
            profile.put("number", number);
            profile.put("country_code", countryCode);
            profile.put("full_number", fullNumber);
            profile.put("phone", phone);
            profile.put("country_iso", countryIso);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("profile", profile.toString());
        editor.apply();
        new ProfileUpdateTask().execute(authJson, newProfile);
    }

    /**
     * Sends the push registration id and the platform name, with the stored "edited" value. The id
     * is not written to the local profile.
     */
    public void setGcmId (String gcm) {
        JSONObject profile;
        JSONObject gcmObject = new JSONObject();
        try {
            if (!prefs.contains("profile"))
                return;
            authJson = new JSONObject();
            profile = new JSONObject(prefs.getString("profile", ""));
            authJson.put("email", profile.getString("email"));
            authJson.put("token", prefs.getString("token", ""));
            gcmObject.put("gcm_id", gcm);
            gcmObject.put("os", "android");
            gcmObject.put("edited", profile.get("edited"));
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return;
        }
        new ProfileUpdateTask().execute(authJson, gcmObject);
    }

    /**
     * Blocks the calling thread for up to 4 seconds waiting for the request. On timeout, get()
     * does not cancel the task, so it keeps running and UsernameUpdateTask.onPostExecute still
     * handles its reply later. Nothing is sent if the stored profile cannot be read.
     */
    public void updateUsername(String newUsername) {
        JSONObject profile;
        JSONObject newUsernameRequest = new JSONObject();
        try {
            Calendar calendar = Calendar.getInstance();
            profile = new JSONObject(prefs.getString("profile", ""));
            authJson = new JSONObject();
            authJson.put("email", profile.getString("email"));
            authJson.put("token", prefs.getString("token", ""));
            newUsernameRequest.put("username", newUsername);
            newUsernameRequest.put("edited", String.valueOf(calendar.getTimeInMillis()).trim());
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return;
        }
        UsernameUpdateTask usernameUpdateTask = new UsernameUpdateTask(newUsername);
        try {
            usernameUpdateTask.execute(authJson, newUsernameRequest).get(4, TimeUnit.SECONDS);
        }
        catch (InterruptedException | ExecutionException ex) {
            ex.printStackTrace();
        }
        catch (TimeoutException ex) {
            Toast toast = Toast.makeText(context, R.string.timeout, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 200);
            toast.show();
        }
    }

    /**
     * Uploads the usage counters held by OwnProfile with its own "edited" value. Nothing is stored
     * locally.
     */
    public void uploadStats () {
        if (prefs.contains("profile")) {
            OwnProfile lp = OwnProfile.load(prefs);
            JSONObject stats = new JSONObject();
            try {
                authJson = new JSONObject();
                authJson.put("email", lp.getEmail());
                authJson.put("token", prefs.getString("token", ""));
                stats.put("msg_sent", lp.getMsgSent());
                stats.put("msg_rev", lp.getMsgRev());
                stats.put("beamins", lp.getBeamins());
                stats.put("msg_retracted", lp.getMsgRetracted());
                stats.put("pic_sent", lp.getPicSent());
                stats.put("typing_char", lp.getTypingChar());
                stats.put("typing_time", lp.getTypingTime());
                stats.put("edited", lp.getEdited());
            }
            catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            new ProfileUpdateTask().execute(authJson, stats);
        }
    }

    /**
     * The old and new passwords go in separate objects. PasswordChangeTask reads "newpass" from
     * its second argument and "oldpass" from its third, so this order of arguments must be kept.
     */
    public void changePassword (String oldPass, String newPass) {
        JSONObject profile;
        JSONObject passChgReq = new JSONObject();
        JSONObject passwords = new JSONObject();
        try {
            if (!prefs.contains("profile"))
                return;
            profile = new JSONObject(prefs.getString("profile", ""));
            authJson = new JSONObject();
            authJson.put("email", profile.getString("email"));
            authJson.put("token", prefs.getString("token", ""));
            passwords.put("oldpass", oldPass);
            passChgReq.put("newpass", newPass);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return;
        }
        new PasswordChangeTask().execute(authJson, passChgReq, passwords);
    }

    /**
     * Rewrites the friends list only when it changes. For example, "a,b,a,me" becomes a
     * three-element set, which differs from the four split parts, so duplicates are detected;
     * removing the own email then leaves "a,b" in set order, and a new "edited" is stored. An
     * empty friends string splits to one empty element, which matches the set size, so it is left
     * unchanged. A missing profile or field is logged and ignored.
     */
    void removeSelfFromFriends () {
        try {
            boolean update = false;
            JSONObject localProfile = new JSONObject(prefs.getString("profile", ""));
            HashSet<String> friendContacts = new HashSet<>();
            String friends[] = localProfile.getString("friends").split(",");
            Collections.addAll(friendContacts, friends);
            // duplicate entries were dropped by the set
            if (friendContacts.size() != friends.length)
                update = true;
            if (friendContacts.contains(localProfile.getString("email"))) {
                friendContacts.remove(localProfile.getString("email"));
                update = true;
            }
            if (update) {
                localProfile.put("friends", friendContacts.toString().replace("[", "").replace("]", "").replace(" ", ""));
                localProfile.put("edited", String.valueOf(Calendar.getInstance().getTimeInMillis()).trim());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("profile", localProfile.toString());
                editor.apply();
            }
        }
        catch (JSONException ex) {
                ex.printStackTrace();
        }
    }

    /**
     * Reports this user's online flag; OnlinePresenceUpdater also touches the last-active endpoint
     * first.
     */
    public void setOnline (boolean status) {
        JSONObject profile;
        JSONObject onlinePresence = new JSONObject();
        try {
            if (!prefs.contains("profile"))
                return;
            authJson = new JSONObject();
            profile = new JSONObject(prefs.getString("profile", ""));
            authJson.put("email", profile.getString("email"));
            authJson.put("token", prefs.getString("token", ""));
            onlinePresence.put("online", status);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return;
        }
        new OnlinePresenceUpdater().execute(authJson, onlinePresence);
    }

    /**
     * The query carries only the email argument and no token, and the empty second object is never
     * read by the fetcher. A stored profile is still required before anything is sent.
     */
    public void fetchOnlineStatus (String email) {
        JSONObject onlinePresence = new JSONObject();
        try {
            if (!prefs.contains("profile"))
                return;
            authJson = new JSONObject();
            authJson.put("email", email);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return;
        }
        OnlineStatusFetcher fetcher = new OnlineStatusFetcher(email);
        fetcher.execute(authJson, onlinePresence);
    }

    /**
     * Leaves cachedAuth as a partial object if the stored profile cannot be read, so
     * uploadSetting's null checks will rebuild it on the next call.
     */
    private void buildCachedAuth () {
        cachedAuth = new JSONObject();
        try {
            JSONObject profile = new JSONObject(prefs.getString("profile", ""));
            cachedAuth.put("email", profile.getString("email"));
            cachedAuth.put("token", prefs.getString("token", ""));
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on a plain thread. It fetches the own profile, stamps the platform, app version and
     * push token, moves any pending "fbID" pref into it, posts it back, and stores the server's
     * reply. It then uploads contacts, downloads the own images and broadcasts. Nothing after the
     * first request runs when that request yields no "response" object.
     */
    public class ProfileRefresher implements Runnable {

        JSONObject query;

        public ProfileRefresher (JSONObject query) {
            this.query = query;
        }

        @Override
        public void run () {
            JSONObject resp = null;
            HashMap<String,String> params = new HashMap<>();
            params.put("query", query.toString());
            params.put("email", query.optString("email"));
            ApiClient client = new ApiClient(context);
            try {
                JSONObject reply = client.post("https://api.chatapp.example/get", params);
                if (reply != null)
                    resp = reply.getJSONObject("response");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            if (resp != null) {
                // A version code of 0 means the package info could not be read, and in that case
                // version stamping is skipped.
                int versionCode = 0;
                try {
                    versionCode = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                }
                try {
                    if (resp != null && versionCode != 0) {
                        // Restamping happens when the server copy has no version, an empty
                        // version, an os other than "android", or a different numeric version.
                        // Friend avatars are fetched only in the first two cases.
                        if (resp.isNull("version") || resp.getString("version").equals("") || !resp.getString("os").equals("android") || Integer.valueOf(resp.getString("version")) != versionCode) {
                            if (resp.isNull("version") || resp.getString("version").equals(""))
                                fetchFriendProfiles(resp);
                            resp.put("os", "android");
                            resp.put("version", String.valueOf(versionCode));
                            resp.put("edited", String.valueOf(Calendar.getInstance().getTimeInMillis()).trim());
                        }
                    }
                    InstanceID instanceID = InstanceID.getInstance(context);
                    try {
                        // getToken is a blocking network call. If it fails, gcm_id is not set and
                        // the update still goes ahead.
                        resp.put("gcm_id", instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null));
                        resp.put("edited", String.valueOf(Calendar.getInstance().getTimeInMillis()).trim());
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // The stored fbID is moved into the outgoing profile and removed from prefs
                    // before the update's result is known.
                    if (prefs.contains("fbID")) {
                        resp.put("fb_id", prefs.getString("fbID", ""));
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("fbID");
                        editor.apply();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    return;
                }
                params = new HashMap<>();
                params.put("query", query.toString());
                params.put("content", resp.toString());
                JSONObject reply = new ApiClient(context).post("https://api.chatapp.example/update", params);
                // If the update gets no reply, resp still holds the locally modified profile, and
                // that is what gets stored below.
                if (reply != null) {
                    try {
                        resp = reply.getJSONObject("response");
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                if (resp != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("profile", resp.toString());
                    editor.apply();
                    // These calls run on this background thread; uploadContacts queries the
                    // contacts provider and starts its own thread.
                    uploadContacts();
                    downloadAvatars("profile", false);
                    broadcastProfileChanged();
                    broadcastConnectionEstablished();
                }
            }
        }
    }

    /**
     * Fetches each given profile and stores it under its lowercased email. If a cached copy has an
     * "edited" time, the server is asked first, and a true or missing "response" means the cached
     * copy is kept. Any early return stops the remaining emails. The result is the first email, or
     * null, and onPostExecute ignores it.
     */
    private class ProfileFetchTask extends AsyncTask <String, Void, String> {

        @Override
        protected String doInBackground (String... emails) {
            JSONObject query, profile, response, authJson;
            profile = null;
            for (int i = 0; i < emails.length; i++) {
                authJson = new JSONObject();
                query = new JSONObject();
                try {
                    // A user not in prefs yields the empty default string, whose parse throws, so
                    // profile becomes null and the full fetch runs without the check.
                    profile = new JSONObject(prefs.getString(emails[i].trim().toLowerCase(Locale.US).trim(), ""));
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                    profile = null;
                }
                try {
                    authJson.put("email", emails[i].trim().toLowerCase(Locale.US).trim());
                    if (profile != null && profile.has("edited"))
                        query.put("edited", profile.getString("edited"));
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
                HashMap<String, String> params = new HashMap<>();
                params.put("query", authJson.toString());
                JSONObject reply;
                ApiClient client = new ApiClient(context);
                try {
                    if (profile != null && profile.has("edited")) {
                        HashMap<String, String> checkParams = new HashMap<>();
                        checkParams.put("query", authJson.toString());
                        checkParams.put("content", query.toString());
                        reply = client.post("https://api.chatapp.example/needsUpdate", checkParams);
                        if (reply != null) {
                            if (!reply.has("response") || reply.getBoolean("response"))
                                return null;
                        }
                        else
                            return null;
                    }
                    reply = client.post("https://api.chatapp.example/get", params);
                    if (reply != null) {
                        response = reply.getJSONObject("response");
                    }
                    else
                        return null;
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                    return null;
                }
                SharedPreferences.Editor editor = prefs.edit();
                if (response != null) {
                    profile = response;
                    // The key here is lowercased and then trimmed, which matches the lookup key
                    // above for normal emails.
                    editor.putString(emails[i].toLowerCase(Locale.US).trim(), profile.toString());
                    editor.apply();
                    downloadAvatars(emails[i].toLowerCase(Locale.US).trim(), false);
                }
                else
                    return null;
            }
            return emails[0];
        }

        @Override
        protected void onPostExecute (String email) {
        }
    }



    /**
     * Runs on each refresh. It reports last-active, clears image blobs from the stored own profile
     * and stamps the app version; with no stored profile, it first obtains one from the server. It
     * then decides whether the local copy must be pushed, and returns the profile or null for
     * onPostExecute.
     */
    private class ProfileSyncTask extends AsyncTask<JSONObject, Void, UserProfile> {

        boolean completed;

        @Override
        protected UserProfile doInBackground(JSONObject... req) {
            completed = false;
            String auth = req[0].toString();
            UserProfile ownUpdatedProfile = null;
            JSONObject ownProfile, query;
            SharedPreferences.Editor editor;
            Boolean save = false;
            int versionCode = 0;
            HashMap<String, String> params = new HashMap<>();
            params.put("query", auth);
            JSONObject response = null;
            ApiClient client = new ApiClient(context, true);
            // The reply to this request is ignored.
            client.post("https://api.chatapp.example/last_active", params);
            try {
                versionCode = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
            if (prefs.contains("profile")) {
                try {
                    ownProfile = new JSONObject(prefs.getString("profile", ""));
                    // Removes the Base64 image strings that uploadAvatar and
                    // uploadProfileBackground leave in the stored profile, and marks the profile
                    // to be pushed without them.
                    if (ownProfile.has("profile") || ownProfile.has("profileBkg")) {
                        ownProfile.remove("profile");
                        ownProfile.remove("profileBkg");
                        save = true;
                        editor = prefs.edit();
                        editor.putString("profile", ownProfile.toString());
                        editor.apply();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                ownUpdatedProfile = new UserProfile(true, "profile", prefs);
                if (versionCode != 0) {
                    String versionNum = String.valueOf(versionCode);
                    if ((!ownUpdatedProfile.getOs().equals("android")) || (!ownUpdatedProfile.getVersion().equals(versionNum))) {
                        // If the stored profile is already "android" and its version number is 86
                        // or lower, the sent-message count is reset to 0 and the stats are flagged
                        // so that a push is forced.
                        if (ownUpdatedProfile.getOs().equals("android") && Integer.valueOf(ownUpdatedProfile.getVersion()) <= 86) {
                            ownUpdatedProfile.setMsgSent(0);
                            ownUpdatedProfile.setStatsModified(true);
                        }
                        ownUpdatedProfile.setOs("android");
                        ownUpdatedProfile.setVersion(versionNum);
                        ownUpdatedProfile.setEdited(String.valueOf(Calendar.getInstance().getTimeInMillis()).trim());
                        ownUpdatedProfile.save(prefs);
                        save = true;
                    }
                }
            } else {
                // With no stored profile, the auth object is sent as both query and content to the
                // update endpoint, and the profile inside the reply is used and stored.
                params = new HashMap<>();
                params.put("query", req[0].toString());
                params.put("content", req[0].toString());
                response = client.post("https://api.chatapp.example/update", params);
                if (response != null) {
                    try {
                        ownUpdatedProfile = new UserProfile(true, response.getJSONObject("response"));
                        if (versionCode != 0) {
                            String versionNum = String.valueOf(versionCode);
                            if ((!ownUpdatedProfile.getOs().equals("android")) || (!ownUpdatedProfile.getVersion().equals(versionNum))) {
                                if (ownUpdatedProfile.getOs().equals("android") && Integer.valueOf(ownUpdatedProfile.getVersion()) <= 86) {
                                    ownUpdatedProfile.setMsgSent(0);
                                    ownUpdatedProfile.setStatsModified(true);
                                }
                                ownUpdatedProfile.setOs("android");
                                ownUpdatedProfile.setVersion(versionNum);
                                ownUpdatedProfile.setEdited(String.valueOf(Calendar.getInstance().getTimeInMillis()).trim());
                                ownUpdatedProfile.save(prefs);
                                save = true;
                            }
                        }
                        editor = prefs.edit();
                        editor.putString("profile", response.getJSONObject("response").toString());
                        editor.apply();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (ownUpdatedProfile != null) {
                // Modified stats force a push, and the flag is cleared so the stored copy does not
                // force another one.
                if(ownUpdatedProfile.isStatsModified()) {
                    save = true;
                    ownUpdatedProfile.setStatsModified(false);
                }
                // The server is asked only when nothing changed locally: a false "response" means
                // the server wants the local copy, so save becomes true.
                if (!save) {
                    try {
                        query = new JSONObject()
                                .put("edited", ownUpdatedProfile.getEdited());
                        params = new HashMap<>();
                        params.put("query", auth);
                        params.put("content", query.toString());
                        response = client.post("https://api.chatapp.example/needsUpdate", params);
                        if (response != null) {
                            if (response.has("response"))
                                save = !response.getBoolean("response");
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                if (save) {
                    // The edited time is restamped just before the push so that the local and
                    // server copies carry the same value.
                    ownUpdatedProfile.setEdited(String.valueOf(Calendar.getInstance().getTimeInMillis()));
                    ownUpdatedProfile.save(prefs);
                    params = new HashMap<>();
                    params.put("query", auth);
                    params.put("content", ownUpdatedProfile.toJsonString());
                    client.post("https://api.chatapp.example/update", params);
                }
                // Set only after a profile was obtained and handled, so the cancel handlers show
                // the timeout toast only when cancellation came before that point.
                completed = true;
            }
            return ownUpdatedProfile;
        }

        @Override
        protected void onPostExecute (UserProfile resp) {
            // Runs on the main thread after doInBackground. A null result, meaning no profile was
            // obtained, leads to no downloads or broadcast.
            if (resp != null) {
                downloadAvatars("profile", false);
                broadcastConnectionEstablished();
            }
        }

        @Override
        protected void onCancelled(UserProfile profile) {
            if (!completed) {
                Toast toast = Toast.makeText(context, R.string.timeout, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 200);
                toast.show();
            }
        }

        @Override
        protected void onCancelled() {
            if (!completed) {
                Toast toast = Toast.makeText(context, R.string.timeout, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 200);
                toast.show();
            }
        }
    }

    /**
     * Runs on a plain thread. It posts the phone list, then collects server matches from the phone
     * list and general suggestions into the stored suggestions set, skipping the own email,
     * friends and hidden users. It saves that set and starts ContactSyncTask for every suggestion.
     */
    private class ContactListSyncer implements Runnable {

        JSONObject query;
        JSONObject contacts;

        public ContactListSyncer (JSONObject query, JSONObject contacts) {
            this.query = query;
            this.contacts = contacts;
        }

        @Override
        public void run() {
            if (prefs.contains("profile")) {
                JSONObject response;
                HashMap<String, String> params = new HashMap<>();
                params.put("query", query.toString());
                params.put("contacts", contacts.toString());
                ApiClient client = new ApiClient(context);
                // The same contacts payload goes to two endpoints, and both replies are ignored.
                client.post("https://api.chatapp.example/updateContactFromPhoneListNew", params);
                client.post("https://api.chatapp.example/updateContactFull", params);
                UserProfile ownProfile = new UserProfile(true, prefs.getString("profile", ""));
                HashSet<String> friendContacts = new HashSet<>();
                // The set starts from the suggestions already stored, so entries build up across
                // runs.
                HashSet<String> recommended = ContactPrefs.getSet(prefs, ContactPrefs.suggestKey);
                HashSet<String> bannedContacts = ContactPrefs.getSet(prefs, ContactPrefs.hideKey);
                if (!ownProfile.getFriends().equals(""))
                    Collections.addAll(friendContacts, ownProfile.getFriends().split(","));
                HashSet<String> phoneListMatches = new HashSet<>();
                try {
                    params = new HashMap<>();
                    params.put("query", query.toString());
                    params.put("content", "");
                    response = client.post("https://api.chatapp.example/getContactFromPhoneList", params);
                    // A missing reply ends the run before suggestions are saved or synced.
                    if (response == null)
                        return;
                    // Phone-list matches go both to recommended and to phoneListMatches. Only
                    // phoneListMatches later gets phone-number mapping.
                    if (response.has("res") && response.getBoolean("res")) {
                        JSONArray array = response.getJSONArray("response");
                        for (int i = 0; i < array.length(); i++)
                            if (!array.getString(i).trim().toLowerCase(Locale.CANADA).equals(ownProfile.getEmail()) && !friendContacts.contains(array.getString(i).trim().toLowerCase(Locale.CANADA)) && !bannedContacts.contains(array.getString(i).trim().toLowerCase(Locale.CANADA))) {
                                recommended.add(array.getString(i));
                                phoneListMatches.add(array.getString(i));
                            }
                    }
                    // Reuses the params from the phone-list request, so "content" is empty here as
                    // well.
                    response = client.post("https://api.chatapp.example/getSuggestedFriends", params);
                    if (response != null && response.has("res") && response.getBoolean("res")) {
                        JSONArray array = response.getJSONArray("response");
                        for (int i = 0; i < array.length(); i++) {
                            if (!array.getString(i).trim().toLowerCase(Locale.CANADA).equals(ownProfile.getEmail()) && !friendContacts.contains(array.getString(i).trim().toLowerCase(Locale.CANADA)) && !bannedContacts.contains(array.getString(i).trim().toLowerCase(Locale.CANADA)))
                                recommended.add(array.getString(i));
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // Saves the comma-joined set even when a JSONException ended collection early, so
                // entries gathered before the error are kept.
                String recom = recommended.toString().replace("[", "").replace("]", "").replace(" ", "");
                ContactPrefs.putEntry(prefs, ContactPrefs.suggestKey, recom);
                ChangeNotifier.notifyUpdate(context);
                broadcastConnectionEstablished();
                syncContacts(recommended, phoneListMatches);
            }
        }
    }

    /**
     * The suggestions half of ContactListSyncer on its own: no phone list is posted and no
     * phone-book mapping follows.
     */
    private class SuggestedFriendsLoader implements Runnable {

        JSONObject query;

        public SuggestedFriendsLoader (JSONObject query) {
            this.query = query;
        }

        @Override
        public void run() {
            if (prefs.contains("profile")) {
                JSONObject resp;
                UserProfile ownProfile = new UserProfile(true, prefs.getString("profile", ""));
                HashSet<String> friendContacts = new HashSet<>();
                HashSet<String> recommended = ContactPrefs.getSet(prefs, ContactPrefs.suggestKey);
                HashSet<String> bannedContacts = ContactPrefs.getSet(prefs, ContactPrefs.hideKey);
                if (!ownProfile.getFriends().equals(""))
                    Collections.addAll(friendContacts, ownProfile.getFriends().split(","));
                try {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("query", query.toString());
                    params.put("content", "");
                    resp = new ApiClient(context).post("https://api.chatapp.example/getSuggestedFriends", params);
                    if (resp != null && resp.has("res") && resp.getBoolean("res")) {
                        JSONArray array = resp.getJSONArray("response");
                        for (int i = 0; i < array.length(); i++) {
                            if (!array.getString(i).trim().toLowerCase(Locale.CANADA).equals(ownProfile.getEmail()) && !friendContacts.contains(array.getString(i).trim().toLowerCase(Locale.CANADA)) && !bannedContacts.contains(array.getString(i).trim().toLowerCase(Locale.CANADA)))
                                recommended.add(array.getString(i));
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                String recom = recommended.toString().replace("[", "").replace("]", "").replace(" ", "");
                ContactPrefs.putEntry(prefs, ContactPrefs.suggestKey, recom);
                ChangeNotifier.notifyUpdate(context);
                broadcastConnectionEstablished();
                syncContacts(recommended, null);
            }
        }
    }

    /**
     * Fetches profiles for the given emails one by one, skipping any fetched in the last 30
     * seconds and any whose cached "edited" time the server accepts. Each new profile is stored
     * with a per-contact notification and a counted avatar download. Afterwards, emails that also
     * appear in phoneContacts are mapped to numbers found in the device phone book.
     */
    private class ContactSyncTask extends AsyncTask<String, Void, String> {

        HashSet<String> emails;
        HashSet<String> phoneContacts;

        public ContactSyncTask (HashSet<String> emails, HashSet<String> phoneContacts) {
            this.emails = emails;
            this.phoneContacts = phoneContacts;
        }

        @Override
        protected String doInBackground (String... ignore) {
            JSONObject query, profile, response, authJson;
            // The counter is reset at the start, which drops any count left by downloads from an
            // earlier sync.
            syncInProgress = true;
            pendingDownloads = 0;
            HashMap<String, String> params;
            HashMap<String, String> contactPhones = new HashMap<>();
            for (String targetEmail: emails) {
                targetEmail = targetEmail.toLowerCase(Locale.US).trim();
                long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
                if (lastFetchTimes.containsKey(targetEmail) && currentTimeInMillis < lastFetchTimes.get(targetEmail))
                    continue;
                // The gate is set before the fetch, so a failed fetch also blocks retries for 30
                // seconds.
                lastFetchTimes.put(targetEmail, currentTimeInMillis + 30000);
                authJson = new JSONObject();
                query = new JSONObject();
                profile = null;
                try {
                    if (prefs.contains(targetEmail))
                        profile = new JSONObject(prefs.getString(targetEmail, ""));
                    else profile = null;
                    authJson.put("email", targetEmail);
                    if (profile != null && profile.has("edited"))
                        query.put("edited", profile.getString("edited"));
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
                params = new HashMap<>();
                params.put("query", authJson.toString());
                JSONObject reply;
                ApiClient client = new ApiClient(context);
                try {
                    if (profile != null && profile.has("edited")) {
                        HashMap<String, String> checkParams = new HashMap<>();
                        checkParams.put("query", authJson.toString());
                        checkParams.put("content", query.toString());
                        reply = client.post("https://api.chatapp.example/needsUpdate", checkParams);
                        if (reply != null) {
                            // A true or missing "response" means the cached copy is kept and
                            // nothing is downloaded for this user.
                            if (!reply.has("response") || reply.getBoolean("response"))
                                continue;
                        }
                        else
                            continue;
                    }
                    reply = client.post("https://api.chatapp.example/get", params);
                    if (reply != null) {
                        response = reply.getJSONObject("response");
                    }
                    else
                        continue;
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                    continue;
                }
                SharedPreferences.Editor editor = prefs.edit();
                if (response != null) {
                    editor.putString(targetEmail, response.toString());
                    editor.apply();
                    ChangeNotifier.notifyUpdate(context, prefs, targetEmail);
                    // A counted download raises pendingDownloads before its thread starts, so
                    // AvatarDownloader can tell when the last one has begun.
                    downloadAvatars(targetEmail, true);
                }
            }
            if (phoneContacts != null && phoneContacts.size() > 0) {
                String normalizedPhone;
                for (String targetEmail: emails) {
                    targetEmail = targetEmail.toLowerCase(Locale.US).trim();
                    if (phoneContacts.contains(targetEmail)) {
                        UserRecord record = new UserRecord(targetEmail, prefs, false);
                        // The number is tried with its country code first and then alone. For
                        // example, with code "1" and number "5550100", "15550100" is looked up,
                        // then "5550100"; the form that matched becomes the map key.
                        normalizedPhone = record.getCountryCode() + record.getNumber();
                        boolean inCellPhoneBook = isContact(normalizedPhone);
                        if (!inCellPhoneBook) {
                            normalizedPhone = record.getNumber();
                            inCellPhoneBook = isContact(normalizedPhone);
                        }
                        if (inCellPhoneBook)
                            contactPhones.put(normalizedPhone, targetEmail);
                    }
                }
                if (contactPhones.size() > 0) {
                    // HashMap.toString gives "{k=v, k2=v2}", which becomes "k=v,k2=v2". This
                    // replaces the whole stored mapping, but only when at least one number
                    // matched.
                    String cp = contactPhones.toString().replace("{", "").replace("}", "").replace(" ", "");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("phone beam contact", cp);
                    editor.apply();
                }
            }
            // Downloads started during this sync may still be queued. The one that brings the
            // counter to 0 after this point sends the final broadcast.
            syncInProgress = false;
            return null;
        }

        @Override
        protected void onPostExecute(String email) {
            // Broadcasts after every sync, including one in which every email was skipped.
            broadcastConnectionEstablished();
        }
    }

    /**
     * Downloads the listed image types for one profile using conditional GET requests. Each new
     * body is written to a temporary file and then renamed to its final name. The profile is saved
     * only if every type succeeded, and the right broadcasts are sent afterwards.
     */
    public class AvatarDownloader implements Runnable {

        UserProfile profile;
        ArrayList<String> keys;
        boolean incrementPendingTask;

        public AvatarDownloader (UserProfile profile, ArrayList<String> keys, boolean incrementPendingTask) {
            this.profile = profile;
            this.keys = keys;
            this.incrementPendingTask = incrementPendingTask;
        }

        @Override
        public void run() {
            // Sync-driven downloads count themselves down here against the increment in
            // downloadAvatars.
            if (incrementPendingTask)
                pendingDownloads--;
            int prefixVal = profile.getId();
            // The numeric id is split into three zero-padded groups of three digits for the path.
            // For example, id 12345678 gives "012", "345" and "678", so the path ends in
            // "/012/345/678/original_12345678.jpg".
            String pre1 = String.format("%03d", (prefixVal / 1000000) % 1000);
            String pre2 = String.format("%03d", (prefixVal / 1000) % 1000);
            String pre3 = String.format("%03d", prefixVal % 1000);
            boolean updateFailure = false;
            String key;
            String imageUrl;
            File dir;
            URL url;
            HttpURLConnection connection = null;

            for(String imageType: keys) {
                imageUrl = "https://s3.amazonaws.com/chatapp-media/" + imageType + "/" + pre1 + "/" + pre2 + "/" + pre3 + "/" + "original_" + String.valueOf(prefixVal) + ".jpg";
                try {
                    url = new URL(imageUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(15000);
                    // The stored ETag and Last-Modified values make the request conditional. A 304
                    // reply skips this type and leaves the existing file in place.
                    key = profile.getAvatarEtag(imageType);
                    if (key != null && key.length() != 0)
                        connection.addRequestProperty("If-None-Match", key);
                    key = profile.getAvatarLastModified(imageType);
                    if (key != null && key.length() != 0)
                        connection.addRequestProperty("If-Modified-Since", key);
                    connection.connect();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        connection.disconnect();
                        continue;
                    }
                    // The new validators are kept in the profile object, but they reach prefs only
                    // through the save below.
                    profile.setEtag(imageType, connection.getHeaderField("ETag"));
                    profile.setLastModified(imageType, connection.getHeaderField("Last-Modified"));
                    // External storage is preferred; uploadAvatar and uploadProfileBackground read
                    // only the external path.
                    if (AppUtils.isExternalStorageMounted())
                        dir = new File(context.getExternalFilesDir(null) + "/beam" + "/" + "profiles" + "/");
                    else
                        dir = new File(context.getFilesDir() + "/beam" + "/" + "profiles" + "/");
                    dir.mkdirs();
                    // Writing to a temporary name first means the final file name appears only
                    // after the whole body has been written.
                    key = new File(dir, "tmp_" + prefixVal + "_" + imageType + ".jpg").getAbsolutePath();
                    InputStream inputStream = connection.getInputStream();
                    File tmp = new File(key);
                    OutputStream outStream = new FileOutputStream(tmp);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1)
                        outStream.write(buffer, 0, len);
                    outStream.flush();
                    outStream.close();
                    File newFile = new File(dir, prefixVal + "_" + imageType + ".jpg");
                    tmp.renameTo(newFile);
                    // Picasso's cache entry for the file is invalidated so the new image is loaded
                    // instead of the cached one.
                    Picasso.with(context).invalidate(newFile);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    updateFailure = true;
                }
            }
            // After any failure nothing is saved, so the validators of types that did succeed are
            // not stored either, and all types are requested in full next time.
            if (!updateFailure)
                profile.save(prefs);
            if (profile.local)
                broadcastProfileChanged();
            // Uncounted downloads always broadcast. A counted one broadcasts only when no counted
            // download is still waiting to start and the sync loop has ended.
            if (!incrementPendingTask)
                broadcastConnectionEstablished();
            else if (pendingDownloads == 0 && !syncInProgress)
                broadcastConnectionEstablished();
        }
    }

    /**
     * Posts the auth and turns the reply's "response" text into presence entries. Each
     * comma-separated item is parsed by PresenceStatus, and the valid entries replace the stored
     * online contacts.
     */
    private class OnlineStatusFetcher extends AsyncTask<JSONObject, Void, JSONObject> {

        String email;

        public OnlineStatusFetcher (String email) {
            this.email = email;
        }

        @Override
        protected JSONObject doInBackground(JSONObject... content) {
            JSONObject answer = null;
            String query;
            HashMap <String, String> params = new HashMap<>();
            query = content[0].toString();
            params.put("query", query);
            ApiClient client = new ApiClient(context);
            answer = client.post("https://api.chatapp.example/getOnline", params);
            if (answer != null)
                return answer;
            else
                return null;
        }

        @Override
        protected void onPostExecute (JSONObject resp) {
            if (resp != null) {
                try {
                    String statusStr = null;
                    statusStr = resp.getString("response");
                    if (statusStr != null) {
                        // Brackets and quotes are removed before splitting, so the array text
                        // ["a","b"] gives the items a and b.
                        statusStr = statusStr.replace("[", "").replace("]", "").replace("\"", "");
                        String inputStatus[] = statusStr.split(",");
                        PresenceStatus status;
                        JSONArray newContacts = new JSONArray();
                        for (String s : inputStatus) {
                            status = new PresenceStatus();
                            if (status.parseStatus(s))
                                newContacts.put(status.toJson());
                        }
                        // An empty result keeps the previously stored online list.
                        if (newContacts.length() > 0)
                            ContactPrefs.setOnlineContacts(PreferenceManager.getDefaultSharedPreferences(context), newContacts);
                    }
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // These run even when reading the reply failed, as long as some reply arrived.
                PrefsCache.getInstance(context).reloadSeenTimes();
                broadcastConnectionEstablished();
            }
            return;
        }
    }

    /**
     * Posts last-active with the query alone, then adds the presence payload to the same map and
     * posts it to the online endpoint. Both replies are ignored.
     */
    private class OnlinePresenceUpdater extends AsyncTask<JSONObject, Void, Void> {

        @Override
        protected Void doInBackground(JSONObject... content) {
            String query;
            HashMap <String, String> params = new HashMap<>();
            query = content[0].toString();
            params.put("query", query);
            ApiClient client = new ApiClient(context);
            client.post("https://api.chatapp.example/last_active", params);
            // The same map is reused, so the second request carries the query plus the content.
            params.put("content", content[1].toString());
            client.post("https://api.chatapp.example/updateOnline", params);
            return null;
        }

        @Override
        protected void onPostExecute (Void resp) {
            return;
        }
    }

    /**
     * Posts both passwords, trimmed, and returns the server's "response" text, or "" when there is
     * no reply or no such field.
     */
    private class PasswordChangeTask extends AsyncTask<JSONObject, Void, String> {
        @Override
        protected String doInBackground(JSONObject... content) {
            JSONObject response;
            String query;
            String responseContent = "";
            HashMap <String, String> params = new HashMap<>();
            query = content[0].toString();
            params.put("query", query);
            try {
                params.put("newpass", content[1].getString("newpass").trim());
                params.put("oldpass", content[2].getString("oldpass").trim());
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
            response = new ApiClient(context).post("https://api.chatapp.example/api/resetpass/chg_pwd", params);
            if (response != null) {
                try {
                    responseContent = response.getString("response");
                }
                catch (JSONException ex) {
                     ex.printStackTrace();
                }
            }
            return responseContent;
        }

        @Override
        protected void onPostExecute (String resp) {
            if (resp != null) {
                // The raw reply text is shown unless it is one of the two known statuses, which
                // use localized strings instead.
                Toast toast = Toast.makeText(context, resp, Toast.LENGTH_LONG);
                if (resp.equals(doneStatus))
                    toast = Toast.makeText(context, R.string.rd_done, Toast.LENGTH_LONG);
                else if (resp.equals(incorrectPasswordStatus))
                    toast = Toast.makeText(context, R.string.rd_incorrect_password, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 200);
                toast.show();
            }
        }
    }

    /**
     * Posts a partial profile update and ignores the result. doInBackground returns null in every
     * case, and no onPostExecute is defined.
     */
    private class ProfileUpdateTask extends AsyncTask<JSONObject, Void, Object> {

        @Override
        protected JSONObject doInBackground(JSONObject... content) {
            JSONObject response = null;
            String query;
            HashMap <String, String> params = new HashMap<>();
            query = content[0].toString();
            params.put("query", query);
            params.put("content", content[1].toString());
            response = new ApiClient(context).post("https://api.chatapp.example/update", params);
            if (response != null) {
                try {
                    response.getJSONObject("response");
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Posts the new username. The reply text decides which toast appears, and only a "done" reply
     * writes the name into the local profile.
     */
    private class UsernameUpdateTask extends AsyncTask<JSONObject, Void, JSONObject> {

        String username;

        public UsernameUpdateTask (String username) {
            this.username = username;
        }

        @Override
        protected JSONObject doInBackground(JSONObject... content) {
            JSONObject response = null;
            String query;
            HashMap <String, String> params = new HashMap<>();
            query = content[0].toString();
            params.put("query", query);
            params.put("content", content[1].toString());
            response = new ApiClient(context).post("https://api.chatapp.example/updateUsername", params);
            return response;
        }

        @Override
        protected void onPostExecute (JSONObject resp) {
            if (resp != null) {
                String responseMessage = null;
                try {
                    responseMessage = resp.getString("response");
                    if (responseMessage.equals(doneStatus)) {
                        Toast toast = Toast.makeText(context, R.string.done, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, 200);
                        toast.show();
                    } else if (responseMessage.equals("overlimit")) {
                        Toast toast = Toast.makeText(context, R.string.pref_username_overlimit, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, 200);
                        toast.show();
                    } else {
                        Toast toast = Toast.makeText(context, responseMessage, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, 200);
                        toast.show();
                    }
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // The local profile is updated only after the server has accepted the change.
                if (responseMessage != null && responseMessage.equals(doneStatus)) {
                    try {
                        resp = new JSONObject(prefs.getString("profile", ""));
                        resp.put("username", username);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("profile", resp.toString());
                        editor.apply();
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return;
        }
    }

    /**
     * Posts the full profile given to updateProfile, after stripping and stamping fields. The auth
     * and cached auth are then reset on the main thread.
     */
    private class ProfileSaveTask extends AsyncTask<JSONObject, Void, Void> {

        @Override
        protected Void doInBackground(JSONObject... content) {
            JSONObject profile = content[1];
            if (profile != null) {
                HashMap<String, String> params = new HashMap<>();
                // The query is the auth that updateProfile passed.
                params.put("query", content[0].toString());
                ApiClient client = new ApiClient(context);
                try {
                    // Removes "_id" and "friends_contacts" from the outgoing profile, clears its
                    // push id, and stamps a new edited time before it is sent.
                    profile.remove("_id");
                    if (profile.has("friends_contacts"))
                        profile.remove("friends_contacts");
                    profile.put("gcm_id", "");
                    profile.put("edited", String.valueOf(Calendar.getInstance().getTimeInMillis()));
                    params.put("content", profile.toString());
                    client.post("https://api.chatapp.example/update", params);
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        /**
         * authJson and cachedAuth are emptied on the main thread, where the auth objects are
         * built, so uploadSetting rebuilds its credentials on the next call.
         */
        @Override
        protected void onPostExecute(Void result) {
            authJson = new JSONObject();
            cachedAuth = new JSONObject();
        }
    }
}
