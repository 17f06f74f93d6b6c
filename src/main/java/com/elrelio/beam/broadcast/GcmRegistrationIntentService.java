/*
 * Obtains a GCM registration token through InstanceID, merges it into the stored profile JSON,
 * then hands it to ProfileSync. Runs on the IntentService worker thread and is started on token
 * refresh; any exception during the token fetch is logged and nothing is stored.
 */
package com.elrelio.beam.broadcast;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elrelio.beam.ProfileSync;
import com.google.android.gms.iid.InstanceID;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmRegistrationIntentService extends IntentService{

    private static final String[] TOPICS = {"global"};

    public GcmRegistrationIntentService() {
        super("Beam_App");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // The call blocks on the network, which is why it runs inside onHandleIntent rather
            // than on the main thread.
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);

            Log.d("Beam_App", "GCM Registration Token received");
            saveToken(token);
        } catch (Exception e) {
            Log.d("Beam_App", "Failed to complete token refresh", e);
        }
    }

    private void saveToken(String token){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject profile;
        try{
            Calendar cal = Calendar.getInstance();
            // Existing profile fields are kept and only gcm_id, os and edited are overwritten;
            // edited is the current time in epoch milliseconds as a string. If no profile is
            // stored, the empty default does not parse, and the JSONException skips both the
            // preference write and ProfileSync.
            profile = new JSONObject(prefs.getString("profile", ""));
            profile.put("gcm_id", token);
            profile.put("os", "android");
            profile.put("edited", String.valueOf(cal.getTimeInMillis()).trim());
            editor.putString("profile", profile.toString());
            editor.apply();
            ProfileSync.getInstance(this).setGcmId(token);
        }catch (JSONException je){
            je.printStackTrace();
        }
    }
}
