/*
 * Hosts the registration steps in a non-swipeable pager and acts as the store the step fragments
 * write to and read from. Fragments call saveRegistration to merge their fields, getInfo to read
 * them and goToStep to move the pager. Every field except the password is merged into
 * registrationInfo and saved as JSON under the "regInfo" preference, which loadInfo reads back on
 * each resume. The password stays in a field and in the saved instance state. Back opens the home
 * screen rather than going to earlier steps.
 */
package com.elrelio.beam.firstTime;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.elrelio.beam.NonSwipeableViewPager;
import com.elrelio.beam.R;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends android.support.v4.app.FragmentActivity implements
        CountryPickerFragment.RegistrationNavigator,
        RegisterFragment.RegisterListener,
        RegisterPhoneFragment.PhoneRegistrationListener,
        ProfileFragment.ProfilePageListener,
        VerifyFragment.VerifyPageListener {

    String logTag = "Beam_App";
    SharedPreferences preferences;
    JSONObject registrationInfo;
    // Kept in memory and in the saved instance state only, never in the stored "regInfo".
    String password;

    /**
     * Step indexes 0 to 6 for the pager.
     */
    static int PAGE_0 = 0;
    static int PAGE_1 = 1;
    static int PAGE_2 = 2;
    static int PAGE_3 = 3;
    static int PAGE_4 = 4;
    static int PAGE_5 = 5;
    static int PAGE_6 = 6;

    private NonSwipeableViewPager pager;
    private RegisterPagerAdapter pagerAdapter;

    /**
     * Keys shared by the step fragments for saveRegistration and getInfo; KEY_PASSWORD is routed
     * to the password field instead of the JSON.
     */
    static String KEY_EMAIL = "email";
    static String KEY_PASSWORD = "password";
    static String KEY_PHONE = "phone";
    static String KEY_NUMBER = "number";
    static String KEY_COUNTRY_CODE = "country_code";
    static String KEY_FULL_NUMBER = "full_number";
    static String KEY_USERNAME = "username";
    static String KEY_COUNTRY_ISO = "country_iso";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_time);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the password after recreation, since "regInfo" never holds it.
        if (savedInstanceState != null) password = savedInstanceState.getString(KEY_PASSWORD);

        pager = (NonSwipeableViewPager) findViewById(R.id.pager1);
        pagerAdapter = new RegisterPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            public void onPageSelected(int position) {
                // Rebuilds the options menu so it matches the newly selected step.
                invalidateOptionsMenu();
            }
            public void onPageScrollStateChanged(int state) {}
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(FacebookSdk.isInitialized()) {
            AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
        }
        // Reloading on every resume replaces registrationInfo with the stored copy, which holds
        // the non-password fields saveRegistration last wrote.
        loadInfo();
    }

    @Override
    public void goToStep(int stepNum) {
        pager.setCurrentItem(stepNum);
    }

    @Override
    public void saveRegistration(JSONObject registrationData) {
        // Keys are merged: a later call with the same key overwrites the earlier value, and other
        // keys are kept. Saving {email, password} and then {phone} leaves "regInfo" with email and
        // phone and the password in memory.
        if (registrationInfo == null) {
            registrationInfo = new JSONObject();
        }
        try {
            Iterator<String> iterator = registrationData.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key.equals(KEY_PASSWORD)) password = registrationData.getString(key);
                else registrationInfo.put(key, registrationData.get(key));
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("regInfo", registrationInfo.toString());
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadInfo() {
        if (preferences.contains("regInfo")) {
            try {
                // A stored string that fails to parse leaves registrationInfo unchanged, which is
                // null if nothing was loaded or saved before.
                registrationInfo = new JSONObject(preferences.getString("regInfo", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the key is absent. registrationInfo must be non-null, which holds once
     * saveRegistration or a successful loadInfo has run.
     */
    public String getInfo(String key) {
        if (key.equals(KEY_PASSWORD)) return password;
        String value = null;
        try {
            value = registrationInfo.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {}

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PASSWORD, password);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Opens the home screen on top instead of finishing, so this activity and its steps stay
        // in the task.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }
}
