/*
 * Shows the last registration page, which links a Facebook account, opens an app-invite dialog and
 * then signs the user in to the main app. Pressing the invite button starts Facebook login with
 * read permissions when there is no valid access token. The login callback stores the Facebook id,
 * opens the invite dialog and sends an analytics event. A completed invite and the skip view both
 * lead to loginWithCachedCredentials, which starts the network service and the main activity, or
 * falls back to the login screen. The login and invite callbacks share callbackManager, which must
 * receive onActivityResult for either of them to fire.
 */
package com.elrelio.beam.firstTime;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elrelio.beam.InAppActivity;
import com.elrelio.beam.InitApplication;
import com.elrelio.beam.CredentialStore;
import com.elrelio.beam.NetworkService;
import com.elrelio.beam.ProfileSync;
import com.elrelio.beam.R;
import com.elrelio.beam.data.UserProfile;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.MetaData;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookInviteFragment extends Fragment {

    String logTag = "Beam_App";

    /**
     * Holds the last visibility hint that the pager passed to setUserVisibleHint.
     */
    boolean userVisible;
    ActionMode actionMode;
    /**
     * Created again each time the view is built; activity results forwarded to it drive both the
     * login and the invite callbacks.
     */
    CallbackManager callbackManager;
    /**
     * Set only when login finishes before the Facebook profile has loaded; it stops itself after
     * the first change it sees.
     */
    ProfileTracker profileTracker;
    /**
     * Assigned in saveFacebookId from the default shared preferences.
     */
    SharedPreferences prefs;

    /**
     * The pager calls this when the page becomes or stops being the current one; it refreshes the
     * options menu and closes any open action mode so neither carries over from another page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        if (actionMode != null) {
            actionMode.finish();
        }
        if (isVisibleToUser && getActivity() != null) {
        }
    }

    /**
     * The Facebook login and invite screens are started with this fragment, so their results come
     * back here; without forwarding them, neither FacebookCallback is called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reg_fbinvte, container, false);

        callbackManager = CallbackManager.Factory.create();
        // The callback is registered on the LoginManager singleton against the manager created
        // just above.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handleLoginResult(loginResult);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }

                    // Saves the Facebook id, opens the invite dialog at once and reports a connect
                    // event; the invite does not wait for a pending profile.
                    public void handleLoginResult(LoginResult loginResult) {

                        // If the profile is not loaded yet, the tracker saves the id when the
                        // profile arrives and then stops, so only the first change is handled.
                        if (Profile.getCurrentProfile() == null) {
                            // the profile may not be loaded yet; wait for it
                            profileTracker = new ProfileTracker() {
                                @Override
                                protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                                    // The page may have been left while the profile loaded.
                                    if (getActivity() != null) saveFacebookId(currentProfile.getId());
                                    profileTracker.stopTracking();
                                }
                            };
                            profileTracker.startTracking();
                        } else {
                            Profile profile = Profile.getCurrentProfile();
                            saveFacebookId(profile.getId());
                        }
                        // Runs whether the id was saved just now or is still waiting on the
                        // tracker.
                        inviteFriends();

                        // Sends the connect event with category connect, action facebook and label
                        // done to the app's analytics tracker.
                        Tracker tracker = ((InitApplication) getActivity().getApplicationContext()).getTracker(InitApplication.TrackerName.APP_TRACKER);
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("connect")
                                .setAction("facebook")
                                .setLabel("done")
                                .build());
                    }

                });

        Button inviteButton = (Button) rootView.findViewById(R.id.fb_invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // A missing or expired token sends the user through Facebook login with profile
                // and friends permissions; the invite then opens from the login callback rather
                // than here.
                if (accessToken == null || accessToken.isExpired()) {
                    LoginManager.getInstance().logInWithReadPermissions(FacebookInviteFragment.this, Arrays.asList("public_profile", "user_friends"));
                } else {
                    inviteFriends();
                }

            }
        });

        View skip = rootView.findViewById(R.id.skip);
        // Skipping the invite goes straight to sign-in without connecting Facebook.
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithCachedCredentials();
            }
        });

        return rootView;
    }

    /**
     * When a stored profile exists, the id is written into it with an edit timestamp, the profile
     * is saved, and the fb_id setting is passed to ProfileSync.uploadSetting. Otherwise the id is
     * kept on its own under the fbID key.
     */
    void saveFacebookId(String id) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs.contains("profile")) {
            UserProfile profile = new UserProfile(true, prefs.getString("profile", ""));
            profile.setFbId(id);
            // The edit time is stored as a decimal string of epoch milliseconds, such as
            // "1500000000000".
            profile.setEdited(String.valueOf(Calendar.getInstance().getTimeInMillis()));
            profile.save(prefs);

            ProfileSync.getInstance(getActivity()).uploadSetting("fb_id");
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("fbID", id);
            editor.apply();
        }
    }

    /**
     * Builds the preview image link from the device language: es, de, pt and it get their own
     * image, and every other language gets the English one. For example, language "de" selects
     * fb_share_de.jpg.
     */
    void inviteFriends() {
        String link = "http://chatapp.example/img/socialshare/fb_share_en.jpg";
        String locale = Locale.getDefault().getLanguage();
        if (locale.equals("es") || locale.equals("de") || locale.equals("pt") || locale.equals("it")) {
            link = "http://chatapp.example/img/socialshare/fb_share_" + locale + ".jpg";
        }
        // When the dialog cannot be shown, nothing else happens and the user stays on this page.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl("https://fb.me/APP_LINK_ID")
                    .setPreviewImageUrl(link)
                    .build();
            AppInviteDialog inviteDialog = new AppInviteDialog(this);
            // The callback is registered on the shared callbackManager, so its result arrives
            // through onActivityResult. Only a successful invite goes on to sign-in; cancel and
            // error leave the page open.
            inviteDialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                @Override
                public void onSuccess(AppInviteDialog.Result result) {
                    handleInviteResult(result);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException exception) {
                }

                public void handleInviteResult(AppInviteDialog.Result result) {
                    Tracker tracker = ((InitApplication) getActivity().getApplicationContext()).getTracker(InitApplication.TrackerName.APP_TRACKER);
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("invite")
                            .setAction("facebook")
                            .setLabel("done")
                            .build());

                    loginWithCachedCredentials();
                }
            });
            inviteDialog.show(content);
        }
    }

    /**
     * Signs in with the cached email and password, which must come back as an array of exactly
     * two. If the cache is unusable, it is rebuilt from the regInfo JSON and the password held by
     * RegisterActivity, then read again.
     */
    void loginWithCachedCredentials() {
        CredentialStore localFileStore = new CredentialStore(getActivity());
        String[] loginCache = localFileStore.loadLoginCache();

        if (loginCache != null && loginCache.length == 2) {
            launchMainApp(loginCache[0], loginCache[1]);

        } else {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            try {
                JSONObject regInfo = new JSONObject(prefs.getString("regInfo", ""));
                // This needs the host activity to be RegisterActivity. A parse failure or a
                // missing email key is caught and printed, and the cache stays as it was.
                localFileStore.saveLoginCache(regInfo.getString("email"), ((RegisterActivity) getActivity()).getInfo(RegisterActivity.KEY_PASSWORD));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A non-fatal Bugsnag report follows either way, recording whether the rebuild worked.
            loginCache = localFileStore.loadLoginCache();
            if (loginCache != null && loginCache.length == 2) {
                MetaData metaData = new MetaData();
                metaData.addToTab("LoginCred - solved", "solved", true);
                Exception e = new Exception("Non-fatal");
                Bugsnag.notify(e, metaData);

                launchMainApp(loginCache[0], loginCache[1]);
            } else {
                // The size is -1 when the cache came back null, which tells it apart from an array
                // of the wrong length. The report also records whether the cache file exists and,
                // if so, whether it can be read.
                int size = loginCache == null ? -1 : loginCache.length;
                File file = new File(getActivity().getFilesDir(), "BeamLoginCache.txt");

                MetaData metaData = new MetaData();
                metaData.addToTab("LoginCred", "number", size);
                metaData.addToTab("LoginCred", "file exist", file.exists());
                if (file.exists()) {
                    metaData.addToTab("LoginCred", "file read", file.canRead());
                }
                Exception e = new Exception("Non-fatal");
                Bugsnag.notify(e, metaData);

                Intent intent = new Intent(getActivity(), Login.class);
                // NEW_TASK together with CLEAR_TASK drops the registration screens from the back
                // stack, so Back from the login screen cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }
        }
    }

    /**
     * Starts NetworkService with the credentials and an isRunning flag, then opens InAppActivity
     * with an init flag in a new task that clears the registration flow.
     */
    void launchMainApp(String userID, String pw) {
        Intent intent = new Intent(getActivity(), NetworkService.class);
        intent.putExtra("USERNAME", userID);
        intent.putExtra("PASSWORD", pw);

        intent.putExtra("isRunning", true);
        getActivity().startService(intent);

        //start main activity after initiating service
        intent = new Intent(getActivity(), InAppActivity.class);
        intent.putExtra("init", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }
}
