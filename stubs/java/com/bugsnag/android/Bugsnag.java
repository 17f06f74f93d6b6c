// Stand-in for the Bugsnag crash reporter (com.bugsnag.android.Bugsnag, 3.x/4.x API): keeps the errors it is
// notified of, with their metadata, in memory instead of sending them.
package com.bugsnag.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Bugsnag {

    /** One notified error: the throwable and the metadata sent with it. */
    public static final class Report {
        public final Throwable exception;
        public final MetaData metaData;

        Report(Throwable exception, MetaData metaData) {
            this.exception = exception;
            this.metaData = metaData;
        }
    }

    /** Every error notified so far; kept for tests to read. */
    public static final List<Report> reports = Collections.synchronizedList(new ArrayList<Report>());

    private static boolean started;

    public static void init(Context androidContext) {
        started = true;
    }

    public static void notify(Throwable exception, MetaData metaData) {
        if (!started) throw new IllegalStateException("You must call Bugsnag.init before any other Bugsnag methods");
        reports.add(new Report(exception, metaData));
    }
}
