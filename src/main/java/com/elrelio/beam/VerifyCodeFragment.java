/*
 * Tracks the verification code the user enters and checks it against the pending verification
 * request stored as "regInfo" JSON in the default shared preferences. The request ID and start
 * time are read from there, and the stored object is rewritten after a resend or a successful
 * check. Three flags hold the shared state. verifying allows only one check at a time,
 * resendLocked blocks resend while the countdown runs, and timerRunning lets the first visible
 * moment start the countdown. The digit watchers, the verify button and the broadcast receiver all
 * lead into verifyCode, which alone starts a check.
 */
package com.elrelio.beam;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ApiClient;

import com.elrelio.beam.util.KeyboardUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second page: takes a four-digit code typed into separate fields or delivered by the local
 * "SMScode" broadcast, checks it with the server, and offers a resend after a two-minute
 * countdown. Casts its host to VerifyActivity and RegisterStepListener.
 */
public class VerifyCodeFragment extends Fragment {

    /**
     * Each field is meant to hold one digit. DigitWatcher moves focus between them, and verifyCode
     * joins their text in order.
     */
    EditText digit1;
    EditText digit2;
    EditText digit3;
    EditText digit4;
    TextView timerText;
    TextView resendText;
    TextView descriptionText;
    SharedPreferences prefs;
    boolean visible;
    ActionMode actionMode;

    /**
     * This is set the first time the page becomes visible and is never reset, so later visibility
     * changes do not restart the countdown.
     */
    boolean timerRunning = false;
    /**
     * This stays true from startResendTimer until the countdown's onFinish, and a resend tap is
     * ignored while it is set.
     */
    boolean resendLocked = false;
    /**
     * This is true from the moment verifyCode starts a CodeCheckTask until onCodeResult runs, so
     * only one check is in flight at a time.
     */
    boolean verifying = false;

    /**
     * These views are hidden when the view is built. titleIds is handed to KeyboardUtils together
     * with the root view.
     */
    int [] hiddenViewIds = {R.id.back, R.id.skip, R.id.title_text};
    int [] titleIds = {R.id.title};

    String tag = "Beam_App";

