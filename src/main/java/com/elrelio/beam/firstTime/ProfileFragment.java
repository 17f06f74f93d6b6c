/*
 * Runs the profile step of first-time registration. Tapping the avatar opens a gallery-or-camera
 * chooser. The chosen picture is copied or captured into app storage, cropped to a square by
 * CropImage, and shown rounded in the avatar view. The next button validates the username and
 * starts a RegisterTask, which posts the name with the email from the stored regInfo JSON and the
 * password held by the hosting RegisterActivity. On success the task saves the token and id, and
 * the UI step wipes local chat data when the email differs from the remembered old account, then
 * moves the host to the next page. The host has to be a RegisterActivity that also implements
 * ProfilePageListener, because the code casts it to both.
 */
package com.elrelio.beam.firstTime;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.elrelio.beam.AppConstants;
import com.elrelio.beam.CredentialStore;
import com.elrelio.beam.ProfileSync;
import com.elrelio.beam.R;
import com.elrelio.beam.util.KeyboardUtils;
import com.elrelio.beam.util.RoundedTransformation;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import app.util.ApiClient;
import app.util.AppUtils;
import app.util.PathUtils;

import com.elrelio.beam.util.ImageCopier;
import com.elrelio.beam.util.ImageCopyListener;

import io.realm.RealmConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import simplecropimage.CropImage;

/**
 * First-run profile page: lets the user pick an avatar from the gallery or camera, crops it to a
 * square, and registers the chosen username with the account details saved in the "regInfo"
 * preference and the password that RegisterActivity keeps.
 */
public class ProfileFragment extends Fragment {
    String appTag = "Beam_App";
    EditText usernameInput;
    ActionMode actionMode;

    /**
     * Request codes that tell apart the three results reaching onActivityResult: gallery pick,
     * camera capture and crop.
     */
    final int REQUEST_GALLERY = 1;
    final int REQUEST_CAMERA = 2;
    final int REQUEST_CROP = 3;
    /**
     * Default preferences. This is assigned only in registerAccount on the worker thread and read
     * again in handleResponse, so it stays unset until a RegisterTask has run.
     */
    SharedPreferences prefs;
    /**
     * Ids of the title and avatar views, handed to KeyboardUtils.hideViewsOnKeyboard when the
     * layout is built.
     */
    int[] viewIds = {R.id.title, R.id.profile_view};
    boolean userVisible;

