/*
 * Handles a broadcast by sending usage numbers from default SharedPreferences to the Google
 * Analytics app tracker. onReceive stores the context and prefs in fields, then runs the
 * message-count report and the time-in-app report in that order. The message counters are cleared
 * after each report, while the time in app is only read.
 */
package com.elrelio.beam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SendTracker extends BroadcastReceiver {
	
	/**
	 * Set on every onReceive before the report methods run; both read it and the prefs field.
	 */
	Context context;
    SharedPreferences prefs; 

	@Override
	public void onReceive(Context newContext, Intent intent) {
		context = newContext;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		reportMessageCounts();
		reportTimeInApp();
	}
	
	private void reportMessageCounts() {
		int beaminMsgCount = 0, regularMsgCount = 0;
		int beaminRatio = 0;
		
		if (prefs.contains("beamin_msg"))
			beaminMsgCount = prefs.getInt("beamin_msg", 0);
		
		if (prefs.contains("reg_msg"))
			regularMsgCount = prefs.getInt("reg_msg", 0);

		// beaminRatio is the beamin share of messages in percent, truncated: 3 beamin and 1 regular
		// give 75. It is -1 when there were no messages at all.
		if (beaminMsgCount == 0 && regularMsgCount == 0) {
			beaminRatio = -1;
		} else if (beaminMsgCount == 0) {
			beaminRatio = 0;
		} else {
			if (regularMsgCount == 0)
				beaminRatio = 100;
			else
				beaminRatio = beaminMsgCount * 100 / (beaminMsgCount + regularMsgCount);
		}

		// The counters are removed once read, so the next report counts only newer messages; apply
		// writes asynchronously.
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("beamin_msg");
		editor.remove("reg_msg");
		editor.apply();

		Tracker t = ((InitApplication)context.getApplicationContext()).getTracker(InitApplication.TrackerName.APP_TRACKER);
		// Custom metric 1 carries the total and metric 2 the ratio, so 3 beamin and 1 regular send
		// 4 and 75; the two events below repeat those values.
		t.setScreenName("msg_count");
		t.send(new HitBuilders.AppViewBuilder().setCustomMetric(1, beaminMsgCount + regularMsgCount).setCustomMetric(2, beaminRatio).build());
		
		((InitApplication)context.getApplicationContext()).getTracker(
				InitApplication.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
				.setCategory("msg_count")
				.setAction("total message")
				.setValue(beaminMsgCount + regularMsgCount)
				.build());
		
		((InitApplication)context.getApplicationContext()).getTracker(
				InitApplication.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
				.setCategory("msg_count")
				.setAction("beamin ratio")
				.setValue(beaminRatio)
				.build());
	}
	
	private void reportTimeInApp() {
		// Reads 0 when no value is stored; the value is not removed after reporting.
		int timeInApp = prefs.getInt("time_in_app", 0);
		Tracker t = ((InitApplication)context.getApplicationContext()).getTracker(InitApplication.TrackerName.APP_TRACKER);
		t.setScreenName("time_in_app");
		// time_in_app is kept in seconds; timing values are milliseconds.
		t.send(new HitBuilders.TimingBuilder().setCategory("time_in_app").setValue(timeInApp * 1000L).build());
	}
}
