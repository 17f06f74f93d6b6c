/*
 * Hosts the main tabbed screen after login. onCreate checks the cached credentials, consumes
 * leftover registration data, builds the pager, sends push tags and may add a friend from a
 * scanned QR code, then prepares the default Realm. onResume and onPause bracket each foreground
 * period. Resume records the start time, starts and binds the network service, and replays a
 * pending action from the intent or from preferences. Pause adds the elapsed seconds to a running
 * total, stops sync, and unbinds and stops the service. The service connection fills the shared
 * boundService and networkService fields that pause later uses, and two AsyncTasks fetch a push
 * token and look up a friend off the main thread.
 */
package com.elrelio.beam;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ApiClient;
import app.util.AppUtils;

import com.elrelio.beam.broadcast.OneSignalNotificationHandler;
import com.elrelio.beam.data.OwnProfile;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.iid.InstanceID;
import com.onesignal.OneSignal;

import io.realm.exceptions.RealmMigrationNeededException;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import pagerslidingtabstrip.PagerSlidingTabStrip;

public class InAppActivity extends android.support.v7.app.AppCompatActivity {

    boolean pendingFlag = false;
    /**
     * Set in onServiceConnected: true when the bound connection reports it is not connected, false
     * otherwise.
     */
    boolean needsRegistration = false;
    String logTag = "Beam_App";

    private MainPagerAdapter pagerAdapter;
    private ViewPager pager;
    PagerSlidingTabStrip tabStrip;
    private JSONObject profileJson;
    private SharedPreferences prefs;
    /**
     * Static, so it outlives this instance; onPause calls stopSync on it only if a connection has
     * been made at least once.
     */
    private static NetworkService.LocalBinder boundService;
    public MqttConnection networkService;
    /**
     * Set by onResume so that onServiceConnected knows the binding came from a resume. It is
     * cleared only after a connect is actually requested.
     */
    boolean resumed = false;
    AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Wall-clock time of the last onResume; onPause subtracts it to get the seconds spent in the
     * foreground.
     */
    long startTimeMillis;
    TextView titleView;
    Context context = this;

