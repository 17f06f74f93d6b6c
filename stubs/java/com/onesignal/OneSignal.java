// Stand-in for the OneSignal push SDK 2.x (com.onesignal.OneSignal, static API): keeps the tags it is sent in
// memory, tracks whether the app is in front, and answers ids requests with a player id made once per install
// and the install's push token.
package com.onesignal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class OneSignal {

    public interface NotificationOpenedHandler {
        void notificationOpened(String message, JSONObject additionalData, boolean isActive);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    /** Every tag sent so far, by key; kept for tests to read. */
    public static final JSONObject sentTags = new JSONObject();

    private static Context appContext;
    private static String googleProjectNumber;
    private static NotificationOpenedHandler notificationOpenedHandler;
    private static boolean foreground;
    private static final List<IdsAvailableHandler> pendingIdsHandlers = new ArrayList<>();

    public static void init(Activity context, String googleProjectNumber, String oneSignalAppId,
                            NotificationOpenedHandler notificationOpenedHandler) {
        synchronized (OneSignal.class) {
            appContext = context.getApplicationContext();
            OneSignal.googleProjectNumber = googleProjectNumber;
            OneSignal.notificationOpenedHandler = notificationOpenedHandler;
            foreground = true;
            for (IdsAvailableHandler handler : pendingIdsHandlers) idsAvailable(handler);
            pendingIdsHandlers.clear();
        }
    }

    public static void sendTags(JSONObject keyValues) {
        synchronized (sentTags) {
            try {
                for (Iterator<String> keys = keyValues.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    sentTags.put(key, keyValues.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** Answers on the main thread once init has been called. */
    public static synchronized void idsAvailable(final IdsAvailableHandler handler) {
        if (appContext == null) {
            pendingIdsHandlers.add(handler);
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
        String userId = prefs.getString("GT_PLAYER_ID", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("GT_PLAYER_ID", userId).commit();
        }
        String registrationId;
        try {
            registrationId = InstanceID.getInstance(appContext).getToken(googleProjectNumber, "GCM", null);
        } catch (IOException e) {
            registrationId = null;
        }
        final String player = userId, token = registrationId;
        new Handler(Looper.getMainLooper()).post(() -> handler.idsAvailable(player, token));
    }

    public static synchronized void onPaused() {
        foreground = false;
    }

    public static synchronized void onResumed() {
        foreground = true;
    }
}
