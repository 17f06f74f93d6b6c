// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.GoogleAnalytics): makes trackers that
// keep the hits they are sent in memory.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

/**
 * A tracker XML gives only its ga_trackingId here; the library also applies settings such as
 * ga_anonymizeIp and ga_autoActivityTracking from the same file.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new GoogleAnalytics(context.getApplicationContext());
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /** A tracker for the ga_trackingId string of a tracker configuration XML resource. */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText().trim();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the tracker configuration " + configResId, e);
        }
        return new Tracker(trackingId);
    }
}
