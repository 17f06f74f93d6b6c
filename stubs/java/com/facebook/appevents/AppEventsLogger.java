// Stand-in for the Facebook SDK 4.x AppEventsLogger (com.facebook.appevents): keeps the app activation
// events it is sent in memory, in the order sent.
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {

    /** The events logged so far, e.g. "fb_mobile_activate_app <appId>"; kept for tests to read. */
    public static final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<String>());

    public static void activateApp(Context context, String applicationId) {
        loggedEvents.add("fb_mobile_activate_app " + applicationId);
    }

    public static void deactivateApp(Context context) {
        loggedEvents.add("fb_mobile_deactivate_app");
    }
}
