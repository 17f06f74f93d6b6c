// Stand-in for the Facebook SDK 4.x ShareDialog (com.facebook.share.widget): links can always be shared
// (the SDK falls back to its web dialog); photos only through an installed Facebook app. Signed out, a shown
// dialog is closed unshared and its callback gets onCancel.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {

    public ShareDialog(Activity activity) {
        super(CallbackManagerImpl.SHARE_REQUEST_CODE);
    }

    public ShareDialog(Fragment fragment) {
        super(CallbackManagerImpl.SHARE_REQUEST_CODE);
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        if (contentType == ShareLinkContent.class) return true;
        try {
            FacebookSdk.getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
