/*
 * Lets a user ask for a password-reset email. onCreate fills the address field from the "email"
 * intent extra and sets the reset button to start a ResetTask with the field's current text. The
 * task normalizes the address and posts it off the UI thread. onPostExecute then either hides the
 * warning and shows a one-button InfoDialog, or shows the warning when the server's "res" flag is
 * false. The task reads the activity's context and warning fields, so onCreate must have run
 * before a reset can start.
 */
package com.elrelio.beam.firstTime;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elrelio.beam.R;
import com.elrelio.beam.customViews.InfoDialog;

import app.util.ApiClient;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends Activity {
	
	Context context = this;
	TextView warning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);

		final EditText emailInput = (EditText) findViewById(R.id.input_email);
		// Login passes its trimmed email field here. Without the extra, the field keeps its layout
		// default.
		String email = getIntent().getStringExtra("email");
		if (email != null)
			emailInput.setText(email);
		
		warning = (TextView) findViewById(R.id.warning);

        Button reset = (Button) findViewById(R.id.reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new task, and nothing stops repeated taps from sending
                // repeated requests.
                new ResetTask().execute(emailInput.getText().toString());
            }
        });
	}


	/**
	 * The reply is also kept in the response field, so the cancellation callbacks can tell whether
	 * a reply had arrived.
	 */
	private class ResetTask extends AsyncTask<String, Void, JSONObject> {

		JSONObject response = null;
		String email;

		@Override
		protected JSONObject doInBackground(String... params) {

			HashMap<String, String> postData = new HashMap<>();
			email = params[0].replace(" ", "").trim().toLowerCase(Locale.CANADA);
			postData.put("email", email);

			ApiClient client = new ApiClient(context);
			this.response = client.post("https://api.chatapp.example/api/resetpass/resetemail", postData);
			return this.response;
		}

		protected void onPostExecute(JSONObject response) {

			if (response != null && context != null) {

                try {
                    // The value is read but not used. A missing "response" key throws
                    // JSONException, which skips everything below, so neither the dialog nor the
                    // warning appears.
                    response.getString("response");

                    if(response.getBoolean("res")) {
                        // if reset email successful

						warning.setVisibility(View.GONE);

                        final InfoDialog dialog = new InfoDialog(ForgotPassword.this, R.layout.dialog_custom_oneoption);
						dialog.setImage(R.drawable.password_reset);
						dialog.setTitle(R.string.in_pwd_reset);
						dialog.setDescriptionRes(R.string.in_pwd_reset_des);

						Button ok = (Button) dialog.findViewById(R.id.button);
						ok.setText(R.string.ok);
						// The OK button closes the dialog and then finishes this screen, returning
						// to whichever activity started it.
						ok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								finish();
							}
						});

                        // Showing a dialog after the activity's window is gone throws
                        // BadTokenException. It is logged and the dialog is skipped.
                        try {
                            dialog.show();
                        } catch (WindowManager.BadTokenException e) {
                            e.printStackTrace();
                        }

                    }
                    else // the reset request was rejected
                        warning.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
			}
		}

		protected void onCancelled(JSONObject response) {
			// A null response field means no reply was stored, which is reported as a timeout. The
			// screen closes whether or not the toast is shown.
			if (this.response == null) {
				// we have timeout
				Toast toast = Toast.makeText(context, R.string.timeout, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP,0,200);
				toast.show();
			}

			finish();
		}

        protected void onCancelled() {
            if (this.response == null) {
                // we have timeout
                Toast toast = Toast.makeText(context, R.string.timeout, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP,0,200);
                toast.show();
            }

            finish();
        }
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
            // do nothing
        }

        public void onServiceDisconnected(ComponentName className) {
            // do nothing
        }

    };
}
