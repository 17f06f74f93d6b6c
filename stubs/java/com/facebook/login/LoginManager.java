// Stand-in for the Facebook SDK 4.x LoginManager (com.facebook.login): signed out, a login is closed without
// signing in; its cancelled result goes through the CallbackManager the login callback was registered with.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;

    private CallbackManagerImpl callbackManager;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callbackManager = (CallbackManagerImpl) callbackManager;
        this.callbackManager.registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) callback.onCancel();
            return true;
        });
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        final CallbackManagerImpl target = callbackManager;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (target != null) target.onActivityResult(CallbackManagerImpl.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        });
    }
}
