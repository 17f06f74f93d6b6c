// Stand-in for Google Play services GoogleCloudMessaging (com.google.android.gms.gcm): tells the type of a
// received push intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /** "gcm" for a plain push, the intent's message_type ("send_error", "deleted_messages") otherwise. */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
