/*
 * Runs the phone-verification step of registration. The user types a four-digit code across four
 * single-digit fields, or an SMS broadcast fills them in. A CheckCodeTask then posts the code with
 * the request id stored in regInfo. A match marks regInfo as verified and moves the host to the
 * next page. A resend link, locked by a two-minute countdown, cancels the pending request and asks
 * for a new one. The checking flag stops a second check from starting while one is pending. The
 * host has to be a RegisterActivity that implements VerifyPageListener, because the code casts it
 * to both.
 */
package com.elrelio.beam.firstTime;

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

import com.elrelio.beam.R;
import com.elrelio.beam.customViews.InfoDialog;
import com.elrelio.beam.util.KeyboardUtils;

import app.util.ApiClient;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both background tasks read regInfo through prefs, and prefs is set only in onCreateView, so
 * neither task may start before the view exists.
 */
public class VerifyFragment extends Fragment {
    SharedPreferences prefs;
    String appTag = "Beam_App";
    /**
     * timerStarted makes the first visibility start the countdown once. resendBlocked is true
     * while a countdown runs. checking is true from verifyCode until handleCheckResult ends.
     */
    boolean timerStarted = false, visibleToUser, resendBlocked = false, checking = false;
    EditText code1, code2, code3, code4;
    ActionMode actionMode;
    TextView timer, description, resendView;
    /**
     * Ids of the title, skip and back views, handed to KeyboardUtils.hideViewsOnKeyboard when the
     * layout is built.
     */
    int[] viewIds = {R.id.title, R.id.skip, R.id.back};

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        visibleToUser = isVisibleToUser;
        if(getActivity() != null) getActivity().invalidateOptionsMenu();
        // remove the contextual action when the user leaves the fragment
        if(actionMode != null) actionMode.finish();