    /**
     * Called by the pager when the page comes into or out of view, which may happen before
     * onCreateView. Any open action mode is closed and the options menu is rebuilt for the new
     * page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        visible = isVisibleToUser;

        if (getActivity() != null) getActivity().invalidateOptionsMenu();
        if (actionMode != null) actionMode.finish();

        if (visible && getActivity() != null) {

            // The host must be a VerifyActivity. The null check on descriptionText covers a call
            // that arrives before the view exists.
            String fullNumber = ((VerifyActivity) getActivity()).getRegistrationValue(VerifyActivity.FULL_NUMBER_KEY);
            if (fullNumber != null && descriptionText != null) {
                String text = getString(R.string.in_verify_des) + " " + fullNumber;
                descriptionText.setText(text);
            }

            if (!timerRunning) {
                startResendTimer();
                timerRunning = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so codes from the "SMScode" broadcast reach the
        // fields only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(smsReceiver, new IntentFilter("SMScode"));

    }


    public VerifyCodeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.reg_verifypage, container, false);

        // Both tasks read the "regInfo" JSON from these preferences, and ResendCodeTask and
        // onCodeResult write it back.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        for (int i = 0; i < hiddenViewIds.length; i++)
            rootView.findViewById(hiddenViewIds[i]).setVisibility(View.GONE);

        rootView.findViewById(R.id.main_parent).setBackgroundColor(getResources().getColor(R.color.rd_bg_light_gray));

        digit1 = (EditText)rootView.findViewById(R.id.code1);
        digit2 = (EditText)rootView.findViewById(R.id.code2);
        digit3 = (EditText)rootView.findViewById(R.id.code3);
        digit4 = (EditText)rootView.findViewById(R.id.code4);

        // Each watcher keeps its own field's id, which it compares with the four fields to find
        // the one before and the one after.
        digit1.addTextChangedListener(new DigitWatcher(digit1.getId()));
        digit2.addTextChangedListener(new DigitWatcher(digit2.getId()));
        digit3.addTextChangedListener(new DigitWatcher(digit3.getId()));
        digit4.addTextChangedListener(new DigitWatcher(digit4.getId()));

        descriptionText = (TextView)rootView.findViewById(R.id.description);
        timerText = (TextView) rootView.findViewById(R.id.timer);
        resendText = (TextView) rootView.findViewById(R.id.resend);
        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The countdown restarts as soon as the request is fired, before the server
                // answers. It runs its full two minutes even when the reply is "wait" or the
                // request fails.
                if (!resendLocked) {
                    new ResendCodeTask().execute();
                    startResendTimer();
                }
            }
        });

        Button verifyButton = (Button) rootView.findViewById(R.id.verify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                verifyCode();

            }
        });

        KeyboardUtils.hideViewsOnKeyboard(rootView, titleIds);

        // Keeps the soft keyboard closed when the page opens, until a field is tapped.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(smsReceiver);
    }

    /**
     * Called from the verify button, from the last digit's watcher and from the broadcast
     * receiver. It starts a server check only when the joined text is exactly four characters
     * long.
     */
    void verifyCode(){

        // Only the joined length is tested. For example, fields holding "1", "2", "3" and "" give
        // "123", which is not sent.
        String code = digit1.getText().toString() + digit2.getText().toString() + digit3.getText().toString() + digit4.getText().toString();

        // Submits only when the fields together hold exactly four characters and no check is in
        // flight. The flag is set here, on the UI thread, so a second call at once is refused.
        if (code.length() == 4 && !verifying) {
            verifying = true;
            new CodeCheckTask().execute(code);
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void startResendTimer(){

        // The lock is set before the timer starts, so a tap during the countdown does nothing.
        resendLocked = true;

        // Counts down 2*60*1000 = 120000 ms and ticks about once per second. Each call creates a
        // new timer.
        new CountDownTimer(2*60*1000, 1000) {

            public void onTick(long millisUntilFinished) {


                // Shows whole seconds rounded down, so 65300 ms left displays "65".
                long seconds = millisUntilFinished / 1000;

                timerText.setText(String.valueOf(seconds));
            }

            public void onFinish() {

                // The lock is cleared even when the fragment is detached. The views change only
                // while it is attached, because getResources needs a host.
                resendLocked = false;

                if (getActivity() != null)
                {
                    timerText.setVisibility(View.GONE);

                    resendText.setTextColor(getResources().getColor(R.color.beam_blue));
                }
            }
        }.start();

        // The timer text appears and the resend link is greyed out at once, and both stay that way
        // until onFinish.
        timerText.setVisibility(View.VISIBLE);
        resendText.setTextColor(getResources().getColor(R.color.rd_light_gray));

    }

    /**
     * Asks the server for a new code. It first cancels the old request, then places a new one for
     * the stored full number, and returns "wait", "pass" or null.
     */
    private class ResendCodeTask extends AsyncTask<Void, Void, String> {

        /**
         * Written in the background and read in onPostExecute, it carries the number of seconds
         * the user still has to wait.
         */
        int secondsLeft;

        @Override
        protected String doInBackground(Void... params) {
            return requestNewCode(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onResendResult(result);
        }

        protected String requestNewCode(Void... voids) {

            String returnText = null;

            try {

                JSONObject regInfo = new JSONObject(prefs.getString("regInfo", ""));
                String reqID = regInfo.getString("reqID");
                String fullNumber = regInfo.getString(VerifyActivity.FULL_NUMBER_KEY);
                long startTime = regInfo.getLong("initialTime");

                // Seconds since the current request was placed, taken from the stored epoch
                // milliseconds.
                long secondsElapsed = (Calendar.getInstance().getTimeInMillis() - startTime) / 1000;

                // A new code is refused within 35 seconds of the last request. For example, 20 s
                // elapsed gives secondsLeft = 15 and the result "wait".
                if (secondsElapsed < 35) {
                    secondsLeft = (int)(35 - secondsElapsed);
                    returnText = "wait";
                }else {

                    // Cancel old reqID at Nexmo:
                    JSONObject payload1 = new JSONObject().put("reqID", reqID);

                    ApiClient client = new ApiClient(getActivity());
                    Map<String, String> values = new HashMap<String, String>();
                    values.put("query", payload1.toString());
                    String url = "https://api.beammessenger.com/nexmoCancel";

                    // The reply to the cancel call is not read, so the new request is placed
                    // whatever it returns.
                    client.post(url, values);

                    // Place new verification request through Nexmo:
                    JSONObject payload2 = new JSONObject().put("full_number", fullNumber);
                    Map<String, String> values2 = new HashMap<String, String>();
                    values2.put("query", payload2.toString());
                    String url2 = "https://api.beammessenger.com/nexmoRequest";
                    JSONObject responseObj = client.post(url2, values2);

                    if (responseObj != null) {
                        // Only status "0" leads to "pass". A null response or any other status
                        // leaves returnText null, and nothing is shown.
                        if (responseObj.getString("status").equals("0")) {

                            // Store new reqID and timeout value:
                            reqID = responseObj.getString("request_id");
                            regInfo.put("reqID", reqID);
                            // The clock is reset so that the 35-second window counts from this new
                            // request.
                            regInfo.put("initialTime", Calendar.getInstance().getTimeInMillis());

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("regInfo", regInfo.toString());
                            editor.apply();

                            returnText = "pass";
                        }
                    }
                }
            }
            catch (JSONException e) {
                // A missing or malformed "regInfo", or a reply without the expected keys, ends
                // here and yields null.
                e.printStackTrace();
            }

            return returnText;
        }

        /**
         * Runs on the UI thread. For "wait" it shows how many seconds remain, and for "pass" it
         * confirms and asks the host to reload its registration data.
         */
        protected void onResendResult(String result) {

            // A detached fragment has no context for getString or the toast.
            if (result != null && getActivity() != null) {

                if (result.equals("wait")) {

                    // The "####" placeholder in the string resource is replaced by the seconds, so
                    // 15 seconds left shows as 15.
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.sv_wait).replace("####", String.valueOf(secondsLeft)), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();
                }
                else if (result.equals("pass")) {

                    Toast toast = Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP,0,200);
                    toast.show();

                    if (getActivity() != null)
                        ((VerifyActivity) getActivity()).loadRegistrationInfo();
                }
            }
        }
    }

    /**
     * Sends the joined code together with the stored request ID to the check endpoint, and acts on
     * the reply's "status" field on the UI thread.
     */
    private class CodeCheckTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            return submitCode(params);
        }

