/*
 * Shows the user's own QR code and lets them share it or scan another user's code. onCreate reads
 * the stored profile JSON for the name shown, writes the QR bitmap to two JPEG files under the
 * app's external files directory when the large one is missing, and loads the large file with
 * Picasso without its memory cache. The share button offers Facebook, Twitter or a send of the
 * small JPEG with SMS text, with analytics events on the Facebook and Twitter paths; the scan
 * button starts a zxing scan whose result returns to onActivityResult. A scanned code with
 * AppUtils.QR_PREFIX is decoded to a user id and, unless it is the user's own id, passed to
 * AddFriendTask, which looks up the email, adds the friend to the stored profile, syncs it and
 * opens MainActivity.
 */
package com.elrelio.beam;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ApiClient;
import app.util.AppUtils;

import com.elrelio.beam.data.OwnProfile;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewQRActivity extends Activity implements View.OnClickListener {
    SharedPreferences prefs;
    CallbackManager callbackManager; // Facebook callback manager
    /**
     * Kept as a field so the anonymous listeners and AddFriendTask can reach the activity without
     * a qualified this.
     */
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewqr);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.ab_settings);
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView actionBarTitle = (TextView) findViewById(R.id.ab_title);
        actionBarTitle.setText(R.string.pref_qr_code);
        View backButton = findViewById(R.id.ab_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView usernameTextView = (TextView) findViewById(R.id.qr_username);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // An empty or malformed profile string, or a missing email, throws JSONException,
            // which is only printed, leaving the name view unchanged.
            JSONObject profile = new JSONObject(prefs.getString("profile",""));
            // Falls back to the email when username is null, empty or only whitespace.
            if (profile.isNull("username") || profile.getString("username").trim().length() <= 0) {
                usernameTextView.setText(profile.getString("email").trim());
            }else{
                usernameTextView.setText(profile.getString("username").trim());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ImageView qrImageView = (ImageView) findViewById(R.id.qr_code);
        View shareButton = findViewById(R.id.qr_share);
        View scanButton = findViewById(R.id.qr_scan);
        shareButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);

        File dir = new File(this.getExternalFilesDir(null) + "/beam/");
        dir.mkdirs();
        // The files qr.jpg and qr_large.jpg are deleted whenever present; the files kept are
        // qr_blue.jpg and qr_blue_large.jpg.
        File oldQrImageFile = new File(dir, "qr.jpg");
        File oldQrImageLargeFile = new File(dir, "qr_large.jpg");
        if (oldQrImageFile.exists()) oldQrImageFile.delete();
        if (oldQrImageLargeFile.exists()) oldQrImageLargeFile.delete();
        File qrImageFile = new File(dir, "qr_blue.jpg");
        File qrImageLargeFile = new File(dir, "qr_blue_large.jpg");

        // Only the large file is checked, so both files are generated and written only when it is
        // missing.
        if (!qrImageLargeFile.exists()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            int imageSize = (width < height) ? width : height;
            // Example: a 1080x1920 screen gives 1080 * 3 / 4 = 810 pixels.
            imageSize = imageSize * 3 / 4; // Three quarters of the shorter side

            Bitmap bitmap = AppUtils.generateQrCode(this, imageSize);
            // On null, onCreate returns here, so nothing is loaded into the image view and
            // callbackManager stays null.
            if (bitmap == null) {
                return;
            }
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                // Compresses to JPEG at quality 100 in memory, then writes the bytes to the file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
                qrImageLargeFile.createNewFile();
                FileOutputStream largeOut = new FileOutputStream(qrImageLargeFile);
                largeOut.write(byteStream.toByteArray());
                largeOut.close();

                byteStream = new ByteArrayOutputStream();
                // The small copy is a fixed 230x230 scale of the bitmap; it is the file every
                // share option sends.
                Bitmap qrImageSmallBitmap = Bitmap.createScaledBitmap(bitmap,255-25,255-25,false);
                qrImageSmallBitmap.compress(Bitmap.CompressFormat.JPEG, 100 , byteStream);
                qrImageFile.createNewFile();
                FileOutputStream smallOut = new FileOutputStream(qrImageFile);
                smallOut.write(byteStream.toByteArray());
                smallOut.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // NO_CACHE and NO_STORE make Picasso read the file each time and not keep the bitmap in
        // its memory cache.
        Picasso.with(this).load(qrImageLargeFile)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(qrImageView);

        callbackManager = CallbackManager.Factory.create(); // FB callback
    }

    @Override
    public void onClick(View v) {
        int nId = v.getId();
        if (nId == R.id.qr_share) {
            // Create a custom dialog
            File qrImageFile = new File(this.getExternalFilesDir(null) + "/beam/qr_blue.jpg");
            // The option order fixes the which index below: 0 Facebook, 1 Twitter, 2 SMS.
            String[] options = {
                    this.getString(R.string.pref_tf_fb),
                    this.getString(R.string.pref_tf_twitter),
                    this.getString(R.string.pref_tf_sms)
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomPopupTheme);
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // If the Facebook share dialog cannot show photo content, a toast is shown
                        // and a "no app" event is sent instead.
                        if (ShareDialog.canShow(SharePhotoContent.class)) {
                            SharePhoto mPhoto = new SharePhoto.Builder()
                                    .setImageUrl(Uri.fromFile(qrImageFile))
                                    .build();
                            SharePhotoContent mContent = new SharePhotoContent.Builder()
                                    .addPhoto(mPhoto)
                                    .build();
                            ShareDialog shareDialog = new ShareDialog(ViewQRActivity.this);
                            shareDialog.show(mContent);
                            // Results reach this callback through callbackManager, which
                            // onActivityResult forwards to.
                            shareDialog.registerCallback(callbackManager, new FacebookCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    // A completed share sends a "done" event and a cancelled one a
                                    // "cancel" event; errors send nothing.
                                    trackShare((Sharer.Result)result);
                                }

                                @Override
                                public void onCancel() {
                                    InitApplication application = (InitApplication) context.getApplicationContext();
                                    Tracker tracker = application.getTracker(InitApplication.TrackerName.APP_TRACKER);
                                    tracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("qr")
                                            .setAction("facebook")
                                            .setLabel("cancel")
                                            .build());
                                }

                                @Override
                                public void onError(FacebookException error) {
                                }

                                public void trackShare(Sharer.Result result) {
                                    InitApplication application = (InitApplication) context.getApplicationContext();
                                    Tracker tracker = application.getTracker(InitApplication.TrackerName.APP_TRACKER);
                                    tracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("qr")
                                            .setAction("facebook")
                                            .setLabel("done")
                                            .build());
                                }
                            });
                        } else {
                            Toast toast = Toast.makeText(context, R.string.dp_fb_not_installed, Toast.LENGTH_LONG);
                            // Places the toast at the top of the screen, 200 pixels down, as the
                            // other toasts here do.
                            toast.setGravity(Gravity.TOP, 0, 200);
                            toast.show();
                            // Track failure
                            InitApplication application = (InitApplication) context.getApplicationContext();
                            Tracker tracker = application.getTracker(InitApplication.TrackerName.APP_TRACKER);
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("qr")
                                    .setAction("facebook")
                                    .setLabel("no app")
                                    .build());
                        }
                    } else if (which == 1) {
                        shareToTwitter(qrImageFile);
                    } else if (which == 2) {
                        // Sends the invite text as sms_body and the small JPEG as EXTRA_STREAM
                        // through a plain ACTION_SEND, so any app taking image/jpeg can receive
                        // it.
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.putExtra("sms_body", getString(R.string.dp_qr_invite));
                        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(qrImageFile));
                        sendIntent.setType("image/jpeg");
                        startActivity(sendIntent);
                    }
                }
            });
            AlertDialog dialog = builder.create();
            // Tapping outside the options closes the dialog without sharing.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

        } else if (nId == R.id.qr_scan) {
            // Scan Beam using zxing specified intent
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            // Example: a 1080-pixel width gives an 810x810 scan area.
            int imageSize = width * 3 / 4; // Three quarters of the screen width

            // Request code 1 marks this scan for onActivityResult.
            Intent intent = new Intent("com.google.zxing.client.android.SCANBEAM");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            intent.putExtra("SCAN_WIDTH", imageSize);
            intent.putExtra("SCAN_HEIGHT", imageSize);
            intent.putExtra("PROMPT_MESSAGE", "");
            startActivityForResult(intent, 1);
        }
    }

    // Helper function to handle twitter sharing
    private void shareToTwitter(File qr) {
        // Finds an image/jpeg send target whose package or class name contains "twitter", logs an
        // event and opens it, or shows a toast and logs a "no app" event when none is installed.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        final PackageManager packageManager = getPackageManager();
        // Takes the first activity taking an image/jpeg send whose package or class name,
        // lowercased, contains "twitter".
        List<ResolveInfo> resolvedInfoList = packageManager.queryIntentActivities(intent, 0);

        boolean resolved = false;
        for(ResolveInfo resolveInfo: resolvedInfoList){
            if(
                    resolveInfo.activityInfo.packageName.toLowerCase().contains("twitter") ||
                            resolveInfo.activityInfo.name.toLowerCase().contains("twitter")
                    ){
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.dp_qr_invite));
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(qr));
                // setPackage pins the intent to that app, so the chooser only lists its
                // activities.
                intent.setPackage(resolveInfo.activityInfo.packageName);
                resolved = true;
                break;
            }
        }
        if(resolved){
            startActivity(Intent.createChooser(intent, "Select"));
            // Track success
            InitApplication application = (InitApplication) context.getApplicationContext();
            Tracker tracker = application.getTracker(InitApplication.TrackerName.APP_TRACKER);
            // The event marks starting the chooser, not a finished post.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("qr")
                    .setAction("twitter - click")
                    .build());
        }else{
            Toast toast = Toast.makeText(context, R.string.dp_twi_not_installed, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 200);
            toast.show();
            // Track failure
            InitApplication application = (InitApplication) context.getApplicationContext();
            Tracker tracker = application.getTracker(InitApplication.TrackerName.APP_TRACKER);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("qr")
                    .setAction("twitter")
                    .setLabel("no app")
                    .build());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle callback from FB
        if (callbackManager != null) {
            // Forwarded for every result so the Facebook share callback fires; the null check
            // covers onCreate returning before callbackManager was set.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // Handle zxing qr scanner result
        if ((resultCode == RESULT_OK) && requestCode == 1) {
            String encodedBeam = data.getStringExtra("SCAN_RESULT");
            data.getStringExtra("SCAN_RESULT_FORMAT");
            // Only codes with AppUtils.QR_PREFIX are handled; the prefix is stripped and an empty
            // remainder is ignored.
            if (encodedBeam.startsWith(AppUtils.QR_PREFIX)) {
                encodedBeam = encodedBeam.replace(AppUtils.QR_PREFIX,"");
                if (encodedBeam == null || encodedBeam.trim().equals("")) { return; } // Do nothing
                int friendId = AppUtils.decodeUserId(encodedBeam);
                // Don't add yourself as a friend
                int id = -1;
                try {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    id = new JSONObject(sharedPreferences.getString("profile", "")).getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (id != friendId) {
                    new AddFriendTask().execute(friendId);
                }
            }
        }
    }

    // Trigger API Calls to add user
    private class AddFriendTask extends AsyncTask<Integer, Integer, String> {
        /**
         * Set in the background by fetchUserEmail and read in handleResult on the UI thread,
         * linking the two steps of one run.
         */
        String email;
        @Override
        protected String doInBackground(Integer... params) {
            return fetchUserEmail(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        /**
         * Posts the id as a JSON query and maps the reply to a result string: the no-connection
         * text for a null response, the no-user text when it has an error key, "exist" or "added"
         * when it has a response key, and an empty string otherwise, including when reading the
         * response fails.
         */
        protected String fetchUserEmail(Integer... params) {
            HashMap<String, String> request_paras = new HashMap<String, String>();
            try {
                // If building the query throws, the exception is printed and the request goes out
                // without a query entry.
                request_paras.put("query", new JSONObject().put("id", params[0]).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ApiClient apiClient = new ApiClient(context);
            JSONObject response = apiClient.post("https://api.chatapp.example/getEmail", request_paras);
            String result = "";
            if (response == null) {
                result = getString(R.string.nf_need_conn);
            } else if (response.has("error")) {
                result = getString(R.string.nf_no_user);
            } else if (response.has("response")) {
                try {
                    email = response.getString("response");
                    // Add friend to local list
                    OwnProfile profile = OwnProfile.load(prefs);
                    // If existing, then finish now
                    if (profile.hasFriend(email)) {
                        return "exist";
                    }else{
                        // Add user
                        profile.addFriend(email);
                        // The edited stamp is the current time in epoch milliseconds as a string.
                        profile.setEdited(String.valueOf(Calendar.getInstance().getTimeInMillis()));
                        profile.save(prefs);
                    }

                    // Sync friends
                    ProfileSync manager = ProfileSync.getInstance(context);
                    manager.uploadSetting("friends");
                    manager.fetchUserProfile(email);
                    return "added";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Error results are matched against the same resource strings fetchUserEmail returns; an
         * empty result matches no branch and does nothing.
         */
        protected void handleResult(String result) {
            // For all error cases, just display push
            if (result.equals(getString(R.string.nf_need_conn)) || result.equals(getString(R.string.nf_no_user))) {
                Toast toast = Toast.makeText(context, result, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 200);
                toast.show();
                return;
            }
            // For success cases, start intent
            if (result.equals("added") || result.equals("exist")) {
                // Only a new friend triggers the push request and the confirmation toast; both
                // "added" and "exist" then open MainActivity with the email as FRD_ID.
                if (result.equals("added")){
                    OwnProfile userInfo = OwnProfile.load(prefs);
                    String displayName = userInfo.getDisplayName();
                    HashMap request_params = new HashMap<>();
                    request_params.put("email", email);
                    request_params.put("senderID", userInfo.getEmail());
                    request_params.put("category","addfriend");
                    // The push text joins the user's display name and a localized phrase with a
                    // space.
                    request_params.put("msg",displayName + " " + getString(R.string.noti_addfriend));
                    new ApiClient(context).post("https://api.chatapp.example/pushNotiNew", request_params);
                    // Toast to confirm
                    Toast toast = Toast.makeText(context, R.string.nf_added, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();
                }

                Intent frdActivity = new Intent(context, MainActivity.class);
                frdActivity.putExtra("FRD_ID", email);
                startActivity(frdActivity);
            }
        }
    }
}
