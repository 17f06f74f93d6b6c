/*
 * Queues OneSignal pushes that arrive while the app is not active into the "GCM message"
 * preference, where OneSignalNotificationHandler.loadPending later reads and replays them. The
 * queue is a JSON object whose keys are "0", "1" and so on. Each value is a serialised JSON entry
 * with title, content and an optional action.
 */
package com.elrelio.beam.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignalBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getBundleExtra("data");
        if(data != null){
            String title = data.getString("title");
            String content = data.getString("alert");
            // A missing "isActive" reads as false, so such pushes are queued.
            boolean isActive = data.getBoolean("isActive");

            if(!isActive){
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                JSONObject queue = new JSONObject();
                try {
                    // If the stored queue fails to parse, the exception is logged and an empty
                    // queue is used. The new message then becomes entry "0", and the old text is
                    // overwritten on save.
                    if (prefs.contains("GCM message")) {
                        queue = new JSONObject(prefs.getString("GCM message", ""));
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

                try{
                    // The next key is the current size: a queue holding "0" and "1" gets the new
                    // entry under "2".
                    int count = queue.length();
                    JSONObject msg = new JSONObject()
                            .put("title", title)
                            .put("content", content);

                    if(data.containsKey("custom")){
                        JSONObject custom = new JSONObject(data.getString("custom"));
                        // The "a" object of the custom payload is kept as the entry's action,
                        // which showPending checks for action buttons. A malformed "custom" string
                        // aborts the whole write.
                        if(custom.has("a"))
                            msg.put("action", custom.getJSONObject("a"));
                    }
                    queue.put(String.valueOf(count), msg.toString());
                    editor.putString("GCM message", queue.toString());
                    editor.apply();
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
    }
}