    /**
     * The pager calls this as the page is shown or hidden. It records the flag and asks the
     * activity to rebuild its options menu, skipping that step when the fragment is not yet
     * attached.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        userVisible = isVisibleToUser;
        if(getActivity() != null) getActivity().invalidateOptionsMenu();
        // remove the contextual action when the user leaves the fragment
        if(actionMode != null) actionMode.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the page and wires its two actions. Nothing here reaches the network until the next
     * button passes both username checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.reg_profilepage, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.profile_view);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSourceDialog();
            }
        });

        usernameInput = (EditText) view.findViewById(R.id.input_username);

        Button next = (Button) view.findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is trimmed and lower-cased before checking, so " Bob_1 " becomes
                // "bob_1", and both the checks and the server get that form.
                String username = usernameInput.getText().toString().trim().toLowerCase();
                // Length is tested first, on the trimmed text. "ab" (2 characters) and a
                // 21-character name are rejected; 3 to 20 characters go on to the character test.
                if(username.length() < 3 || username.length() > 20) {
                    Toast toast = Toast.makeText(getActivity(), R.string.in_username_length, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();
                }
                else if(!username.matches("^[a-zA-Z0-9_]*$")){
                    Toast toast = Toast.makeText(getActivity(), R.string.in_username_char, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();
                }
                else{
                    // Registration runs off the UI thread, and each tap that passes both checks
                    // starts a new task.
                    new RegisterTask().execute(username);
                }
            }
        });

        // Registers the title and avatar ids with KeyboardUtils. The input mode then keeps the
        // soft keyboard closed when the page's window gains focus.
        KeyboardUtils.hideViewsOnKeyboard(view, viewIds);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The two list positions drive the branches below: 0 is the gallery and 1 the camera.
     * Reordering or adding items means changing the which checks.
     */
    public void showImageSourceDialog(){
        android.app.AlertDialog.Builder builder =
                new android.app.AlertDialog.Builder(getActivity(), R.style.CustomPopupTheme);

        builder.setItems(new String[] {getString(R.string.ma_gallery), getString(R.string.ma_camera)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0){
                    // ACTION_GET_CONTENT with an image MIME type lets a picker app return a
                    // content Uri, which onActivityResult turns into a file path.
                    Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, REQUEST_GALLERY);
                }
                else if(which == 1){
                    // The camera writes straight into the avatar file, which getAvatarFile creates
                    // in advance. When external storage is not mounted it returns null and the
                    // camera is not launched.
                    File imageSaved = getAvatarFile("my_avatars.jpg");

                    if (imageSaved != null) {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // EXTRA_OUTPUT makes the camera save the full picture to that file instead
                        // of returning a thumbnail. That is why the camera branch of
                        // onActivityResult reads the file and ignores the returned Intent.
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageSaved));
                        startActivityForResult(cameraIntent, REQUEST_CAMERA);
                    }
                }
            }
        });

        android.app.AlertDialog dialog = builder.create();
        // Touching outside closes the chooser without starting anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_GALLERY) {

                // The gallery image is copied as tmp_profile.jpg under the beam folder of the
                // app's external files dir, so the crop reads a local file rather than the
                // picker's Uri.
                String tmpPath = getActivity().getExternalFilesDir(null) + "/beam/";
                Uri imageUri = data.getData();

                String path = PathUtils.getPath(getActivity(), imageUri);
                ImageCopier imageCopier = new ImageCopier(path, tmpPath, false, "tmp_profile.jpg", true);

                // The crop is started from the listener, with the path the copier reports, only
                // once the copier signals that the copy is done.
                imageCopier.setListener(new ImageCopyListener(){
                    @Override
                    public void onCopied(String path) {
                        //start crop activity
                        Intent cropintent = new Intent(getActivity(), CropImage.class);

                        cropintent.putExtra("image-path", path);
                        cropintent.putExtra("scale", true);

                        // Equal aspect and output values ask for a square crop, SMALL_IMAGE_SIZE
                        // on each side.
                        cropintent.putExtra("aspectX", AppConstants.SMALL_IMAGE_SIZE);
                        cropintent.putExtra("aspectY", AppConstants.SMALL_IMAGE_SIZE);
                        cropintent.putExtra("outputX", AppConstants.SMALL_IMAGE_SIZE);
                        cropintent.putExtra("outputY", AppConstants.SMALL_IMAGE_SIZE);

                        // The gallery crop gets an explicit destination, the avatar file, which is
                        // the file REQUEST_CROP later loads. The camera branch passes no dest-path
                        // because its source already is that file.
                        cropintent.putExtra("dest-path", getAvatarFile("my_avatars.jpg").getAbsolutePath());

                        startActivityForResult(cropintent, REQUEST_CROP);
                    }
                });

                imageCopier.setContext(getActivity());
                imageCopier.start();

            } //end gallery request
            else if (requestCode == REQUEST_CAMERA) {
                File imageSaved = getAvatarFile("my_avatars.jpg");

                // The crop starts only when storage was available and the avatar file is present.
                if (imageSaved != null && imageSaved.exists()) {

                    //start crop activity
                    Intent cropintent = new Intent(getActivity(), CropImage.class);

                    cropintent.putExtra("image-path", imageSaved.getAbsolutePath());
                    cropintent.putExtra("scale", true);

                    cropintent.putExtra("aspectX", AppConstants.SMALL_IMAGE_SIZE);
                    cropintent.putExtra("aspectY", AppConstants.SMALL_IMAGE_SIZE);
                    cropintent.putExtra("outputX", AppConstants.SMALL_IMAGE_SIZE);
                    cropintent.putExtra("outputY", AppConstants.SMALL_IMAGE_SIZE);

                    startActivityForResult(cropintent, REQUEST_CROP);
                }
            } //end camera request
            else if (requestCode == REQUEST_CROP) {
                // The image-path extra serves only as a success signal. The picture itself is
                // reloaded from the fixed avatar path below.
                String path = data.getStringExtra("image-path");
                if (path != null) {
                    // The fragment keeps no reference to the avatar view, so it is looked up
                    // through the activity.
                    ImageView imageView = (ImageView) getActivity().findViewById(R.id.profile_view);
                    File imageFile = new File(getActivity().getExternalFilesDir(null) +"/beam/profiles/my_avatars.jpg");

                    // Both memory policies are off because the avatar keeps the same path each
                    // time. A cached bitmap for that path would otherwise show the previous
                    // picture after a new crop.
                    Picasso.with(getActivity())
                            .load(imageFile)
                            .transform(new RoundedTransformation(25, 0))
                            .centerCrop()
                            .fit()
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .into(imageView);
                }

            } //end crop result
        }
    }

    /**
     * Returns the named file in the profiles folder under the app's external files dir, creating
     * the folder and an empty file when needed. It returns null when storage is not mounted.
     * createNewFile leaves an existing file as it is, so repeated calls return the same file with
     * its old content. An IOException is printed and the File is still returned.
     */
    private File getAvatarFile(String filename){
        File avatarsDir = null;

        if(isStorageMounted()){
            avatarsDir = new File(getActivity().getExternalFilesDir(null)+"/beam/profiles");
            if(!avatarsDir.exists()){
                avatarsDir.mkdirs();
            }
            avatarsDir = new File(getActivity().getExternalFilesDir(null)+"/beam/profiles", filename);
            try {
                avatarsDir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return avatarsDir;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage gives false.
     */
    private boolean isStorageMounted(){
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Posts the registration on a worker thread, then updates the UI. email and password are
     * filled in doInBackground and read again in handleResponse on the UI thread. response is kept
     * as a field so the cancel callbacks can tell whether any reply arrived.
     */
    private class RegisterTask extends AsyncTask<String, Void, JSONObject> {
        JSONObject response = null;
        String email;
        String password;

        @Override
        protected JSONObject doInBackground(String... params) {
            return registerAccount(params);
        }

        @Override
        protected void onCancelled(JSONObject result){
            showTimeout(result);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            handleResponse(result);
        }

        /**
         * Builds the form from regInfo, posts it, and on a positive reply saves the login before
         * returning the raw reply. A detached fragment returns null, which handleResponse ignores.
         * A JSONException while reading regInfo is printed, and the post still goes out with
         * whatever fields were added before the error.
         */
        protected JSONObject registerAccount(String... params){
            if(getActivity() == null){
                return null;
            }
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Map<String, String> postData = new HashMap<String, String>();

            try{
                // regInfo is a JSON object saved as a string by earlier pages. email, country_code
                // and country_iso are read with getString, so a missing one throws and stops the
                // fields after it.
                JSONObject regInfo = new JSONObject(prefs.getString("regInfo", ""));

                email = regInfo.getString("email");
                // The password is not kept in regInfo; it is read from the hosting
                // RegisterActivity, so the cast needs that activity.
                password = ((RegisterActivity) getActivity()).getInfo(RegisterActivity.KEY_PASSWORD);

                postData.put("email", email);
                postData.put("password", password);
                postData.put("username", params[0]);
                postData.put("country_code", regInfo.getString("country_code"));
                postData.put("country_iso", regInfo.getString("country_iso"));

                // The three phone fields are optional. Each one is sent only when it is present,
                // not JSON null and not empty.
                if(!regInfo.isNull("phone") && regInfo.getString("phone").length() > 0)
                    postData.put("phone", regInfo.getString("phone"));

                if(!regInfo.isNull("number") && regInfo.getString("number").length() > 0)
                    postData.put("number", regInfo.getString("number"));

                if(!regInfo.isNull("full_number") && regInfo.getString("full_number").length() > 0)
                    postData.put("full_number", regInfo.getString("full_number"));
            }
            catch(JSONException e){
                e.printStackTrace();
            }

            ApiClient client = new ApiClient(getActivity());
            response = client.post("https://api.beammessenger.com/register", postData);
            if(response != null) {
                try {
                    // getString throws when the reply has no response message. A reply without it
                    // goes straight to the catch, and the login is not saved.
                    response.getString("response");

                    // When res is true, the email and password are cached for later logins, then
                    // the token and id are stored.
                    if(response.getBoolean("res")){
                        CredentialStore credentialStore = new CredentialStore(getActivity().getApplicationContext());
                        credentialStore.saveLoginCache(email, password);

                        SharedPreferences accountPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor prefsEditor = accountPref.edit();

                        // The first-time flag is cleared only together with a non-empty token, so
                        // a success reply without a token leaves that flag unchanged.
                        if(!response.isNull("token") && response.getString("token").length() > 0) {
                            prefsEditor.putString("token", response.getString("token"));
                            prefsEditor.putBoolean("first time", false);
                        }
                        if(!response.isNull("id")){
                            prefsEditor.putInt("myID", response.getInt("id"));
                        }

                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so later reads of these preferences see the new token straight
                        // away.
                        prefsEditor.apply();
                        ProfileSync.getInstance(getActivity()).refreshProfile();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        /**
         * Runs on the UI thread with the reply from registerAccount. A null reply or a detached
         * activity does nothing. When res is true, old data is cleared if needed and the host
         * moves to PAGE_5. Otherwise the server message is shown, with known texts replaced by
         * localised strings.
         */
        protected void handleResponse(JSONObject result) {
            FragmentActivity ctx = getActivity();
            try {
                if(ctx == null || result == null)
                    return;

                final String message = result.getString("response");

                if(result.getBoolean("res")){
                    // "old account" defaults to empty, so when no earlier account was stored the
                    // email does not match and the local history is wiped as well.
                    if(!email.equals(prefs.getString("old account", ""))){
                        // delete chat history of the old account

                        File deleteDir = new File(getActivity().getFilesDir() + "/history/");
                        AppUtils.deleteRecursive(getActivity(), deleteDir);

                        io.realm.Realm instance = io.realm.Realm.getDefaultInstance();
                        instance.beginTransaction();
                        instance.deleteAll();
                        instance.commitTransaction();
                        instance.close();

                        RealmConfiguration config = new RealmConfiguration.Builder(getActivity())
                                .schemaVersion(0L)
                                .build();
                        io.realm.Realm.setDefaultConfiguration(config);
                    }

                    // The old-account marker is removed on every success, whether or not data was
                    // wiped.
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.remove("old account");
                    prefsEditor.apply();

                    if(getActivity() != null){
                        KeyboardUtils.hideKeyboard(getActivity());
                        ((ProfilePageListener)getActivity()).goToStep(RegisterActivity.PAGE_5);
                    }
                }
                else {
                    // The toast starts as the raw server message. The checks below swap in a
                    // localised string for the replies they recognise, and any other text is shown
                    // as sent.
                    Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);

                    if(message.equals("Email must be valid")){
                        toast = Toast.makeText(getActivity(), R.string.ft_invalid_email, Toast.LENGTH_LONG);
                    }
                    else if(message.equals("Password must contain only letters and numbers")){
                        toast = Toast.makeText(getActivity(), R.string.ft_invalid_pw, Toast.LENGTH_LONG);
                    }
                    else if(message.equals("Account already registered")){
                        toast = Toast.makeText(getActivity(), R.string.ft_account_already_exist, Toast.LENGTH_LONG);
                    }
                    else if(message.equals("Number already registere")){
                        toast = Toast.makeText(getActivity(), R.string.ft_phone_already_exist, Toast.LENGTH_LONG);
                    }
                    else if(message.equals("Phone number already registered")){
                        toast = Toast.makeText(getActivity(), R.string.ft_phone_already_exist, Toast.LENGTH_LONG);
                    }

                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();

                    // An already registered account also opens the login screen, with the email
                    // passed as the username extra.
                    if(message.equals("Account already registered")){
                        Intent loginIntent = new Intent(getActivity(), Login.class);
                        loginIntent.putExtra("username", email);
                        startActivity(loginIntent);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows the timeout toast only when no reply was stored; the result argument is not read.
         */
        protected void showTimeout(JSONObject result) {
            if(response == null){
                Toast toast = Toast.makeText(getActivity(), R.string.timeout, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 200);
                toast.show();
            }
        }

        /**
         * Same no-reply check as showTimeout, for the cancel callback that takes no argument.
         */
        @Override
        protected void onCancelled(){
            if(response == null){
                Toast toast = Toast.makeText(getActivity(), R.string.timeout, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 200);
                toast.show();
            }
        }
    }

    /**
     * Implemented by the hosting activity. goToStep takes a RegisterActivity page constant; this
     * fragment passes PAGE_5.
     */
    public interface ProfilePageListener {
        public void goToStep(int step);
    }
}
