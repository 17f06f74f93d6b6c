/*
 * Shows one of three account forms, picked by the integer "type" extra: 1 for password, 2 for
 * username and 3 for school. onCreate inflates the matching layout and sets the custom action bar
 * title, then calls the matching setup method, which finds that layout's views and attaches click
 * listeners. Password and username changes are checked locally and then passed to ProfileSync. A
 * school change is written into the OwnProfile kept in default SharedPreferences, followed by a
 * single-setting upload. When a username or school change goes through, setRefreshResult hands a
 * refresh flag back to the caller.
 */
package com.elrelio.beam;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrelio.beam.data.OwnProfile;
import com.elrelio.beam.util.KeyboardUtils;

import java.util.Calendar;

public class SettingsAcctInfoChange extends Activity {

	Context context = this;

	EditText oldPassword, newPassword, username;
	/**
	 * Toggled by the eye buttons. Both start false to match the masked input type that
	 * setupPasswordForm applies.
	 */
	boolean oldPasswordVisible = false;
	boolean newPasswordVisible = false;

	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The password layout is inflated first so that any type outside 1–3, including the
		// default 0, still has content. In that case no setup method runs, and the title keeps its
		// layout text.
		setContentView(R.layout.settings_change_pwd);

		int type = getIntent().getIntExtra("type", 0);

		if (type == 1) {
			setContentView(R.layout.settings_change_pwd);
		} else if (type == 2) {
			setContentView(R.layout.settings_change_username);
		} else if (type == 3) {
			setContentView(R.layout.settings_change_school);
		}

		// Custom Action Bar
		ActionBar actionBar = getActionBar();

		// Setting only the custom flag hides the default title. ab_title and ab_back exist only in
		// the custom view, so they can be looked up only after setCustomView.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.ab_settings);
		actionBar.setDisplayHomeAsUpEnabled(true);

		TextView title = (TextView) findViewById(R.id.ab_title);
		if (type == 1) {
			title.setText(R.string.account_2);
			setupPasswordForm();
		} else if (type == 2) {
			title.setText(R.string.pref_beamid);
			setupUsernameForm();
		} else if (type == 3) {
			title.setText(R.string.pref_school);
			setupSchoolForm();
		}

