/*
 * First onboarding screen: it collects an email address, asks the login endpoint about it and
 * routes to registration or login. onCreate fills the field from the first device account whose
 * name looks like an email address. It also keeps the next button's background in step with the
 * field's validity, hides the policy text while the keyboard is open, and restarts the onboarding
 * scheduler on step 1. A valid tap starts CheckAccountTask, which posts the email with an empty
 * password. When that is rejected, bot chats are deleted from the Realm store and the next screen
 * is chosen from the server's message.
 */
package com.elrelio.beam.firstTime;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrelio.beam.AppConstants;
import com.elrelio.beam.ChatManager;
import com.elrelio.beam.R;
import com.elrelio.beam.data.Chat;
import com.elrelio.beam.util.KeyboardUtils;

import app.util.ApiClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class InitialPageActivity extends Activity {
	
	Context context = this;
	String logTag = "Beam_App"; 
	
	Button nextButton;
	ImageView loadingIndicator;
	EditText emailInput;
	/**
	 * This holds the validity last seen by the text watcher, so the button background changes only
	 * when validity flips, not on every keystroke.
	 */
	boolean emailValid = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initialpage);
		
		nextButton = (Button)findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText emailInput = (EditText)findViewById(R.id.input_email);
				String email = emailInput.getText().toString().replace(" ", "").trim().toLowerCase(Locale.CANADA);
				if (isValidEmail(email)) {
					KeyboardUtils.hideKeyboard(InitialPageActivity.this);
					if (email.equals("")) {
						Toast toast = Toast.makeText(context, R.string.ft_blank_email,
								Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP, 0, 200);
						toast.show();
					} else {
						new CheckAccountTask().execute(email);
						// loadingIndicator is assigned further down in onCreate, but this listener
						// can only run after onCreate returns, so the field is set by then.
						loadingIndicator.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		emailInput = (EditText)findViewById(R.id.input_email);
		emailInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				boolean validTemp = isValidEmail(s.toString());
				// From invalid to valid, the button gets its pressable drawable. From valid to
				// invalid, it turns light gray. A change that keeps the same validity leaves the
				// background alone.
				if (emailValid == false && validTemp == true) {
					nextButton.setBackgroundResource(R.drawable.next_button_states_rd);
				} else if (emailValid == true && validTemp == false) {
					nextButton.setBackgroundColor(getResources().getColor(R.color.rd_light_gray));
				}
				emailValid = validTemp;
			}
		});
		// The watcher is already attached, so this setText fires afterTextChanged first. The lines
		// below then force emailValid true and replace that background with the blue gradient.
		String deviceEmail = findDeviceEmail();
		if (deviceEmail != null){
			emailInput.setText(deviceEmail);
			emailValid = true;
			nextButton.setBackgroundResource(R.drawable.beam_blue_gradient);
		}
		
		loadingIndicator = (ImageView)findViewById(R.id.loading);
		
		TextView title = (TextView) findViewById(R.id.policy);
		title.setText(getText(R.string.in_email_policy));
		title.setMovementMethod(LinkMovementMethod.getInstance());
		
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		
		final ViewGroup mainParent = (ViewGroup) findViewById(R.id.main_parent);
		mainParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				mainParent.getWindowVisibleDisplayFrame(r);
				int screenHeight = mainParent.getRootView().getHeight();
				// The keyboard height is the root height minus the bottom of the visible frame.
				// For example, a 1920-pixel root with a visible bottom at 1200 gives 720, which
				// counts as open. Gaps of 100 pixels or less count as closed.
				int keypadHeight = screenHeight - r.bottom;

				if (keypadHeight > 100) {
					// keyboard is opened
					for (int id: policyViewIds)
						findViewById(id).setVisibility(View.GONE);
				}
				else {
					// keyboard is closed
					for (int id: policyViewIds)
						findViewById(id).setVisibility(View.VISIBLE);
				}

			}
		});

		// restart the onboarding scheduler on the first onboarding step
		ChatManager chatM = ChatManager.getInstance();
		// getInstance may return null here, so the scheduler is restarted only when a manager
		// exists and onboarding is on step 1.
		if (chatM != null && chatM.getOnboardingStep() == 1) {
			chatM.restartScheduler("onboarding", "", 0);
		}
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
	 * default listener for the buttons on the first screen
	 * @param v buttons
	 */
	public void onClick(View v) {
		Button submit = (Button)findViewById(R.id.next);
		if (v.getId() == submit.getId()) {
			EditText emailInput = (EditText)findViewById(R.id.input_email);
			String email = emailInput.getText().toString().replace(" ", "").trim().toLowerCase(Locale.CANADA);
			
			if (email.equals("")) {
				Toast toast = Toast.makeText(context, R.string.ft_blank_email,
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP,0,200);
				toast.show();
			} else {
				new CheckAccountTask().execute(email);
			}
		}
	}
	
	/**
	 * removes the stored chats whose friendName is AppConstants.BOT_EMAIL
	 */
	void deleteFriendRecords() {
		io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
		// Realm deletions must happen inside a write transaction, so the delete sits between begin
		// and commit.
		realm.beginTransaction();

		realm.where(Chat.class)
				.equalTo("friendName", AppConstants.BOT_EMAIL)
				.findAll()
				.deleteAllFromRealm();
		realm.commitTransaction();
	}
	
	/**
	 * find email in device, null if no email
	 * @return email
	 */
	String findDeviceEmail() {
		// first account name that looks like an email address
		
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		// If no account name matches the email pattern, or there are no accounts, the loop ends
		// and null is returned, leaving the field empty.
		Account[] accounts = AccountManager.get(context).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				return account.name;
			}
		}
		return null;
	}
	
	/**
	 * determines whether an email address is a valid email address
	 */
    boolean isValidEmail(CharSequence target) {
    	if (TextUtils.isEmpty(target)) {
    		return false;
    	} else {
    		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    	}
	}

	/**
	 * Field initializers run before onCreate, so the layout listener always finds this array
	 * filled in.
	 */
	int[] policyViewIds = {R.id.policy};

	/**
	 * Async task to check if an account with the specified email
	 * address has already been registered
	 */
	class CheckAccountTask extends AsyncTask<String, Void, JSONObject> {

		String email = "";

		@Override
		protected JSONObject doInBackground(String... params) {

			email = params[0];
			HashMap<String, String> postData = new HashMap<>();
			postData.put("email", email);
			// The empty password makes this a probe: the server's rejection message tells whether
			// the account exists.
			postData.put("password", "");

			ApiClient client = new ApiClient(context);
			return client.post("https://api.chatapp.example/login", postData);
		}

		protected void onPostExecute(JSONObject response) {

			loadingIndicator.setVisibility(View.GONE);
			// A null reply gets the timeout toast, and the block below is skipped.
			if (response == null) {
				Toast toast = Toast.makeText(context, R.string.timeout, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP,0,200);
				toast.show();
			}
			if (response != null && context != null) {
				try {
					String errorMessage = response.getString("response");
					Intent intent;

					// When the probe is accepted ("res" true), nothing happens and the user stays
					// on this screen.
					if(!response.getBoolean("res")) { // login with an empty password was rejected
						deleteFriendRecords();
						// This is an exact match on the server's text. Any other rejection message
						// sends the user to Login with the email prefilled.
						if (errorMessage.equals("Account doesn't exist")) {
							intent = new Intent(context, RegisterActivity.class);
							intent.putExtra("username", email);
						} else {
							intent = new Intent(context, Login.class);
							intent.putExtra("username", email);
						}
						startActivity(intent);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
