/*
 * A home-screen widget provider: on each update it builds RemoteViews from the notification_badge
 * layout, sets its text to the fixed string "example" and pushes that to every widget id.
 */
package com.elrelio.beam;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

public class NotificationBadge extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context,appWidgetManager,appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    /**
     * Static, so it can redraw a single widget id without a provider instance.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.notification_badge);
        views.setTextViewText(R.id.appwidget_text, "example");

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
