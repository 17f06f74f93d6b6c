/*
 * Turns incoming GCM data messages into user notifications on a background IntentService thread.
 * onHandleIntent filters on message type, then routes by extras. Bundles with "gcm" or
 * "new_friend" go to the local showNotification. A "key" equal to "msg" carries a JSON payload
 * that is either a categorised event or a serialised MessagePacket, and both end in
 * AppUtils.showNotification. isCurrentUser, backed by ChatManager's current friend id, suppresses
 * some of these for that friend. The wakeful intent is completed at the end of every non-null
 * intent.
 */
package com.elrelio.beam.broadcast;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import app.util.AppUtils;

import com.elrelio.beam.ChatManager;
import com.elrelio.beam.InAppActivity;
import com.elrelio.beam.ProfileSync;
import com.elrelio.beam.R;
import com.elrelio.beam.data.MessagePacket;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras;
        if (intent != null) {
            extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);
            // In effect only messages of type "gcm" with non-empty extras pass. Any other type,
            // including send_error and deleted_messages, goes straight to completion.
            if (!extras.isEmpty() && !"send_error".equals(messageType)
                    && !"deleted_messages".equals(messageType) && "gcm".equals(messageType)) {
                extras.getString("title", "");
                extras.getString("message", "");

                // A "gcm" or "new_friend" key takes priority over "key", so a bundle with both
                // goes only to the local builder.
                if (extras.containsKey("gcm") || extras.containsKey("new_friend"))
                    showNotification(extras);
                else if (extras.containsKey("key")) {
                    // Any "key" value other than "msg" is ignored.
                    if (extras.getString("key").equals("msg")) {
                        try {
                            PreferenceManager.getDefaultSharedPreferences(this);
                            // The "message" extra must be a JSON object. Malformed text, or a
                            // category payload without "senderID", throws JSONException, which is
                            // printed and ends handling of this payload.
                            JSONObject json = new JSONObject(extras.getString("message"));
                            if (json.has("category")) {
                                String category = json.getString("category");
                                String senderId = json.getString("senderID");
                                String value = "";
                                // "msg" is optional, so value stays empty for events such as
                                // wakeup.
                                if (json.has("msg"))
                                    value = json.getString("msg");
                                boolean isCurrentUser = isCurrentUser(senderId);
                                // wakeup is skipped when the sender is the current friend.
                                // addfriend always notifies and also refreshes suggestions. text,
                                // image and sticker notify even for the current friend, and any
                                // other category does nothing.
                                if (category.equals("wakeup")) {
                                    if (!isCurrentUser)
                                        AppUtils.showNotification(this, senderId, "", category);
                                } else if (category.equals("addfriend")) {
                                    AppUtils.showNotification(this, senderId, "", category);
                                    ProfileSync.getInstance(this).fetchSuggestions();
                                } else if (category.equals("text") || category.equals("image") || category.equals("sticker")) {
                                    AppUtils.showNotification(this, senderId, value, category);
                                }
                            } else {
                                // Without a category the payload is parsed as a MessagePacket, and
                                // nothing is shown when its sender is the current friend.
                                MessagePacket messagePacket = new MessagePacket(json);
                                String senderId = messagePacket.getSenderId();
                                if (!isCurrentUser(senderId)) {
                                    // Type codes: 0 text, 1 image, 3 and 4 stickers
                                    if (messagePacket.getType() == 0) {
                                        AppUtils.showNotification(this, senderId, messagePacket.getValue(), "text");
                                    } else if (messagePacket.getType() == 1 && messagePacket.isImageReady()) {
                                        // An image packet notifies only once isImageReady reports
                                        // true; type 2 and any code above 4 produce no
                                        // notification.
                                        AppUtils.showNotification(this, senderId, messagePacket.getValue(), "image");
                                    } else if (messagePacket.getType() == 3 || messagePacket.getType() == 4) {
                                        AppUtils.showNotification(this, senderId, messagePacket.getValue(), "sticker");
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Runs for every non-null intent, whether it was handled, filtered out, or ended in a
            // caught JSON error.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Returns true only when ChatManager has an instance, a current friend id is set, and that id
     * equals senderId; a null senderId gives false.
     */
    boolean isCurrentUser(String senderId) {
        return !(ChatManager.getInstance() == null || ChatManager.getCurrentFriendId() == null) &&
                ChatManager.getCurrentFriendId().equals(senderId);
    }

    /**
     * Builds a local notification from the bundle's "title" and "message", both defaulting to
     * empty. Nothing is posted when the bundle has "action" on API 16 or later. Otherwise
     * "new_friend" bundles are delegated to AppUtils with the friend id, and the rest get a local
     * notification whose tap opens InAppActivity.
     */
    @SuppressLint("NewApi")
    private void showNotification(Bundle extras) {
        String title = extras.getString("title", "");
        String message = extras.getString("message", "");
        Intent intent = new Intent(this, InAppActivity.class);
        // Request code and flags are 0, so repeated calls get the same PendingIntent for this
        // identical InAppActivity intent.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (!extras.containsKey("action") || !AppUtils.isJellyBeanOrLater()) {
            if (extras.containsKey("new_friend")) {
                AppUtils.showNotification(this, extras.getString("new_friend"), message, "new_friend");
            } else {
                Notification n;
                // Notification.Builder.build() and BigTextStyle exist from API 16. Older versions
                // take the other branch, whose support-library builder and style work there.
                if (AppUtils.isJellyBeanOrLater()) {
                    n = new Notification.Builder(this)
                            .setSmallIcon(R.drawable.beam_logo_clean)
                            .setContentTitle(title)
                            .setSound(sound)
                            .setLights(Color.BLUE, 500, 500)
                            .setVibrate(new long[]{500, 500})
                            .setContentText(message)
                            .setStyle(new Notification.BigTextStyle().bigText(message))
                            .setContentIntent(pIntent).build();
                } else {
                    n = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.beam_logo_clean)
                            .setContentTitle(title)
                            .setSound(sound)
                            .setLights(Color.BLUE, 500, 500)
                            .setVibrate(new long[]{500, 500})
                            .setContentText(message)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setContentIntent(pIntent).getNotification();
                }
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Auto-cancel removes the notification when the user taps it.
                n.flags |= Notification.FLAG_AUTO_CANCEL;

                n.sound = Uri.parse("android.resource://" +
                        getPackageName() + "/2131165186");
                // A fixed id of 0 means each new notification replaces the one posted before it
                // rather than stacking.
                notificationManager.notify(0, n);
            }
        }
    }
}