        //if fragment is visible to user
        if(isVisibleToUser && getActivity() != null){
            //update description with full number
            String fullNumber = ((RegisterActivity)getActivity()).getInfo(RegisterActivity.KEY_FULL_NUMBER);
            // This hint can arrive before onCreateView, when description is still null; the text
            // is then updated only on a later visibility change.
            if(fullNumber != null && description != null){
                String message = getString(R.string.in_verify_des) + " " + fullNumber;
                description.setText(message);
            }

            // The countdown starts the first time the page is shown, not when it is created, so
            // the two minutes run while the user can see the page.
            if(!timerStarted){
                startResendTimer();
                timerStarted = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //register SMS receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(smsReceiver, new IntentFilter("SMScode"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.reg_verifypage, container, false);
        // Sets the prefs field that both tasks read regInfo from.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        code1 = (EditText) view.findViewById(R.id.code1);
        code2 = (EditText) view.findViewById(R.id.code2);
        code3 = (EditText) view.findViewById(R.id.code3);
        code4 = (EditText) view.findViewById(R.id.code4);

        // Each watcher keeps the id of its own field, and CodeWatcher uses that id to choose where
        // focus goes next.
        code1.addTextChangedListener(new CodeWatcher(code1.getId()));
        code2.addTextChangedListener(new CodeWatcher(code2.getId()));
        code3.addTextChangedListener(new CodeWatcher(code3.getId()));
        code4.addTextChangedListener(new CodeWatcher(code4.getId()));

        description = (TextView) view.findViewById(R.id.description);
        timer = (TextView) view.findViewById(R.id.timer);
        resendView = (TextView) view.findViewById(R.id.resend);

        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the countdown runs, a tap does nothing. Otherwise a resend starts and the
                // countdown restarts at once, before the server answers.
                if (!resendBlocked) {
                    new ResendCodeTask().execute();
                    startResendTimer();
                }
            }
        });

        view.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping asks for confirmation. "Yes" goes to PAGE_3 without writing verified
                // into regInfo.
                final InfoDialog dialog = new InfoDialog(getActivity(), R.layout.dialog_custom_twooption);
                dialog.hideImage();
                dialog.hideTitle();
                dialog.setDescriptionRes(R.string.in_verify_skip_msg);

                Button cancelButton = (Button) dialog.findViewById(R.id.button1);
                cancelButton.setText(getString(R.string.cancel).toUpperCase());
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                Button yesButton = (Button) dialog.findViewById(R.id.button2);
                yesButton.setText(R.string.yes);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if(getActivity() != null) {
                            KeyboardUtils.hideKeyboard(getActivity());
                            ((VerifyPageListener)getActivity()).goToStep(RegisterActivity.PAGE_3);
                        }
                    }
                });
                dialog.show();
            }
        });

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back returns to PAGE_1, the page where the number is entered.
                KeyboardUtils.hideKeyboard(getActivity());
                ((VerifyPageListener)getActivity()).goToStep(RegisterActivity.PAGE_1);
            }
        });

        Button verify = (Button) view.findViewById(R.id.verify);
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyCode();
            }
        });

        // Registers the title, skip and back ids with KeyboardUtils. The input mode then keeps the
        // soft keyboard closed when the window gains focus.
        KeyboardUtils.hideViewsOnKeyboard(view, viewIds);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        //unregister the broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(smsReceiver);
    }

    /**
     * Joins the four fields and sends only an exact four-character code. For example "1", "2", ""
     * and "4" give "124", so the method returns without sending.
     */
    void verifyCode(){
        String code = code1.getText().toString() + code2.getText().toString() + code3.getText().toString()
                        + code4.getText().toString();

        if(code.length() != 4 || checking == true) {
            return;
        }

        // Set here, on the UI thread, so a second call before the task starts is refused.
        checking = true;
        new CheckCodeTask().execute(code);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void startResendTimer(){
        resendBlocked = true;

        new CountDownTimer(120000, 1000) {
            public void onTick(long millisUntilFinished) {
                long timeLeft = millisUntilFinished / 1000;
                timer.setText(String.valueOf(timeLeft));
            }

            public void onFinish() {
                resendBlocked = false;
                if(getActivity() != null){
                    timer.setVisibility(View.GONE);
                    resendView.setTextColor(getResources().getColor(R.color.beam_blue));
                }
            }

        }.start();
        // Shows the countdown and greys the link straight away, before the first tick arrives.
        timer.setVisibility(View.VISIBLE);
        resendView.setTextColor(getResources().getColor(R.color.rd_light_gray));
    }

    /**
     * Returns "wait" when the last request is too recent, "pass" when a new request was accepted,
     * or null otherwise. time holds the seconds left for the wait message.
     */
    private class ResendCodeTask extends AsyncTask<Void, Void, String> {
        int time;

        @Override
        protected String doInBackground(Void... params) {
            return requestNewCode(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResendResult(result);
        }

        protected String requestNewCode(Void... params){
            String message = null;

            try{
                JSONObject regInfo = new JSONObject(prefs.getString("regInfo", ""));
                String requestId = regInfo.getString("reqID");
                String fullNumber = regInfo.getString(RegisterActivity.KEY_FULL_NUMBER);
                long initialTime = regInfo.getLong("initialTime");
                // Seconds since the stored request time. A request sent 20000 ms ago gives 20, so
                // 35 - 20 = 15 seconds are reported.
                int secondsPassed = (int)((Calendar.getInstance().getTimeInMillis() - initialTime)/1000);

                //if less than 35 seconds have passed, show message with time left
                if(secondsPassed < 35){
                    time = 35 - secondsPassed;
                    return "wait";
                }
                //else send new request
                else{
                    // Cancels the pending request by its id before asking for a new code for the
                    // same full number.
                    JSONObject cancelQuery = new JSONObject();
                    cancelQuery.put("reqID", requestId);

                    ApiClient client = new ApiClient(getActivity());
                    Map<String, String> postData = new HashMap<String, String>();
                    postData.put("query", cancelQuery.toString());

                    JSONObject response = client.post("https://api.beammessenger.com/nexmoCancel", postData);

                    JSONObject requestQuery = new JSONObject();
                    requestQuery.put("full_number", fullNumber);

                    postData = new HashMap<String, String>();
                    postData.put("query", requestQuery.toString());

                    response = client.post("https://api.beammessenger.com/nexmoRequest", postData);

                    // Status "0" means the new request was accepted. Its id and the current time
                    // replace the old ones in regInfo, so the next check and the next 35-second
                    // wait use them.
                    if(response != null && response.getString("status").equals("0")){
                        regInfo.put("reqID", response.getString("request_id"));
                        regInfo.put("initialTime", Calendar.getInstance().getTimeInMillis());

                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putString("regInfo", regInfo.toString());
                        prefsEditor.apply();

                        return "pass";
                    }
                }
            }
            catch(JSONException e){
                e.printStackTrace();
            }
            // Reached when the request was refused or regInfo could not be read; showResendResult
            // then shows nothing.
            return message;
        }

        protected void showResendResult(String result){
            // A detached fragment has no context for getString or the toast.
            if(result != null && getActivity() != null){
                if(result.equals("wait")){
                    // The #### placeholder in the wait text is replaced with the seconds left, for
                    // example 15.
                    String message = getString(R.string.sv_wait).replace("####", String.valueOf(time));
                    Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();
                }
                else if(result.equals("pass")){
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();

                    // Calls the host's loadInfo after regInfo was rewritten with the new request
                    // id.
                    if(getActivity() != null)
                        ((RegisterActivity)getActivity()).loadInfo();
                }
            }
        }
    }

    /**
     * Posts the code with the current request id off the UI thread. handleCheckResult then acts on
     * the status and releases the checking flag.
     */
    private class CheckCodeTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            return checkCode(params);
        }

        @Override
        protected void onCancelled(JSONObject result){
            onCheckCancelled(result);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            handleCheckResult(result);
        }

        protected JSONObject checkCode(String... params){
            // verifyCode set the in-flight flag; handleCheckResult clears it.
            String code = params[0];
            JSONObject response = null;

            try{
                // The request id is read when the check runs, so after a resend the code is
                // checked against the newer request.
                JSONObject regInfo = new JSONObject(prefs.getString("regInfo", ""));
                String requestId = regInfo.getString("reqID");

                JSONObject checkQuery = new JSONObject();
                checkQuery.put("reqID", requestId);
                checkQuery.put("code", code);

                ApiClient client = new ApiClient(getActivity());
                Map<String, String> postData = new HashMap<String, String>();
                postData.put("query", checkQuery.toString());

                response = client.post("https://api.beammessenger.com/nexmoCheck", postData);
            }
            catch(JSONException e){
                e.printStackTrace();
            }
            return response;
        }

        protected void onCheckCancelled(JSONObject result){

        }

        /**
         * Status "0" marks regInfo verified and moves the host to PAGE_4. "16" shows the
         * incorrect-code toast, and "17" or any other status shows nothing. checking is cleared at
         * the end on every path, a null reply included, so the user can try again.
         */
        protected void handleCheckResult(JSONObject result){
            if(result != null) {
                try {
                    if (result.getString("status").equals("0")) {
                        try{
                            // regInfo is read again from prefs rather than reused, so fields
                            // written by a resend in the meantime are kept.
                            JSONObject regInfo = new JSONObject(prefs.getString("regInfo", ""));
                            regInfo.put("verified", true);
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putString("regInfo", regInfo.toString());
                            prefsEditor.apply();
                        }
                        catch(JSONException e){
                            e.printStackTrace();
                        }
                        //move on to the next page
                        if(getActivity() != null) {
                            ((RegisterActivity) getActivity()).loadInfo();
                            KeyboardUtils.hideKeyboard(getActivity());
                            ((VerifyPageListener)getActivity()).goToStep(RegisterActivity.PAGE_4);
                        }
                    }
                    else if (result.getString("status").equals("16")) {
                        Toast toast = Toast.makeText(getActivity(), R.string.sv_incorrect, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, 200);
                        toast.show();
                    }
                    else if (result.getString("status").equals("17")) {
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            checking = false;
        }
    }

    /**
     * Fills the four fields from a local "SMScode" broadcast whose code extra has four characters;
     * other lengths are ignored. Each setText fires that field's CodeWatcher, so filling code4
     * leads to verifyCode.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra("code")){
                String message = intent.getStringExtra("code");

                if(message != null && message.length() == 4){
                    code1.setText(message.substring(0, 1));
                    code2.setText(message.substring(1, 2));
                    code3.setText(message.substring(2, 3));
                    code4.setText(message.substring(3, 4));
                }
            }
        }
    };

    /**
     * Moves focus between the four code fields as digits are typed or deleted, identifying its own
     * field by the id it was given.
     */
    private class CodeWatcher implements TextWatcher {
        int fieldId;

        public CodeWatcher(int id) {
            fieldId = id;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            //move to the next field or, when the current field is cleared, move to the previous field
            if(s.toString().length()==1) {
                if (fieldId == code1.getId()) {
                    code2.requestFocus();
                    //set the cursor at the end
                    code2.setSelection(code2.getText().length());
                } else if (fieldId == code2.getId()) {
                    code3.requestFocus();
                    code3.setSelection(code3.getText().length());
                } else if (fieldId == code3.getId()) {
                    code4.requestFocus();
                    code4.setSelection(code4.getText().length());
                } else if (fieldId == code4.getId()) {
                    //check the entered code
                    verifyCode();
                }
            } else if(s.toString().length() == 0){
                if (fieldId == code2.getId()) {
                    code1.requestFocus();
                    code1.setSelection(code1.getText().length());
                } else if (fieldId == code3.getId()) {
                    code2.requestFocus();
                    code2.setSelection(code2.getText().length());
                } else if (fieldId == code4.getId()) {
                    code3.requestFocus();
                    code3.setSelection(code3.getText().length());
                }
            }
        }
    }

    /**
     * Implemented by the hosting activity. goToStep takes a RegisterActivity page constant; this
     * fragment passes PAGE_1, PAGE_3 or PAGE_4.
     */
    public interface VerifyPageListener {
        public void goToStep(int step);
    }

}
