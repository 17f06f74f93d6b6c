/*
 * Sets up app-wide services when the process starts: the Facebook SDK, crash reporting, fonts and
 * the default Realm, which is deleted if its schema no longer matches. The startup analytics hits,
 * contact upload, change registration and the two alarms follow only when the stored profile
 * parses and has a number. Trackers are created on first request and cached per name, each with
 * the profile email as user id. A static foreground flag, set and cleared by the main screen's
 * resume and pause, lets other code check whether the app is in front.
 */
package com.elrelio.beam;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.util.ChangeNotifier;

import com.elrelio.beam.util.FontManager;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.realm.exceptions.RealmMigrationNeededException;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class InitApplication extends android.support.multidex.MultiDexApplication {

    HashMap<TrackerName, Tracker> trackers = new HashMap<>();
    SharedPreferences prefs;

    private JSONObject profile;
    String phoneNumber = "";
    /**
     * Set first in onCreate so that getAppContext and initRealm can use it.
     */
    static Context appContext;
    private static boolean inForeground;
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        FacebookSdk.sdkInitialize(getApplicationContext());

        try {
            com.bugsnag.android.Bugsnag.init(this);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        FontManager.setFont(this,"DEFAULT","fonts/beam_fontM.otf");
        FontManager.setFont(this,"MONOSPACE","fonts/beam_fontM.otf");

        // Must come after appContext is set, since initRealm builds its configuration from it.
        initRealm();

        try {
            profile = new JSONObject(prefs.getString("profile", ""));
            // Without a parsable stored profile or a number, onCreate returns here, and none of
            // the tracking, upload or alarm setup below happens.
            if (!profile.has("number")) {
                return;
            }
            phoneNumber = profile.getString("number");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Tracker tracker = getTracker(TrackerName.APP_TRACKER);
        tracker.setScreenName("InitApplication");
        tracker.send(new HitBuilders.AppViewBuilder().build());
        tracker.enableAdvertisingIdCollection(true);

        Random r = new Random();
        // nextInt(6) gives 0 to 5, so about one launch in six sends an extra chat screen hit.
        int rand = r.nextInt(6);

        if (rand == 0) {
            tracker.setScreenName("chat screen");
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }

        ProfileSync.getInstance(this).uploadContacts();

        ChangeNotifier.register(appContext);

        Calendar calendar = Calendar.getInstance();
        // Today at 13:00:00; if that time has already passed, the repeating alarm's first trigger
        // is in the past and fires at once.
        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        Intent connIntent = new Intent(this, NetworkService.class);
        PendingIntent serviceConn = PendingIntent.getService(this, 0, connIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager amg = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Starts NetworkService every hour from that time. Reusing the same PendingIntent replaces
        // the earlier alarm on each launch instead of adding another.
        amg.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, serviceConn);

        // schedule the daily tracker alarm only if it is not already set
        boolean isWorking = (PendingIntent.getBroadcast(this, 0, new Intent(this, SendTracker.class),
                PendingIntent.FLAG_NO_CREATE) != null);
        if (!isWorking) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent myIntent = new Intent(this, SendTracker.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.SECOND, 10);

            // The first trigger is one day and ten seconds from now, then the alarm repeats daily.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    /**
     * Synchronized because the cache is a plain HashMap; each name gets one tracker, created on
     * its first request. APP_TRACKER uses a tracking id and the other names use the global tracker
     * XML. If the profile has no email, the tracker is cached without a user id.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker("YOUR_GA_TRACKING_ID");
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            try {
                JSONObject profile = new JSONObject(prefs.getString("profile", ""));
                String email = profile.getString("email");

                t.set("&uid", email);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    /**
     * Uses appContext, so it must run after onCreate has set it.
     */
    public void initRealm() {
        io.realm.RealmConfiguration realmConfig = new io.realm.RealmConfiguration.Builder(appContext).schemaVersion(0L).build();
        io.realm.Realm.setDefaultConfiguration(realmConfig);
        // A RealmMigrationNeededException from this trial open is logged and the stored Realm,
        // whose schema no longer matches, is deleted, so startup continues on a fresh one.
        try {
            io.realm.Realm.getDefaultInstance().close();
        } catch (RealmMigrationNeededException e) {
            e.printStackTrace();
            io.realm.Realm.deleteRealm(realmConfig);
        }
    }

    /**
     * Return the app state(true-running app,false-closed app)
     */
    public static boolean isInForeground() {
        return inForeground;
    }

    public static void setInForeground() {
        inForeground = true;
    }

    public static void clearInForeground() {
        inForeground = false;
    }
}
