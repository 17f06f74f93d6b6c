/*
 * Tests InitApplication.onCreate and the SendTracker receiver under Robolectric. It reads
 * scheduled alarms from the AlarmManager shadow and analytics hits from the app tracker's
 * sentHits. A plain first start must set up Realm and the default font but schedule nothing. Once
 * a profile with a phone number is stored, calling onCreate again acts as the next process start.
 * It must then add an hourly NetworkService alarm and a daily SendTracker broadcast. Firing the
 * report alarm and idling the main looper runs the receiver, whose hits are filtered by screen
 * name.
 */
package com.elrelio.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.Tracker;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The app's start (Realm, fonts, the sync and report alarms) and SendTracker's daily analytics report. */
@RunWith(RobolectricTestRunner.class)
public class InitApplicationTest {

    private InitApplication app;
    private SharedPreferences prefs;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        // Singletons are reset so each test's onCreate runs as in a new process.
        TestSupport.forgetSingletons();
        app = (InitApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** The next start of the process, now that a registered profile (one with a phone number) is stored. */
    private void restartWithNumber() throws Exception {
        // Seven digits from the clock after area code 647 make a ten-digit number. For example,
        // 0001234 gives "6470001234".
        String local = String.format("%07d", System.nanoTime() % 10000000L);
        SignedIn.signIn(app, TestSupport.server(), SignedIn.newAccount(TestSupport.server(), "1", "647" + local));
        // onCreate is called again after storing the profile, because only a start that finds a
        // registered number schedules the alarms.
        app.onCreate();
    }

    /**
     * Alarms are matched by the component class in the PendingIntent's saved intent. The test
     * fails when no alarm targets the class.
     */
    private ScheduledAlarm alarmFor(Class<?> target) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(target.getName()))
                return alarm;
        throw new AssertionError("no alarm for " + target.getSimpleName());
    }

    /**
     * Keeps only hits whose screen name field "&cd" equals the given screen.
     */
    private List<Map<String, String>> hits(String screen) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> hit : app.getTracker(InitApplication.TrackerName.APP_TRACKER).sentHits)
            if (screen.equals(hit.get("&cd")))
                found.add(hit);
        return found;
    }

    @Test
    public void firstRunSetsUpRealmAndFontsButNoAlarms() {
        // Opening and closing the default Realm throws if onCreate did not configure it.
        Realm.getDefaultInstance().close();
        assertEquals("fonts/beam_fontM.otf", shadowOf(Typeface.DEFAULT).getFontDescription().getFamilyName());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(hits("InitApplication").isEmpty());
    }

    @Test
    public void startWithARegisteredNumberSchedulesTheSyncAndTheDailyReport() throws Exception {
        restartWithNumber();
        ScheduledAlarm sync = alarmFor(NetworkService.class);
        assertTrue(shadowOf(sync.operation).isServiceIntent());
        // The sync repeats hourly, and its first run is set for 13:00 local time.
        assertEquals(AlarmManager.INTERVAL_HOUR, sync.interval);
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(sync.triggerAtTime);
        assertEquals(13, first.get(Calendar.HOUR_OF_DAY));
        ScheduledAlarm report = alarmFor(SendTracker.class);
        assertTrue(shadowOf(report.operation).isBroadcastIntent());
        assertEquals(AlarmManager.INTERVAL_DAY, report.interval);
        // The first daily report fires more than a full day from now, not at once.
        assertTrue(report.triggerAtTime > System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        assertEquals(1, hits("InitApplication").size());

        // A second start must replace the alarms, not add to them, leaving exactly two.
        app.onCreate();
        assertEquals("a second start keeps one alarm of each", 2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void dailyAlarmReportsAndClearsTheMessageCounts() throws Exception {
        restartWithNumber();
        // There are 3 beamin messages and 1 regular one, so the total is 4 and the ratio is 3/4 =
        // 75 percent. Metrics cm1 and cm2 carry these values as floats.
        prefs.edit().putInt("beamin_msg", 3).putInt("reg_msg", 1).putInt("time_in_app", 90).commit();
        shadowOf(alarms).fireAlarm(alarmFor(SendTracker.class));
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, String> counts = hits("msg_count").get(0);
        assertEquals("4.0", counts.get("&cm1"));
        assertEquals("75.0", counts.get("&cm2"));
        List<String> events = new ArrayList<>();
        for (Map<String, String> hit : hits("msg_count"))
            if ("event".equals(hit.get("&t")))
                events.add(hit.get("&ea") + "=" + hit.get("&ev"));
        assertEquals("[total message=4, beamin ratio=75]", events.toString());
        Map<String, String> time = hits("time_in_app").get(0);
        // 90 seconds in the app is reported as a timing of 90000 milliseconds.
        assertEquals("90000", time.get("&utt"));
        // The message counts are cleared after the report, but time_in_app stays stored.
        assertFalse(prefs.contains("beamin_msg") || prefs.contains("reg_msg"));
        assertEquals(90, prefs.getInt("time_in_app", 0));
    }

    @Test
    public void reportWithoutMessagesSendsRatioMinusOne() {
        // No counts are stored, so the total is 0 and the ratio reported is -1.
        app.sendBroadcast(new Intent(app, SendTracker.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.0", hits("msg_count").get(0).get("&cm1"));
        assertEquals("-1.0", hits("msg_count").get(0).get("&cm2"));
    }
}
