// Stand-in for Google Play services InstanceID (com.google.android.gms.iid): push tokens made once per
// install (a random UUID for each sender and scope), kept in the app's SharedPreferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences store;

    private InstanceID(Context context) {
        store = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = store.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                store.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
