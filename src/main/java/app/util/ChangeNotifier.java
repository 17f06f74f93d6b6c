package app.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elrelio.beam.NotificationBadge;

/**
 * Tells the home-screen widget (NotificationBadge) that the stored contacts or profiles changed,
 * so it redraws.
 */
public class ChangeNotifier {

    private static Context appContext;

    /** Keeps the application context and brings the widget up to date once at start. */
    public static void register(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        notifyUpdate(appContext);
    }

    /** Asks every placed widget to update; nothing is sent when none is placed. */
    public static void notifyUpdate(Context context) {
        Context ctx = appContext != null ? appContext : context;
        ComponentName widget = new ComponentName(ctx, NotificationBadge.class);
        int[] ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(widget);
        if (ids == null || ids.length == 0)
            return;
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(widget);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        ctx.sendBroadcast(intent);
    }

    /** The profile stored under email in prefs changed; the widget updates once it is stored. */
    public static void notifyUpdate(Context context, SharedPreferences prefs, String email) {
        if (email != null && prefs.contains(email))
            notifyUpdate(context);
    }
}