    /**
     * Indexed by pager position to set the toolbar title. Index 2, the chat tab, is the page shown
     * first and matches the initial title.
     */
    int[] tabTitles = {R.string.ia_discover, R.string.ia_friend, R.string.ia_beamchat, R.string.action_settings};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inapp_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tb_inapp);
        setSupportActionBar(toolbar);
        // The toolbar's own title is blanked, and titleView in the layout shows the current tab
        // name instead.
        getSupportActionBar().setTitle("");
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.ia_beamchat);

        boolean fromQR = getIntent().hasExtra("fromQR");
        CredentialStore cs = new CredentialStore(InAppActivity.this);
        prefs = PreferenceManager.getDefaultSharedPreferences(InAppActivity.this);
        // Without credentials, all preferences are wiped and "first time" is set, so the next
        // launch starts over. The network service is also stopped and the screen closes.
        if (cs.loadLoginCache() == null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.putBoolean("first time", true);
            editor.apply();
            stopService(new Intent(this, NetworkService.class));
            finish();
            return;
        }

        final ProfileSync profileSync = ProfileSync.getInstance(InAppActivity.this);
        // regInfo is consumed here and removed at the end of this block, so this work runs once
        // per saved regInfo.
        if (prefs.contains("regInfo")) {
            // An avatar saved under the generic name is renamed to carry the user's numeric id and
            // uploaded only if the rename succeeds; for example, id 42 gives 42_avatars.jpg.
            File avatarForRename = new File(getExternalFilesDir(null) + "/beam/profiles/my_avatars.jpg");
            if (avatarForRename.exists()) {
                try {
                    profileJson = new JSONObject(prefs.getString("profile", ""));
                    String myID = String.valueOf(profileJson.getInt("id"));
                    if ( avatarForRename.renameTo(new File(getExternalFilesDir(null) + "/beam/profiles/" + myID + "_avatars.jpg")) ) {
                        profileSync.uploadAvatar();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                JSONObject regInfo = new JSONObject(prefs.getString("regInfo", ""));
                // A missing or null verified field leaves the profile as it is; only an explicit
                // true marks it verified.
                if (!regInfo.isNull("verified")) {
                    boolean verified = regInfo.getBoolean("verified");
                    if(verified) {
                        profileSync.markVerified();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Removed even when parsing failed above, so a malformed regInfo is not processed
            // again.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("regInfo");
            editor.apply();
        }

        Tracker tracker = ((InitApplication) getApplication()).getTracker(InitApplication.TrackerName.APP_TRACKER); //Google Analytics - app track - screen category
        tracker.setScreenName("Contact_list");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Keeps up to four pages on each side of the current one alive, so swiping between the
        // four titled tabs does not recreate them.
        pager.setOffscreenPageLimit(4);

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setViewPager(pager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // position indexes tabTitles directly, so the adapter must not offer more pages
                // than the array has entries; the title is shown upper-case.
                titleView.setText(getString(tabTitles[position]).toUpperCase());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Called after the listener is added, so onPageSelected runs for the chat tab and the
        // title takes its upper-case form.
        pager.setCurrentItem(2);

        OneSignal.init(this, "YOUR_GCM_SENDER_ID", "YOUR_ONESIGNAL_APP_ID", new OneSignalNotificationHandler());

        // True only when the stored profile has a non-empty gcm_id; a profile that fails to parse
        // leaves it false.
        boolean hasGcm = false;
        try {
            profileJson = new JSONObject(prefs.getString("profile", ""));
            if ( !profileJson.isNull("gcm_id") && !profileJson.getString("gcm_id").equals("") ) {
                hasGcm = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no token yet, one is fetched in the background, and the task writes it back into
        // profileJson and the stored profile.
        if (!hasGcm && profileJson != null) {
            new GcmTokenTask().execute();
        }

        // Previously sent tags are resent only when the language or the friend count has changed.
        // Otherwise the branch below builds and sends the full tag set once OneSignal reports its
        // ids.
        if (prefs.contains("OneSignal") && hasGcm) {
            try {
                JSONObject prevData = new JSONObject(prefs.getString("OneSignal", ""));

                boolean updated = false;
                // Only keys already present in the saved tag data are compared, so a missing
                // locale or friends key is never added here.
                if ( prevData.has("locale") && !prevData.getString("locale").equals(Locale.getDefault().getLanguage()) ) {
                    prevData.put("locale", Locale.getDefault().getLanguage());
                    updated = true;
                }

                int currentFrdCount = 0;
                // friends is a comma-separated list; for example, a,b,c where b equals BOT_EMAIL
                // gives 3 - 1 = 2.
                String[] friends = profileJson.getString("friends").split(",");
                currentFrdCount = friends.length;
                // the bot account is not counted as a friend
                for (String frd : friends) {
                    if ( frd.equals(AppConstants.BOT_EMAIL) ) {
                        currentFrdCount--;
                        break;
                    }
                }
                if ( prevData.has("friends") && currentFrdCount != prevData.getInt("friends") ) {
                    prevData.put("friends", currentFrdCount);
                    updated = true;
                }

                // The tags are sent and the cached copy saved together, so the next launch
                // compares against what was last sent.
                if (updated) {
                    OneSignal.sendTags(prevData);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("OneSignal", prevData.toString());
                    editor.apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (profileJson != null) {
                // Runs later, once OneSignal has ids, and reads prefs and profileJson from the
                // activity at that time.
                OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
                    @Override
                    public void idsAvailable(String playerId, String registrationId) {
                        // A null registrationId means there is no push registration yet, and
                        // nothing is sent or stored.
                        if (registrationId != null) {
                            try {
                                JSONObject data = new JSONObject();
                                JSONObject prevData = new JSONObject();
                                if (prefs == null) {
                                    prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                }
                                // The email comes from the freshly parsed stored profile, while
                                // country and friends come from profileJson.
                                JSONObject profile = new JSONObject(prefs.getString("profile", ""));
                                String email = profile.getString("email");
                                data.put("email", email);
                                data.put("GCM id", registrationId);
                                if (!profileJson.isNull("country_code")) {
                                    data.put("country", profileJson.getString("country_code"));
                                }
                                int currentFrdCount = 0;
                                String[] friends = profileJson.getString("friends").split(",");
                                currentFrdCount = friends.length;
                                for (String frd : friends) {
                                    if ( frd.equals(AppConstants.BOT_EMAIL) ) {
                                        currentFrdCount--;
                                        break;
                                    }
                                }
                                // The sent tags include email, token and country, but only friends
                                // and locale are cached, since those are the two values the resend
                                // branch compares.
                                data.put("friends", currentFrdCount);
                                data.put("locale", Locale.getDefault().getLanguage());
                                prevData.put("friends", currentFrdCount);
                                prevData.put("locale", Locale.getDefault().getLanguage());
                                OneSignal.sendTags(data);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("OneSignal", prevData.toString());
                                // A leftover OneSignal registered flag is dropped once the tags
                                // are stored.
                                if (prefs.contains("OneSignal registered")) {
                                    editor.remove("OneSignal registered");
                                }
                                editor.apply();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }

        if (fromQR) {
            String hexIdString = getIntent().getStringExtra("frdIDCode");
            // A missing or blank code skips adding a friend.
            if (hexIdString != null && !hexIdString.trim().equals("")) {
                int scannedId = AppUtils.decodeUserId(hexIdString);
                // Stays -1 if the profile has no id, so any scanned id is then treated as another
                // user.
                int myId = -1;
                try {
                    myId = profileJson.getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Scanning one's own code does not add oneself as a friend.
                if (myId != scannedId) {
                    new FriendAddTask().execute(scannedId);
                }
            }
        }

        try {
            if (profileJson != null) {
                String currentOS = profileJson.getString("os");
                // Only profiles recorded as android with version 95 or lower probe the Realm. A
                // non-numeric version throws NumberFormatException, which is caught below.
                if ( currentOS.equals("android") ) {
                    int appVersion = Integer.valueOf(profileJson.getString("version"));
                    if ( appVersion <= 95 ) {
                        io.realm.RealmConfiguration config;

                        // older installs may hold a Realm that needs deleting before use
                        try {
                            // Opening and closing the default instance is a probe: a schema
                            // mismatch throws, and the stored file is then deleted using a
                            // version-0 config.
                            io.realm.Realm.getDefaultInstance().close();
                        } catch (RealmMigrationNeededException ex) {
                            config = new io.realm.RealmConfiguration.Builder(context).schemaVersion(0L).build();
                            io.realm.Realm.deleteRealm(config);
                        }
                    }
                }
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The default configuration is set again after any deletion, so later getDefaultInstance
        // calls open a version-0 Realm.
        io.realm.RealmConfiguration realmConfig = new io.realm.RealmConfiguration.Builder(context).schemaVersion(0L).build();
        io.realm.Realm.setDefaultConfiguration(realmConfig);

        // coverToRealm marks a one-time import of all history. It is set only after
        // importAllHistory returns, so an import that throws runs again on the next launch.
        if (!prefs.getBoolean("coverToRealm", false)) {
            cs.importAllHistory();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("coverToRealm", true);
            editor.apply();
        }
    }

    /**
     * Returns the tab view at position from the strip's container, or null if the strip or its
     * container is not ready; getChildAt also gives null for an out-of-range position.
     */
    public View getTabView(int position) {
        if (tabStrip!=null && tabStrip.getTabsContainer()!=null) {
            return tabStrip.getTabsContainer().getChildAt(position);
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes results on to the superclass, which forwards them to hosted fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        resumed = true;
        startTimeMillis = Calendar.getInstance().getTimeInMillis();
        // The Facebook SDK is initialized here if it is not already, before app activation is
        // logged.
        if ( !FacebookSdk.isInitialized() ) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
        AppEventsLogger.activateApp(InAppActivity.this, "YOUR_FACEBOOK_APP_ID");
        super.onResume();
        // Read elsewhere through InitApplication.isInForeground; onPause clears it.
        InitApplication.setInForeground();

        OneSignalNotificationHandler handler = OneSignalNotificationHandler.getInstance();
        if (handler != null) {
            // The handler gets this context while the activity is in front, and onPause resets it
            // to null.
            handler.init(context);
        }
        OneSignal.onResumed();

        Intent connIntent = new Intent(context, NetworkService.class);
        // Started before binding so the service also runs as a started service, not only for as
        // long as it is bound.
        if (!AppUtils.isServiceRunning(context, NetworkService.class)) {
            context.startService(connIntent);
        }
        bindService(connIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // An action in the intent takes precedence over one saved in preferences. handleAction
        // removes both, so each action is handled once.
        if (getIntent().hasExtra("action")) {
            String action = getIntent().getStringExtra("action");
            String link = null;
            if (this.getIntent().hasExtra("link")) {
                link = this.getIntent().getStringExtra("link");
            }
            handleAction(action, link);
        } else if (prefs.contains("action")) {
            String action = prefs.getString("action", "");
            // Saved link actions have the form link_action;target, split at the first semicolon
            // only, so a target containing semicolons stays intact. Without a semicolon nothing is
            // handled and the saved action remains.
            if (action.startsWith("link_action")) {
                String[] actionLink = action.split(";", 2);
                if (actionLink.length == 2) {
                    action = actionLink[0];
                    String link = actionLink[1];
                    handleAction(action, link);
                }
            } else {
                handleAction(action, null);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Marks the user offline whenever the activity stops being visible.
        ProfileSync.getInstance(InAppActivity.this).setOnline(false);
    }

    @Override
    protected void onPause() {
        InitApplication.clearInForeground();
        // Elapsed foreground time in whole seconds; for example, resuming at 10,000 ms and pausing
        // at 73,500 ms adds 63 to time_in_app.
        int time = (int) ((Calendar.getInstance().getTimeInMillis() - startTimeMillis) / 1000);
        // This local prefs shadows the field for the rest of the method.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int totalTime = time + prefs.getInt("time_in_app", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("time_in_app", totalTime);

        editor.apply();
        super.onPause();
        // A NullPointerException from OneSignal.onPaused is logged and ignored, so the rest of
        // pause still runs.
        try {
            OneSignal.onPaused();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        OneSignalNotificationHandler handler = OneSignalNotificationHandler.getInstance();
        if (handler != null) {
            handler.init(null);
        }
        // boundService is null only before the first connection; after that it keeps the last
        // binder.
        if (boundService != null) {
            boundService.stopSync();
        }
        // Matches the bindService in onResume, and together with stopService ends the service
        // while the activity is away.
        unbindService(serviceConnection);
        Intent connIntent = new Intent(this, NetworkService.class);
        context.stopService(connIntent);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder supplies the connection manager, and its connection state decides
            // needsRegistration.
            boundService = (NetworkService.LocalBinder) service;
            networkService = boundService.getManager();
            if (!networkService.isConnected()) {
                needsRegistration = true;
            } else {
                needsRegistration = false;
            }
            // A reconnect is forced only after a resume, and resumed is cleared only when a
            // connect was requested.
            if (resumed) {
                if (!networkService.isConnected()) {
                    networkService.connect(true);
                    resumed = false;
                }
            }
            // Sync starts on every connection and is stopped again in onPause.
            boundService.startSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Clears both the stored action and the intent action first, so each one runs once even if it
     * opens another screen, then dispatches on the action string. Unknown actions, and the chat
     * and rating-reminder actions, do nothing beyond the clearing.
     */
    void handleAction(String action, String link) {
        if (prefs.contains("action")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("action");
            editor.apply();
        }

        getIntent().removeExtra("action");

        if (action.equals("invite_friend_action")) {
            // Invite opens the first tab.
            pager.setCurrentItem(0);
        } else if ( action.equals("start_chat_action") ) {

        } else if ( action.equals("share_action") ) {
            Tracker tracker = ((InitApplication) getApplication()).getTracker(InitApplication.TrackerName.APP_TRACKER);
            tracker.setScreenName("share via social media or others");
            tracker.send(new HitBuilders.AppViewBuilder().build());

            // The share text is the invite string plus the website address, offered through a
            // chooser.
            String shareText = getString(R.string.general_invite) + " - " + AppConstants.WEBSITE_URL;
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.settings_2)));
        } else if (action.equals("rate_beam_action")) {
            // Opens the app's store page in the store app, falling back to the store's web page
            // when no app handles that scheme.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elrelio.beam")));
            } catch (android.content.ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.elrelio.beam")));
            }
        } else if (action.equals("rate_later_action")) {

        } else if (action.equals("no_rate_action")) {

        } else if (action.equals("update_action")) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elrelio.beam")));
            } catch (android.content.ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.elrelio.beam")));
            }
        } else if (action.equals("link_action")) {
            // A link action without a link does nothing.
            if (link != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            }
        }
    }

    /**
     * Fetches a push token off the main thread and stores it in profileJson and the saved profile,
     * with os set to android and edited set to the current time in milliseconds, then passes it to
     * ProfileSync. An IOException leaves everything unchanged.
     */
    private class GcmTokenTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            InstanceID instanceID = InstanceID.getInstance(context);
            try {
                String token = instanceID.getToken(
                        "YOUR_GCM_SENDER_ID",
                        "GCM",
                        null
                );
                SharedPreferences.Editor editor = prefs.edit();
                Calendar calendar = Calendar.getInstance();
                try {
                    profileJson.put("gcm_id", token);
                    profileJson.put("os", "android");
                    profileJson.put("edited", String.valueOf(calendar.getTimeInMillis()).trim());
                    editor.putString("profile", profileJson.toString());
                    editor.apply();

                    ProfileSync.getInstance(InAppActivity.this).setGcmId(token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Resolves a scanned numeric id to an email in the background and adds that email as a friend
     * if it is new. On the main thread it then notifies the friend and opens the chat screen.
     */
    private class FriendAddTask extends AsyncTask<Integer, Void, String> {

        /**
         * Written by lookupFriend in the background and read by onLookupResult after it, in the
         * order AsyncTask runs them.
         */
        String friendEmail;

        @Override
        protected String doInBackground(Integer... params) {
            return lookupFriend(params);
        }

        @Override
        protected void onPostExecute(String s) {
            onLookupResult(s);
        }

        /**
         * Returns the no-connection string when the request gives null, the no-user string when
         * the reply has error, exist or added for a found email, and an empty string when response
         * is missing or unreadable.
         */
        protected String lookupFriend(Integer... params) {
            String message = "";
            JSONObject result = null;
            HashMap<String, String> qrQuery = new HashMap<>();
            JSONObject query = new JSONObject();
            try {
                query.put("id", params[0]);
                qrQuery.put("query", query.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ApiClient client = new ApiClient(context);
            result = client.get("https://api.chat-backend.example/getEmail", qrQuery);

            if (result == null) {
                message = getString(R.string.nf_need_conn);
                return message;

            } else if (result.has("error")) {
                message = getString(R.string.nf_no_user);
                return message;

            } else {
                if (result.has("response")) {
                    try {
                        friendEmail = result.getString("response");

                        // The friend is saved locally before the friends setting is uploaded and
                        // the friend's profile is fetched.
                        OwnProfile ownProfile = OwnProfile.load(prefs);
                        if (ownProfile.hasFriend(friendEmail)) {
                            return "exist";
                        } else {
                            ownProfile.addFriend(friendEmail);
                            ownProfile.setEdited(String.valueOf(Calendar.getInstance().getTimeInMillis()));
                            ownProfile.save(prefs);

                            ProfileSync profileSync = ProfileSync.getInstance(context);
                            profileSync.uploadSetting("friends");
                            profileSync.fetchUserProfile(friendEmail);

                            return "added";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return message;
        }

        protected void onLookupResult(String result) {

            // Results are compared against the same localized strings lookupFriend returned; an
            // empty result shows nothing.
            if (result.equals(getString(R.string.nf_need_conn)) || result.equals(getString(R.string.nf_no_user))) {
                Toast mToast = Toast.makeText(context, result, Toast.LENGTH_LONG);
                mToast.setGravity(Gravity.TOP, 0, 200);
                mToast.show();

            } else if (result.equals("added") || result.equals("exist")) {
                // Only a new friend gets a push notification and a toast; both added and exist
                // open MainActivity with the friend's email.
                if (result.equals("added")) {
                    OwnProfile ownProfile = OwnProfile.load(prefs);
                    String name = ownProfile.getDisplayName();
                    HashMap<String, String> params = new HashMap<>();
                    params.put("email", friendEmail);
                    params.put("senderID", ownProfile.getEmail());
                    params.put("category", "addfriend");
                    params.put("msg", name + " " + getString(R.string.noti_addfriend));
                    ApiClient client = new ApiClient(context);
                    client.post("https://api.chat-backend.example/pushNotiNew", params);

                    Toast mToast = Toast.makeText(context, R.string.nf_added, Toast.LENGTH_LONG);
                    mToast.setGravity(Gravity.TOP, 0, 200);
                    mToast.show();
                }

                Intent newIntent = new Intent(context, MainActivity.class);
                newIntent.putExtra("FRD_ID", friendEmail);
                startActivity(newIntent);
            }
        }
    }
}
