/*
 * Sends app launch either to a first-run animation that then opens onboarding, or straight to the
 * main screen. The check reads the "first time" preference, which defaults to true when absent;
 * this code never writes it. On other launches, openMainScreen reads the cached login, starts the
 * network service with it, and opens InAppActivity in a fresh task, passing a friend code when the
 * launch link is an add link.
 */
package com.elrelio.beam;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;

import com.elrelio.beam.firstTime.OnboardingActivity;

import java.util.List;

public class Splash extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_rd);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean firstTime = prefs.getBoolean("first time", true);
		if (firstTime)
		{

			// Sizes are dp scaled by density: at density 2 the overlay is 72 px, the text 348 px
			// and the margin 14 px.
			final float density = getResources().getDisplayMetrics().density;
			final float overlaySize = 36 * density;
			final float textSize = 174 * density;
			final float margin = 7 * density;
			final View beamText = findViewById(R.id.beam_word);
			final View beamIcon = findViewById(R.id.beam_icon);
			final View beamOverlay = findViewById(R.id.beam_overlay);
			final Display display = getWindowManager().getDefaultDisplay();
			Point p = new Point();
			display.getSize(p);
			final int screenWidth = p.x;
			// Centers the text, margin and overlay as one block: at width 1080 and density 2,
			// (1080 - 72 - 348 - 14) / 2 = 323 for the text, and the icon ends at 323 + 348 + 14 =
			// 685.
			final float textRightX = (screenWidth - overlaySize - textSize - margin) / 2;
			final float iconRightX = textRightX + textSize + margin;
			ObjectAnimator textAnimator = ObjectAnimator.ofFloat(beamText, "x", screenWidth / 2, textRightX)
					.setDuration(SPLASH_DELAY);
			// Integer division, for example 1080 / 4 = 270.
			final float iconLeftX = screenWidth / 4;
			ObjectAnimator iconAnimator = ObjectAnimator.ofFloat(beamIcon, "x", iconLeftX, iconRightX)
					.setDuration(SPLASH_DELAY);
			// The overlay stays one overlay width to the right of the icon at the start and at the
			// end.
			float overlayStartX = iconLeftX + overlaySize;
			ObjectAnimator overlayAnimator = ObjectAnimator.ofFloat(beamOverlay, "x", overlayStartX, iconRightX + overlaySize).setDuration(SPLASH_DELAY);
			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.playTogether(textAnimator, iconAnimator, overlayAnimator);
			animatorSet.start();
			// Adding the listener right after start still catches the end, which comes
			// SPLASH_DELAY ms later.
			animatorSet.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					Intent i = new Intent(Splash.this, OnboardingActivity.class);
					startActivity(i);
					// Finishing here keeps the back button from returning to the splash.
					finish();
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
		}
		else
		{
			openMainScreen();
		}
	}

	/**
	 * Duration in milliseconds shared by all three animators; as an instance field it is set at
	 * construction, before onCreate reads it.
	 */
	final int SPLASH_DELAY = 1000;

	void openMainScreen() {
		final String[] cached = new CredentialStore(getApplicationContext()).loadLoginCache();
		// Only a two-element cache, username then password, goes on; otherwise this method starts
		// nothing.
		if (cached != null && cached.length == 2) {

			Intent i = new Intent(Splash.this, NetworkService.class);
			i.putExtra("USERNAME", cached[0]);
			i.putExtra("PASSWORD", cached[1]);
			i.putExtra("isRunning", true);
			startService(i);

			i = new Intent(Splash.this, InAppActivity.class);

			// An "add" link carries a friend's ID code for the QR flow
			Uri data = getIntent().getData();
			if (data != null) {
				data.getScheme();

				String host = data.getHost();
				List<String> segments = data.getPathSegments();
				// An add link needs at least two path segments: "/add/CODE" gives action "add" and
				// code "CODE"; with fewer segments, both are empty.
				String action = segments.size() > 1 ? segments.get(0) : "";
				String code = segments.size() > 1 ? segments.get(1) : "";

				// Only an "add" path with a code on this host adds the friend code; other links
				// open the main screen plainly.
				if ("invite.example".equals(host) && action.equals("add")) {
					i.putExtra("fromQR", true);
					i.putExtra("frdIDCode", code);
				}
			}

			// A new task with the old one cleared takes the splash off the back stack.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);

		}
	}
}