		LinearLayout actionBarBack = (LinearLayout) findViewById(R.id.ab_back);
		actionBarBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SettingsAcctInfoChange.this.onBackPressed();
			}
		});

		KeyboardUtils.hideKeyboard(this);

	}

	void setupPasswordForm() {
		oldPassword = (EditText) findViewById(R.id.old_password);
		newPassword = (EditText) findViewById(R.id.new_password);
		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"fonts/beam_fontM_bold.otf");
		// The font is applied after each setInputType call, here and in the toggle listeners,
		// because changing a field to a password type can switch it to a monospace typeface.
		oldPassword.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		oldPassword.setTypeface(typeFace, Typeface.NORMAL);

		newPassword.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		newPassword.setTypeface(typeFace, Typeface.NORMAL);

		ImageView viewOldPwdBtn = (ImageView) findViewById(R.id.view_old_pwd);
		viewOldPwdBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				oldPasswordVisible = !oldPasswordVisible;

				if (oldPasswordVisible) {
					oldPassword.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					((ImageView) view).setImageResource(R.drawable.eye_hide);
				} else {
					oldPassword.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					((ImageView) view).setImageResource(R.drawable.eye);
				}
				// Puts the cursor back at the end of the text after the input type changes.
				oldPassword.setSelection(oldPassword.getText().length());
				Typeface typeFace = Typeface.createFromAsset(getAssets(),
						"fonts/beam_fontM_bold.otf");
				oldPassword.setTypeface(typeFace, Typeface.NORMAL);
			}
		});

		ImageView viewNewPwdBtn = (ImageView) findViewById(R.id.view_new_pwd);
		viewNewPwdBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				newPasswordVisible = !newPasswordVisible;

				if (newPasswordVisible) {
					newPassword.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					((ImageView) view).setImageResource(R.drawable.eye_hide);
				} else {
					newPassword.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					((ImageView) view).setImageResource(R.drawable.eye);
				}
				newPassword.setSelection(newPassword.getText().length());
				Typeface typeFace = Typeface.createFromAsset(getAssets(),
						"fonts/beam_fontM_bold.otf");
				newPassword.setTypeface(typeFace, Typeface.NORMAL);
			}
		});

		final Button changeBtn = (Button) findViewById(R.id.change);
		changeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProfileSync pManager = ProfileSync.getInstance(context);
				String oldpw = oldPassword.getText().toString();
				String newpw = newPassword.getText().toString().trim();
				// The checks run in order: empty fields, then printable ASCII from 0x20 to 0x7E,
				// then length. Only the new password is trimmed before checking, so "  abcde "
				// becomes "abcde", has length 5 and shows the requirement toast. An old password
				// of a single space passes the empty test.
				if (oldpw.equals("") || newpw.equals("")) {
					Toast toast = Toast.makeText(context, R.string.sa_field_missing, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 200);
					toast.show();
				} else if (!newpw.matches("^[\\x20-\\x7E]*$")) {
					Toast toast = Toast.makeText(context, R.string.ft_invalid_pw, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 200);
					toast.show();
				} else if (newpw.length() < 6) {
					Toast toast = Toast.makeText(context, R.string.ft_pw_requirement, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 200);
					toast.show();
				} else {
					// ProfileSync trims both passwords before sending them (as Login does), so the
					// length rule above is checked on the trimmed new password.
					pManager.changePassword(oldPassword.getText().toString(), newPassword.getText().toString());
				}
			}
		});
	}

	void setupUsernameForm() {
		// CHANGE USERNAME
		username = (EditText) findViewById(R.id.username);
		Button changeBtn = (Button) findViewById(R.id.change);
		changeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String toCheck = username.getText().toString().trim();
				// Length is checked before characters, on the trimmed text. "ab" fails on length,
				// and "a-b" passes length but fails the pattern. Because of that order, the
				// pattern's * never has to deal with an empty string.
				if (toCheck.length() < 3 || toCheck.length() > 20) {
					Toast toast = Toast.makeText(context, R.string.in_username_length, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 200);
					toast.show();
				} else if (!toCheck.matches("^[a-zA-Z0-9_]*$")) {
					Toast toast = Toast.makeText(context, R.string.in_username_char, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 200);
					toast.show();
				} else {
					ProfileSync pManager = ProfileSync.getInstance(context);
					// The trimmed name is sent, and the refresh result is set right after the call
					// returns.
					pManager.updateUsername(toCheck);
					setRefreshResult();
				}
			}
		});
	}

	void setupSchoolForm() {
		// Change School
		final EditText schoolView = (EditText) findViewById(R.id.school);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Fills the field with the stored school so the user edits the current value.
		OwnProfile profile = OwnProfile.load(prefs);
		schoolView.setText(profile.getSchool());

		final Button changeBtn = (Button) findViewById(R.id.change);
		changeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a stored "profile" entry, a click does nothing and shows no toast.
				if (prefs.contains("profile")) {
					String toCheck = schoolView.getText().toString().trim();
					OwnProfile profile = OwnProfile.load(prefs);
					// An unchanged school skips saving and uploading, but the keyboard is still
					// hidden and the done toast still shows.
					if (!profile.getSchool().equals(toCheck)) {

						profile.setSchool(toCheck);

						// Save profile in preferences and update timeStamp
						Calendar cal = Calendar.getInstance();
						// The edit time is stored as a string of epoch milliseconds. The profile
						// is saved before uploadSetting is called, so the stored copy already
						// holds the new school.
						profile.setEdited(String.valueOf(cal
								.getTimeInMillis()));
						profile.save(prefs);

						// Single setting upload
						ProfileSync pManager = ProfileSync
								.getInstance(context);
						pManager.uploadSetting("school");
						setRefreshResult();
					}

					KeyboardUtils.hideKeyboard(SettingsAcctInfoChange.this);
					Toast toast = Toast.makeText(context, R.string.done, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 200);
					toast.show();
				}
			}
		});
	}

	/**
	 * Sets RESULT_OK with refresh=true but does not finish the activity, so the caller receives it
	 * when the user leaves. Calling it again just sets the same result.
	 */
	void setRefreshResult() {
		Intent i = new Intent();
		i.putExtra("refresh", true);
		setResult(RESULT_OK, i);
	}

}
