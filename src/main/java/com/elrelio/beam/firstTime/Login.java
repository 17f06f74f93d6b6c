/*
 * Password login screen reached from the email screen. onCreate clears and reads the credential
 * cache, fills the fields, wires the show/hide-password toggle, and links to the reset and
 * onboarding screens. onClick checks that both fields are non-empty and runs LoginTask, which
 * posts the credentials and then an area query off the UI thread. On success, onPostExecute stores
 * the token, the country and the cached credentials. It wipes local history and the whole Realm
 * store when the email differs from the "old account" preference, then starts NetworkService and a
 * fresh InAppActivity task.
 */
package com.elrelio.beam.firstTime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrelio.beam.InAppActivity;
import com.elrelio.beam.CredentialStore;
import com.elrelio.beam.NetworkService;
import com.elrelio.beam.ProfileSync;
import com.elrelio.beam.R;
import com.elrelio.beam.customViews.OnboardingEdittext;
import com.elrelio.beam.util.KeyboardUtils;

import app.util.ApiClient;
import app.util.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
	
	Context context = this;
	String logTag = "Beam_App"; 
	RelativeLayout mainLayout;
	boolean firstTimeUser = true;
	EditText emailInput;
	OnboardingEdittext passwordInput;
	boolean passwordVisible = false;


	@Override 
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		firstTimeUser = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first time", true);
		
		CredentialStore locFile = new CredentialStore (getApplicationContext());
		locFile.clearLoginCache();
		
		emailInput = (EditText) findViewById(R.id.input_email);
		passwordInput = (OnboardingEdittext) findViewById(R.id.input_password);

		// pull email from InitialPage if fired from there
		if (getIntent().hasExtra("username")) {
			emailInput.setText(getIntent().getStringExtra("username"));
		}

		// fill the password field from the login cache if available
		if (locFile.loadLoginCache() != null) {
			passwordInput.setText(locFile.loadLoginCache()[0]);
			passwordInput = (OnboardingEdittext) findViewById(R.id.input_password);
			passwordInput.setText(locFile.loadLoginCache()[1]);
		}

		// make password prompt show in gray, but make cursor of length-0 text blue
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Typeface typefaceTemp = Typeface.createFromAsset(getAssets(), "fonts/beam_fontM_bold.otf");
		passwordInput.setTypeface(typefaceTemp, Typeface.NORMAL);

		mainLayout = (RelativeLayout) findViewById(R.id.main_parent);

		final ImageView viewPwd = (ImageView) findViewById(R.id.view_pwd);
		viewPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordVisible = !passwordVisible;
				if (passwordVisible) {
					passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					viewPwd.setImageResource(R.drawable.eye_hide);
				}
				else {
					passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					viewPwd.setImageResource(R.drawable.eye);
				}
				// Changing the input type can move the cursor, so it is put back at the end of the
				// text.
				passwordInput.setSelection(passwordInput.getText().length());

				// make password prompt show in gray, but make cursor of length-0 text blue
				Typeface typefaceTemp = Typeface.createFromAsset(getAssets(), "fonts/beam_fontM_bold.otf");
				passwordInput.setTypeface(typefaceTemp, Typeface.NORMAL);
			}
		});

		findViewById(R.id.forgot_pass_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, ForgotPassword.class);
				// The email is only trimmed here; ForgotPassword does its own full normalization
				// before sending.
				i.putExtra("email", emailInput.getText().toString().trim());
				startActivity(i);
			}
		});

		findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, OnboardingActivity.class);
				intent.putExtra("initialPage", true);
				startActivity(intent);
			}
		});

		// hiddenViewIds is a field initializer, so it is already filled when onCreate passes it.
		KeyboardUtils.hideViewsOnKeyboard(findViewById(android.R.id.content), hiddenViewIds);
		KeyboardUtils.hideKeyboard(this);
	}

	int[] hiddenViewIds = {R.id.title, R.id.go_back_layout};

	public void onClick(View v) {
		Button submit = (Button)findViewById(R.id.next);
		if (v.getId() == submit.getId()) {
			EditText emailInput = (EditText)findViewById(R.id.input_email);
			String email = emailInput.getText().toString().replace(" ", "").trim().toLowerCase(Locale.CANADA);
			OnboardingEdittext passwordInput = (OnboardingEdittext)findViewById(R.id.input_password);
			// The password is only trimmed, so leading or trailing spaces typed in a password are
			// never sent.
			String password = passwordInput.getText().toString().trim();
			
			if (email.equals("")) {
				Toast toast = Toast.makeText(getApplication(), R.string.ft_blank_email,
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP,0,200);
				toast.show();
			} else if (password.equals("")) {
				Toast toast = Toast.makeText(getApplication(), R.string.ft_blank_pw,
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP,0,200);
				toast.show();
			} else {
				new LoginTask().execute(email, password);
			}
		}
	}
	

	class LoginTask extends AsyncTask<String, Void, JSONObject> {
		String email;
		String password;

		JSONObject areaResponse = null;

		@Override
		protected JSONObject doInBackground(String... params) {
			email = params[0];
			password = params[1];
			
			HashMap<String, String> postData = new HashMap<>();
			postData.put("email", email);
			postData.put("password", password);

			HashMap<String, String> areaQuery = new HashMap<>();
			try {
				// The area request sends a single "query" parameter whose value is the JSON text
				// {"email":"<address>"}.
				areaQuery.put("query", (new JSONObject().put("email", email)).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			JSONObject loginResponse;

			ApiClient client = new ApiClient(context);
			loginResponse = client.post("https://api.chatapp.example/login", postData);
			// The area request runs after the login request whatever the login outcome. Its reply
			// is kept in a field for onPostExecute.
			areaResponse = client.post("https://api.chatapp.example/getArea", areaQuery);
			return loginResponse;
		}

		protected void onPostExecute(JSONObject response) {
			
			if (response != null) {
				
				try {
					
					// The value is unused. A missing "response" key throws, so neither the status
					// text nor the success path runs.
					response.getString("response");
					if(!response.getBoolean("res")) {
						TextView loginStatus = (TextView) findViewById(R.id.login_status);
						loginStatus.setVisibility(View.VISIBLE);
					} else {
						
						// A successful reply without a non-empty token changes nothing and keeps
						// the user on this screen.
						if (!response.isNull("token") && response.getString("token").length() > 0) {
							//update shared preferences based on log in response
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = pref.edit();
							editor.putString("token", response.getString("token"));
							editor.apply();
							editor.putBoolean("first time", false);
							editor.apply();

							if (areaResponse != null) {
								String myCountry;
								// A null or empty area reply is stored as the country "none". If
								// the area request itself failed, "my_country" is left unchanged.
								if (areaResponse.isNull("response") || areaResponse.getString("response").equals("")) {
									myCountry = "none";
								} else {
									myCountry = areaResponse.getString("response");
								}
								editor.putString("my_country", myCountry);
								editor.apply();
							}
							
							CredentialStore locFile = new CredentialStore (getApplicationContext());

							// cache the credentials locally
							locFile.saveLoginCache(email, password);

							ProfileSync.getInstance(context).runAccountUpdate();

							//delete local history and data when the email differs from the one stored in old account
							String oldAccountEmail = pref.getString("old account","");
							if(!email.equals(oldAccountEmail)) {
								File accountfolder = new File((getFilesDir()+"/history/"));
								AppUtils.deleteRecursive(context, accountfolder);
								clearLocalData();
							}
							// The old-account marker is removed only after the comparison above
							// has used it.
							editor.remove("old account");
							editor.apply();

							// onboarding is done
							editor = pref.edit();
							editor.putBoolean("onboarding", false);
							editor.apply();
							
				        	Intent serviceIntent = new Intent(context, NetworkService.class);
							serviceIntent.putExtra("USERNAME", email);
							serviceIntent.putExtra("PASSWORD", password);
							serviceIntent.putExtra("isRunning", true);
							startService(serviceIntent);

				        	Intent inAppIntent = new Intent(context, InAppActivity.class);
							inAppIntent.putExtra("init", true);
				        	// NEW_TASK with CLEAR_TASK drops the onboarding screens from the back
				        	// stack, so Back from the main screen does not return here.
				        	inAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				        	startActivity(inAppIntent);

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Deletes every object in the default Realm, not only chats. Login calls this when a different
	 * account signs in.
	 */
	void clearLocalData() {
		io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
		realm.beginTransaction();
		realm.deleteAll();
		realm.commitTransaction();
	}
}