        @Override
        protected void onCancelled(JSONObject result) {
            onCheckCancelled(result);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            onCodeResult(result);
        }

        protected JSONObject submitCode(String... params) {

            // verifyCode set the flag; it is cleared at the end of onCodeResult.
            String inputCode = params[0];

            try {

                // If the stored text is missing or is not a JSON object, the constructor throws,
                // and the task returns null.
                JSONObject regInfo = new JSONObject(prefs.getString("regInfo", ""));
                String reqID = regInfo.getString("reqID");

                JSONObject payload = new JSONObject().put("reqID", reqID).put("code", inputCode);

                ApiClient client = new ApiClient(getActivity());
                Map<String, String> values = new HashMap<>();
                values.put("query", payload.toString());
                String url = "https://api.beammessenger.com/nexmoCheck";

                // The server's JSON is returned as it is. It may be null, which onCodeResult
                // treats as no answer.
                return client.post(url, values);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onCheckCancelled(JSONObject result){
        }

        /**
         * Status "0" marks the registration verified and moves on, and "16" reports a wrong code.
         * Any other status, and a null result, change nothing but the flag.
         */
        protected void onCodeResult(JSONObject result) {

            if (result != null) {

                try {
                    if (result.getString("status").equals("0")) {

                        try {

                            // The stored object is read again and gains "verified": true, and all
                            // of its other keys are kept.
                            JSONObject regInfo = new JSONObject(prefs.getString("regInfo", ""));
                            regInfo.put("verified", true);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("regInfo", regInfo.toString());
                            editor.apply();

                            // The preferences are written even when the fragment is detached. The
                            // host calls run only while it has an activity, which must also
                            // implement RegisterStepListener.
                            if (getActivity() != null) {

                                VerifyActivity activity = (VerifyActivity) getActivity();
                                activity.loadRegistrationInfo();

                                ProfileSync.getInstance(getActivity()).completePhoneVerification();

                                KeyboardUtils.hideKeyboard(getActivity());

                                ((RegisterStepListener) getActivity()).goToPage(VerifyActivity.PAGE_VERIFIED);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if (result.getString("status").equals("16")) {

                        // The typed digits stay in place, so the user can edit them and try again.
                        Toast toast = Toast.makeText(getActivity(), R.string.sv_incorrect, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP,0,200);
                        toast.show();

                    } else if (result.getString("status").equals("17")) {
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // This is cleared after every answer, including null and JSON errors, so another check
            // can be started.
            verifying = false;
        }
    }

    /**
     * Watches one digit field. One character moves focus forward, and on the fourth field it
     * submits. An empty field moves focus back. Any other length does nothing.
     */
    private class DigitWatcher implements TextWatcher{

        int fieldId;

        public DigitWatcher(int fieldId) {
            this.fieldId = fieldId;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Each focus move also places the cursor at the end of the target field's text.
         */
        public void afterTextChanged(Editable s) {

            if (s.toString().length() == 1) { // Focus next digit, or submit code if in 4th digit.

                if (fieldId == digit1.getId()) {
                    digit2.requestFocus();
                    digit2.setSelection(digit2.getText().length());
                }else if (fieldId == digit2.getId()) {
                    digit3.requestFocus();
                    digit3.setSelection(digit3.getText().length());
                }else if (fieldId == digit3.getId()) {
                    digit4.requestFocus();
                    digit4.setSelection(digit4.getText().length());
                }else if (fieldId == digit4.getId()) {
                    verifyCode();
                }

            }else if (s.toString().length() == 0) { // Back 1 digit.

                // Emptying the first field does nothing, since no field comes before it.
                if (fieldId == digit2.getId()) {
                    digit1.requestFocus();
                    digit1.setSelection(digit1.getText().length());
                }else if (fieldId == digit3.getId()) {
                    digit2.requestFocus();
                    digit2.setSelection(digit2.getText().length());
                }else if (fieldId == digit4.getId()) {
                    digit3.requestFocus();
                    digit3.setSelection(digit3.getText().length());
                }
            }
        }
    }

    /**
     * Fills the four fields from the broadcast's "code" extra. It calls verifyCode whether or not
     * the extra is present.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("code")) {
                String code = intent.getStringExtra("code");
                // Each setText fires that field's watcher. Filling digit4 last makes its watcher
                // call verifyCode with all four digits, which sets verifying.
                digit1.setText(String.valueOf(code.charAt(0)));
                digit2.setText(String.valueOf(code.charAt(1)));
                digit3.setText(String.valueOf(code.charAt(2)));
                digit4.setText(String.valueOf(code.charAt(3)));
            }

            // After the fills above, this call normally finds verifying already set and does
            // nothing. Without the extra, it submits whatever the fields hold, if that is four
            // characters.
            verifyCode();

        }
    };

    /**
     * The host activity must implement this, since onCodeResult casts it to move to the verified
     * page.
     */
    public interface RegisterStepListener {
        void goToPage(int pageID);
    }
}
