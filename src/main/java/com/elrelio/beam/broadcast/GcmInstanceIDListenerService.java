/*
 * When Google's instance ID service reports a token refresh, starts GcmRegistrationIntentService
 * to fetch and store a new registration token.
 */
package com.elrelio.beam.broadcast;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, GcmRegistrationIntentService.class);
        startService(intent);
    }
}
