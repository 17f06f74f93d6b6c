/*
 * Hosts the phone-verification steps in a pager, and the fragments move between pages through
 * goToPage. saveRegInfo merges each JSON object the fragments report into registrationInfo and
 * writes the whole object to preferences under "regInfo". loadRegistrationInfo reloads that stored
 * object on every resume, so values survive the activity being recreated. getRegistrationValue
 * reads from the object in memory.
 */
package com.elrelio.beam;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyActivity extends FragmentActivity
        implements VerifyPhoneFragment.VerifyPhoneListener, VerifyCodeFragment.RegisterStepListener {

    /**
     * goToPage passes these straight to setCurrentItem, so they are the pager positions of the
     * entry, in-progress and verified steps.
     */
    static int PAGE_ENTRY = 0;
    static int PAGE_VERIFYING = 1;
    static int PAGE_VERIFIED = 2;

    static String PHONE_KEY = "phone";
    static String NUMBER_KEY = "number";
    static String COUNTRY_CODE_KEY = "country_code";
    static String FULL_NUMBER_KEY = "full_number";
    static String COUNTRY_ISO_KEY = "country_iso";

    private NonSwipeableViewPager pager;
    private VerifyPagerAdapter pagerAdapter;
    TextView titleView;
    SharedPreferences prefs;
    JSONObject registrationInfo;
    String logTag = "Beam_App";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_time);

        // Setup Action Bar
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.ab_settings);
        actionBar.setDisplayHomeAsUpEnabled(true);
        titleView = (TextView)findViewById(R.id.ab_title);
        titleView.setText(R.string.number);
        LinearLayout backButton = (LinearLayout) findViewById(R.id.ab_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Instantiate a ViewPager and a PagerAdapter.
        pager = (NonSwipeableViewPager) findViewById(R.id.pager1);
        pagerAdapter = new VerifyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Facebook app events are activated only once the SDK is initialized.
        if ( FacebookSdk.isInitialized() ) {
            AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
        }

        loadRegistrationInfo();
    }


    @Override
    public void goToPage(int pageNum) {
        pager.setCurrentItem(pageNum);

        // Page 0 leaves the title as it is; onCreate first sets it to the number title.
        if (pageNum == PAGE_VERIFYING) {
            titleView.setText(R.string.in_verification);
        } else if (pageNum == PAGE_VERIFIED) {
            titleView.setText(R.string.pref_num_verified);
        }
    }
    
    @Override
    public void saveRegInfo(JSONObject json) {

        // Created on the first save when nothing was loaded from preferences.
        if (registrationInfo == null) {
            registrationInfo = new JSONObject();
        }

        try {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys that are already there are overwritten: {a:1} merged with {a:2, b:3} gives
                // {a:2, b:3}.
                registrationInfo.put(key, json.get(key));
            }

            SharedPreferences.Editor edit = prefs.edit();
            // The whole merged object is stored, not just the new keys; apply writes in the
            // background.
            edit.putString("regInfo", registrationInfo.toString());
            edit.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void loadRegistrationInfo() {
        // Without the key, registrationInfo keeps its value, which is null before any save.
        if (prefs.contains("regInfo")) {
            try {
                // A parse failure is logged and leaves the previous object in place.
                registrationInfo = new JSONObject(prefs.getString("regInfo", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    public String getRegistrationValue(String key) {
        String value = null;
        try {
            // A missing key throws JSONException and makes the result null; registrationInfo must
            // be non-null here, which holds after a save or a successful load.
            value = registrationInfo.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
