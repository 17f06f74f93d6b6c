// Stand-in for the Facebook SDK 4.x FacebookDialogBase (com.facebook.internal): a share or invite dialog.
// Signed out, the dialog is closed unshared: show() hands a cancelled result to the registered
// CallbackManager, as the SDK's dialog activity would, once the caller's code has run.
package com.facebook.internal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public abstract class FacebookDialogBase<CONTENT, RESULT> {

    private final int requestCode;
    private CallbackManagerImpl callbackManager;

    protected FacebookDialogBase(int requestCode) {
        this.requestCode = requestCode;
    }

    public final void registerCallback(CallbackManager callbackManager, final FacebookCallback<RESULT> callback) {
        this.callbackManager = (CallbackManagerImpl) callbackManager;
        this.callbackManager.registerCallback(requestCode, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) callback.onCancel();
            return true;
        });
    }

    public void show(CONTENT content) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callbackManager != null) callbackManager.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        });
    }
}
