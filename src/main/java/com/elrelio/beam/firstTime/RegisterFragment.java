/*
 * Shows the first registration page, where the user enters an email and password, can switch the
 * password between hidden and shown, or can go to the login screen. The register button normalizes
 * the email and checks both fields in a fixed order, showing a toast at the top for the first
 * failure. On success it hands the values as JSON to the host activity through RegisterListener
 * and moves to the next step. The host activity must implement RegisterListener, and the email
 * field is prefilled from a username extra on the activity's intent.
 */
package com.elrelio.beam.firstTime;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Patterns;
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

import com.elrelio.beam.R;
import com.elrelio.beam.util.KeyboardUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment {

    String logTag = "Beam_App";

    boolean userVisible;
    ActionMode actionMode;
    EditText emailField;
    EditText passwordField;
    /**
     * Starts false to match the masked input type set in onCreateView; each tap on the eye icon
     * flips it.
     */
    boolean passwordVisible = false;
    /**
     * Ids of the title and policy views, handed to KeyboardUtils.hideViewsOnKeyboard together with
     * the root view.
     */
    int[] hiddenViewIds = {R.id.title, R.id.policy};

    /**
     * Refreshes the menu and closes any action mode when the pager switches pages, and keeps the
     * soft keyboard hidden while this page is shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        userVisible = isVisibleToUser;
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        if (actionMode != null) {
            actionMode.finish();
        }
        if (isVisibleToUser && getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reg_firstpage, container, false);

        emailField = (EditText) rootView.findViewById(R.id.input_email);
        passwordField = (EditText) rootView.findViewById(R.id.input_password);
        // Combining the class and variation flags gives a masked single-line text field.
        passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        // The typeface is applied after setInputType, for the same reason given in the toggle
        // below.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/beam_fontM_bold.otf");
        passwordField.setTypeface(typeface, Typeface.NORMAL);

        if (getActivity().getIntent().hasExtra("username")) {
            emailField.setText(getActivity().getIntent().getStringExtra("username"));
        }

        final ImageView toggleView = (ImageView) rootView.findViewById(R.id.view_pwd);
        toggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordVisible = !passwordVisible;
                if (passwordVisible) {
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    toggleView.setImageResource(R.drawable.eye_hide);
                } else {
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    toggleView.setImageResource(R.drawable.eye);
                }
                // Puts the cursor after the last character, for example at index 8 for an
                // eight-character password, so typing goes on at the end after the switch.
                passwordField.setSelection(passwordField.getText().length());
                // changing the input type resets the typeface
                Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/beam_fontM_bold.otf");
                passwordField.setTypeface(typeface, Typeface.NORMAL);
            }
        });


        Button registerButton = (Button) rootView.findViewById(R.id.register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trims the email, removes every space and lowercases it with a fixed locale, so "
                // Ab Cd " becomes "abcd".
                String userID = emailField.getText().toString().trim().replace(" ", "").toLowerCase(Locale.CANADA);
                String pw = passwordField.getText().toString();

                // The checks run in this order and only the first failure is shown: blank email,
                // bad email format, blank password, any character outside printable ASCII from
                // space to tilde, then length under 6. For example, a long password containing an
                // accented letter fails the ASCII check.
                if (userID.isEmpty()) {
                    Toast toast = Toast.makeText(getActivity(), R.string.ft_blank_email, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(userID).matches()) {
                    Toast toast = Toast.makeText(getActivity(), R.string.ft_email_format, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();
                } else if (pw.isEmpty()) {
                    Toast toast = Toast.makeText(getActivity(), R.string.ft_blank_pw, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();
                } else if (!pw.matches("^[\\x20-\\x7E]*$")) {
                    Toast toast = Toast.makeText(getActivity(), R.string.ft_invalid_pw, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();
                } else if (pw.length() < 6) {
                    Toast toast = Toast.makeText(getActivity(), R.string.ft_pw_requirement, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    toast.show();
                } else {
                    KeyboardUtils.hideKeyboard(getActivity());
                    // If building the JSON fails, the error is only printed, and the page still
                    // moves on to the next step.
                    try {
                        JSONObject info = new JSONObject()
                                .put(RegisterActivity.KEY_EMAIL, userID)
                                .put(RegisterActivity.KEY_PASSWORD, pw);
                        ((RegisterListener) getActivity()).saveRegistration(info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ((RegisterListener) getActivity()).goToStep(RegisterActivity.PAGE_1);
                }
            }
        });


        View signIn = rootView.findViewById(R.id.signin);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Login.class);
                // Opens the login screen on top of registration, passing the email normalized the
                // same way as for registering.
                intent.putExtra("username", emailField.getText().toString().trim().replace(" ", "").toLowerCase(Locale.CANADA));
                startActivity(intent);
            }
        });


        KeyboardUtils.hideViewsOnKeyboard(rootView, hiddenViewIds);
        // Hides the keyboard when the page is first built, as setUserVisibleHint does on later
        // visits.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Implemented by the host activity: saveRegistration receives the email and password JSON, and
     * goToStep switches to the given registration page.
     */
    public interface RegisterListener {
        void saveRegistration(JSONObject info);

        void goToStep(int step);
    }
}
