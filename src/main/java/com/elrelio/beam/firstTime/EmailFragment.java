/*
 * Collects an email address on the last onboarding page, asks the login endpoint whether an
 * account exists for it, and then opens registration or login. onCreateView builds the page. It
 * fills the field from the first device account whose name matches the email pattern. It restyles
 * the next button as the text becomes valid or invalid. It hides the policy text and locks pager
 * swiping while the soft keyboard is open. A click normalizes the address and starts
 * LoginCheckTask, whose result comes back on the UI thread through handleResponse. The emailValid
 * flag is shared by the prefill step and the text watcher, so the button is restyled only when
 * validity changes.
 */
package com.elrelio.beam.firstTime;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ApiClient;

import com.elrelio.beam.R;
import com.elrelio.beam.util.KeyboardUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailFragment extends Fragment {
    String logTag = "Beam_App";
    EditText emailInput;
    Button nextButton;
    /**
     * Ids of views hidden while the soft keyboard is open and shown again when it closes; each id
     * must exist in the initialpage layout, or findViewById returns null inside the layout
     * listener.
     */
    int[] hideViewIds = {
            R.id.policy,
    };
    ImageView loadingIndicator;
    ActionMode actionMode;
    /**
     * Last validity seen by the text watcher; the background changes only when this flips, e.g.
     * invalid then valid text applies next_button_states_rd, and valid then invalid applies the
     * gray color.
     */
    boolean emailValid = false;

    /**
     * The pager calls this as the page gains or loses visibility. It rebuilds the options menu and
     * ends any action mode. When the page becomes visible, it hides the soft keyboard from
     * whichever view holds focus. The activity checks cover calls made before the fragment is
     * attached.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        if (actionMode != null) {
            actionMode.finish();
        }
        if (isVisibleToUser) {
            if (getActivity() != null) {
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.initialpage, container, false);
        nextButton = (Button) view.findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = ((EditText) getActivity().findViewById(R.id.input_email)).getText().toString().replace(" ", "").trim().toLowerCase(Locale.CANADA);
                if (isValidEmail(email)) {
                    KeyboardUtils.hideKeyboard(getActivity());
                    if (email.equals("")) {
                        Toast toast = Toast.makeText(getActivity(), R.string.ft_blank_email, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, 200);
                        toast.show();
                    } else {
                        // The indicator is shown once the task is started; handleResponse hides it
                        // when the result arrives.
                        new LoginCheckTask().execute(email);
                        loadingIndicator.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        emailInput = (EditText) view.findViewById(R.id.input_email);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Validity is checked on the raw text, without the space removal the click
                // applies, so text containing a space counts as invalid here.
                boolean isValid = isValidEmail(s.toString());
                if (!emailValid && isValid) {
                    nextButton.setBackgroundResource(R.drawable.next_button_states_rd);
                } else if (emailValid && !isValid) {
                    nextButton.setBackgroundColor(getResources().getColor(R.color.rd_light_gray));
                }
                emailValid = isValid;
            }
        });
        // setText runs the watcher first, which marks the text valid and applies
        // next_button_states_rd; the lines after it then replace that background with the blue
        // gradient.
        String email = getAccountEmail();
        if (email != null) {
            emailInput.setText(email);
            emailValid = true;
            nextButton.setBackgroundResource(R.drawable.beam_blue_gradient);
        }
        loadingIndicator = (ImageView) view.findViewById(R.id.loading);
        TextView policy = (TextView) view.findViewById(R.id.policy);
        // getText keeps the styled spans of the string resource, and LinkMovementMethod makes the
        // links in it respond to taps.
        policy.setText(getText(R.string.in_email_policy));
        policy.setMovementMethod(LinkMovementMethod.getInstance());

        final ViewGroup mainParent = (ViewGroup) view.findViewById(R.id.main_parent);
        mainParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The keyboard height is estimated as the root view height minus the bottom of the
                // visible window frame. More than 100 px counts as open: a root of 1920 with a
                // visible bottom of 1100 gives 820, which hides the policy views.
                Rect r = new Rect();
                mainParent.getWindowVisibleDisplayFrame(r);
                int screenHeight = mainParent.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > 100) {
                    // keyboard is opened
                    for (int hideViewId : hideViewIds) {
                        // The cast below requires the host to be OnboardingActivity, which applies
                        // the swipe setting only while page 4 is current.
                        view.findViewById(hideViewId).setVisibility(View.GONE);
                    }
                    ((OnboardingActivity) getActivity()).setSwipingEnabled(false);

                } else {
                    // keyboard is closed
                    for (int hideViewId : hideViewIds) {
                        view.findViewById(hideViewId).setVisibility(View.VISIBLE);
                    }
                    ((OnboardingActivity) getActivity()).setSwipingEnabled(true);

                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Unlike the listener in onCreateView, this path skips the pattern check and the loading
     * indicator, so any non-blank text is sent.
     */
    public void onClick(View v) {
        Button b = (Button) getActivity().findViewById(R.id.next);
        if (v.getId() == b.getId()) {
            String email = ((EditText) getActivity().findViewById(R.id.input_email)).getText().toString().replace(" ", "").trim().toLowerCase(Locale.CANADA);
            if (email.equals("")) {
                Toast toast = Toast.makeText(getActivity(), R.string.ft_blank_email, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 200);
                toast.show();
            } else {
                new LoginCheckTask().execute(email);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the name of the first account, in AccountManager.getAccounts order, that matches
     * Patterns.EMAIL_ADDRESS, or null when none does.
     */
    String getAccountEmail() {
        String possibleEmail = null;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                possibleEmail = account.name;
                break;
            }
        }
        return possibleEmail;
    }

    /**
     * Null or empty input returns false before the pattern runs.
     */
    boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Looks up the account off the UI thread. doInBackground stores the address in email, and
     * onPostExecute later passes it to the next screen as the "username" extra.
     */
    class LoginCheckTask extends AsyncTask<String, Integer, JSONObject> {

        String email = "";

        @Override
        protected JSONObject doInBackground(String... params) {
            return checkAccount(params);
        }

        protected JSONObject checkAccount(String... params) {
            email = params[0];
            HashMap<String, String> dataSet = new HashMap<>();
            dataSet.put("email", email);
            // The password is sent empty; the reply's "res" flag and "response" message decide the
            // next screen.
            dataSet.put("password", "");
            ApiClient client = new ApiClient(getActivity());
            return client.post("https://api.chat-service.example/login", dataSet);
        }

        protected void onPostExecute(JSONObject response) {
            handleResponse(response);
        }

        protected void handleResponse(JSONObject response) {
            // A detached fragment ends handling here. A null response (no reply, or one that does
            // not parse) hides the loading indicator and shows the timeout notice.
            if (getActivity() == null) {
                return;
            }
            loadingIndicator.setVisibility(View.GONE);
            if (response == null) {
                Toast toast = Toast.makeText(getActivity(), R.string.timeout, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 200);
                toast.show();
                return;
            }
            try {
                // Both keys are required; a missing one throws JSONException, and only the stack
                // trace is printed. A true "res" starts no activity.
                String message = response.getString("response");
                boolean status = response.getBoolean("res");
                if (!status) {
                    // Only this exact message opens registration; any other false reply opens
                    // Login with the same address.
                    if (message.equals("Account doesn't exist")) {
                        Intent intent = new Intent(getActivity(), RegisterActivity.class);
                        intent.putExtra("username", email);
                        startActivity(intent);

                    } else {
                        Intent intent = new Intent(getActivity(), Login.class);
                        intent.putExtra("username", email);
                        startActivity(intent);

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
