/*
 * Entry screen that either skips onboarding for a returning user with cached credentials or shows
 * the vertical onboarding pager. When the "first time" preference is false and the credential
 * cache yields exactly a username and a password, it starts NetworkService with them. It then
 * opens InAppActivity in a fresh task, passing on a friend code from an incoming link. Otherwise
 * it builds the five-page pager and tracks the current page for setSwipingEnabled. Pages can jump
 * with goToPage, while isShown and markShown keep a set of pages already shown.
 */
package com.elrelio.beam.firstTime;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.elrelio.beam.InAppActivity;
import com.elrelio.beam.CredentialStore;
import com.elrelio.beam.NetworkService;
import com.elrelio.beam.R;
import com.elrelio.beam.VerticalViewPager;
import com.facebook.appevents.AppEventsLogger;

import java.util.HashSet;
import java.util.List;

public class OnboardingActivity extends android.support.v4.app.FragmentActivity implements OnboardingPageFragment.OnboardingNavigator {

    String logTag = "Beam_App";

    private VerticalViewPager pager;
    private OnboardingPagerAdapter pagerAdapter;

    boolean isFirstTime;
    int currentPage;



    /**
     * Page numbers marked as shown; the set lives only in memory, so a new instance of the
     * activity starts empty.
     */
    HashSet<Integer> shownPages = new HashSet<>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Defaults to true, so with no stored value the onboarding pager is shown.
        isFirstTime = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first time", true);

        if (!isFirstTime) {
            CredentialStore fs = new CredentialStore(getApplicationContext());
            String[] loginInfo = fs.loadLoginCache();
            // Anything other than a two-element array (username, password) falls through to the
            // onboarding pager.
            if(loginInfo != null && loginInfo.length == 2){
                Intent backgroundServiceStarter = new Intent(OnboardingActivity.this, NetworkService.class);
                backgroundServiceStarter.putExtra("USERNAME", loginInfo[0]);
                backgroundServiceStarter.putExtra("PASSWORD", loginInfo[1]);
                backgroundServiceStarter.putExtra("isRunning", true);
                startService(backgroundServiceStarter);

                Intent mainAppIntent = new Intent(OnboardingActivity.this, InAppActivity.class);
                Uri uri = getIntent().getData();
                if (uri != null) {
                    String scheme = uri.getScheme();
                    String host = uri.getHost();
                    List<String> params = uri.getPathSegments();
                    // E.g. a path of /add/abc123 gives first "add" and second "abc123", while a
                    // path of just /add gives two empty strings.
                    String first = params.size() > 1 ? params.get(0) : ""; // "add"
                    String second = params.size() > 1 ? params.get(1) : "";
                    // The second path segment is passed on as the friend code only when the host
                    // matches and the first segment is "add". Any other link, or one with fewer
                    // than two segments, opens the main app without these extras.
                    if ("chat-service.example".equals(host) && first.equals("add")){
                        mainAppIntent.putExtra("fromQR", true);
                        mainAppIntent.putExtra("frdIDCode", second);
                    }
                }
                // NEW_TASK with CLEAR_TASK clears the existing task, so back does not return to
                // this screen.
                mainAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainAppIntent);
                // Returning before setContentView means pager stays null on this path.
                return;
            }
        }

        setContentView(R.layout.activity_onboarding);

        pager = (VerticalViewPager) findViewById(R.id.pager1);
        pagerAdapter = new OnboardingPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // A limit of 4 keeps the other four pages alive beside the current one, so all five stay
        // built while scrolling.
        pager.setOffscreenPageLimit(4);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            public void onPageSelected(int position) {
                currentPage = position;
            }
            public void onPageScrollStateChanged(int state) {}
        });
        // Index 4 is the EmailFragment page in OnboardingPagerAdapter.
        if (getIntent().getBooleanExtra("initialPage", false)) {
            pager.setCurrentItem(4);
        }
    }

    @Override
    public void goToPage(int pageNum) {
        pager.setCurrentItem(pageNum);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public boolean isShown(int item){
        return shownPages.contains(item);
    }

    public void markShown(int item){
        shownPages.add(item);
    }

    /**
     * Only page 4 is affected; on any other page the call does nothing, so the email page's
     * keyboard listener cannot lock swiping elsewhere.
     */
    public void setSwipingEnabled(boolean b) {
        if (currentPage == 4) {
            pager.setEnableSwiping(b);
        }
    }
}
