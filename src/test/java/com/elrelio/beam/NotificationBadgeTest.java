/*
 * Places a NotificationBadge widget through Robolectric's AppWidgetManager shadow and checks its
 * first drawing. It then blanks the text, stores a signed-in profile with a phone number, reruns
 * InitApplication.onCreate and checks the widget is drawn again.
 */
package com.elrelio.beam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget, drawn when placed and redrawn when the app tells it the contacts changed. */
@RunWith(RobolectricTestRunner.class)
public class NotificationBadgeTest {

    @Test
    public void placedWidgetIsDrawnAndRedrawnWhenTheAppStarts() throws Exception {
        TestSupport.forgetSingletons();
        InitApplication app = (InitApplication) RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(NotificationBadge.class, R.layout.notification_badge);
        TextView text = widgets.getViewFor(id).findViewById(R.id.appwidget_text);
        assertEquals("example", text.getText().toString());

        // The text is emptied, so the final check passes only if the widget's view is rebuilt.
        text.setText("");
        // Seven clock digits after area code 905 make a ten-digit number unlikely to clash with
        // other tests' accounts.
        String local = String.format("%07d", System.nanoTime() % 10000000L);
        SignedIn.signIn(app, TestSupport.server(), SignedIn.newAccount(TestSupport.server(), "1", "905" + local));
        app.onCreate();
        // Idling runs the updates onCreate posted to the main thread before the widget is read
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("example", ((TextView) widgets.getViewFor(id).findViewById(R.id.appwidget_text)).getText().toString());
    }
}
