/*
 * Handles taps on OneSignal notifications and replays, as dialogs, the pushes queued while the app
 * was inactive. The last constructed instance is kept in a static field for getInstance. init
 * supplies the Context that dialogs and launches use, and immediately drains the "GCM message"
 * queue through loadPending and showPending. notificationOpened either launches a chosen action
 * directly, offers the action buttons in a chooser, or shows a plain dialog. Choices end in
 * launchAction, which records the action in preferences and opens InAppActivity.
 */
package com.elrelio.beam.broadcast;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.WindowManager;
import android.widget.TextView;

import com.elrelio.beam.InAppActivity;
import com.elrelio.beam.InitApplication;
import com.elrelio.beam.R;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneSignalNotificationHandler implements  OneSignal.NotificationOpenedHandler{
    /**
     * Overwritten by each constructor call, so getInstance returns the newest handler, and null
     * before any is built.
     */
    private static OneSignalNotificationHandler instance = null;
    /**
     * Remaining number of queued entries to show; showPending displays the entry keyed
     * pendingCount - 1, and its dialogs decrement the count.
     */
    int pendingCount;
    Context context;
    JSONObject pendingMessages;
    SharedPreferences prefs;

    public OneSignalNotificationHandler(){
       instance = this;
    }

    public static OneSignalNotificationHandler getInstance(){
        return instance;
    }

    public void init(Context context){
        this.context = context;
        // A null context leaves the stored queue untouched.
        if(this.context != null)
            loadPending();
    }

    @Override
    public void notificationOpened(String message, JSONObject additionalData, boolean isActive) {
        // Falls back to the application context when init was never called or was given null.
        if(context == null) context = InitApplication.getAppContext();
        if(context != null) {
            // Used when the payload has no "title".
            String title = "Beam";
            if(additionalData != null) {
                try {
                    if (additionalData.has("title"))
                        title = additionalData.getString("title");
                    prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // When the payload names a selected button, the queue is cleared and the
                    // method returns here, so the active-app dialog below is never shown for it.
                    if (additionalData.has("actionButtons") && additionalData.has("actionSelected")) {
                        if (prefs.contains("GCM message")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("GCM message");
                            editor.apply();
                        }
                        String selectedAction = additionalData.getString("actionSelected");
                        // The id "__DEFAULT__" opens the chooser instead of launching. Any other
                        // id launches directly, passing the link only for link_action and only
                        // when one is present.
                        if(!selectedAction.equals("__DEFAULT__")){
                            if(selectedAction.equals("link_action") && additionalData.has("link"))
                                launchAction(selectedAction, additionalData.getString("link"));
                            else launchAction(selectedAction, null);
                        }else
                            showActionDialog(additionalData, title, message);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached when the payload is null, names no selected button, or failed to read. Only
            // an active app shows anything here, and the queue is cleared afterwards; for an
            // inactive app the queued entry waits for loadPending.
            if(isActive && context != null) {
                if(additionalData == null || !additionalData.has("actionButtons")) {
                    new AlertDialog.Builder(context, R.style.CustomPopupTheme)
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, null)
                            .create().show();
                }else
                    showActionDialog(additionalData, title, message);

                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if(prefs.contains("GCM message")){
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("GCM message");
                    editor.apply();
                }
            }
        }
    }

    /**
     * Builds a chooser from json's "actionButtons" array. options and ids are parallel arrays, so
     * the tapped row index picks the id to launch. The custom title shows the title enlarged and
     * in beam_blue, with the message in dark gray on the next line. A malformed button array
     * aborts before any dialog appears.
     */
    void showActionDialog(final JSONObject json, String title, String message){
        try{
            JSONArray actionButtons = json.getJSONArray("actionButtons");
            String[] options = new String[actionButtons.length()];
            final String[] ids = new String[actionButtons.length()];
            for(int i = 0; i < actionButtons.length(); i++){
                options[i] = actionButtons.getJSONObject(i).getString("text");
                ids[i] = actionButtons.getJSONObject(i).getString("id");
            }
            TextView view = new TextView(context);
            int padding = (int)(context.getResources().getDisplayMetrics().density*10);
            view.setPadding(padding, padding, padding, padding);
            String text;
            // The span offsets rely on this layout: title "Hi" and message "Yo" give "Hi\nYo". The
            // title span then covers 0 to 2, and the message span covers 3 to 5, after the
            // newline.
            if(message.length() != 0)
                text = title + "\n" + message;
            else
                text = title;
            final SpannableString spannable = new SpannableString(text);
            spannable.setSpan(new RelativeSizeSpan(1.4f), 0, title.length(),0);
            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.beam_blue)), 0, title.length(), 0);
            if(message.length() != 0) {
                spannable.setSpan(new RelativeSizeSpan(1.0f), title.length() + 1, text.length(), 0);
                spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.rd_dark_gray)), title.length() + 1, text.length(), 0);
            }
            view.setText(spannable);
            try{
                new AlertDialog.Builder(context, R.style.CustomPopupTheme)
                        .setCustomTitle(view)
                        .setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // link_action reads "link" from the same JSON; if it is missing,
                                // the exception is logged and nothing launches.
                                if (ids[which].equals("link_action")) {
                                    try {
                                        String link = json.getString("link");
                                        launchAction(ids[which], link);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }else
                                    launchAction(ids[which], null);
                            }
                        })
                        .setCancelable(true)
                        .create()
                        .show();
            }catch (WindowManager.BadTokenException e){
                // A context that cannot host a window makes show() throw BadTokenException; it is
                // logged and no chooser appears.
                e.printStackTrace();
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole queue into pendingMessages and removes it from preferences before showing
     * anything, so a later loadPending does not read the same entries again. Every notification of
     * the app is cancelled afterwards, whether or not a queue existed.
     */
    void loadPending(){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs.contains("GCM message")){
            try {
                // An unparsable queue is logged and left stored; it is neither removed nor shown.
                pendingMessages = new JSONObject(prefs.getString("GCM message", ""));
                pendingCount = pendingMessages.length();

                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("GCM message");
                editor.apply();
                if(pendingCount > 0)
                    showPending();
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    /**
     * Shows entries newest first. With pendingCount 3 it shows key "2", then "1", then "0", as
     * each dialog is confirmed or cancelled.
     */
    void showPending(){
        try {
            JSONObject notification = new JSONObject(pendingMessages.getString(String.valueOf(pendingCount - 1)));
            String title = notification.getString("title");
            String content = notification.getString("content");
            // An entry with action buttons opens the chooser and ends the chain, so older
            // entries are not shown.
            if(notification.has("action") && notification.getJSONObject("action").has("actionButtons"))
                showActionDialog(notification.getJSONObject("action"),title, content);
            else {
                AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomPopupTheme)
                        .setTitle(title)
                        .setMessage(content)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK, and cancel by back or outside touch, each step the count
                                // down once before showing the next entry.
                                pendingCount--;
                                if (pendingCount > 0)
                                    showPending();
                            }
                        }).create();
                dialog.show();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingCount--;
                        if (pendingCount > 0)
                            showPending();
                    }
                });
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Records the action in the "action" preference and starts InAppActivity with the plain id,
     * plus the link as an extra when one is present.
     */
    void launchAction(String action, String link){
        // The stored action carries the link; the intent extra keeps the plain action id
        String storedAction = action;
        if(action.equals("link_action") && link != null)
            storedAction = action + ";" + link;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("action", storedAction);
        editor.apply();
        Intent intent = new Intent(context, InAppActivity.class);
        intent.putExtra("action", action);
        if(link != null)
            intent.putExtra("link", link);
        // Starting an activity from a non-activity context throws without FLAG_ACTIVITY_NEW_TASK.
        // On a RuntimeException the launch is therefore retried once with that flag, and a failure
        // on the retry propagates.
        try{
            context.startActivity(intent);
        }catch (RuntimeException e){
            e.printStackTrace();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
