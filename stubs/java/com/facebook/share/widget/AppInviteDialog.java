// Stand-in for the Facebook SDK 4.x AppInviteDialog (com.facebook.share.widget): app invites can always be
// shown (the SDK falls back to its web dialog). Signed out, a shown dialog is closed with nobody invited and
// its callback gets onCancel.
package com.facebook.share.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog extends FacebookDialogBase<AppInviteContent, AppInviteDialog.Result> {

    public static final class Result {
        private final Bundle bundle;

        public Result(Bundle bundle) {
            this.bundle = bundle;
        }

        public Bundle getData() {
            return bundle;
        }
    }

    public AppInviteDialog(Fragment fragment) {
        super(CallbackManagerImpl.APP_INVITE_REQUEST_CODE);
    }

    public static boolean canShow() {
        return true;
    }
}
