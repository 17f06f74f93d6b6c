/*
 * Shows and edits the user's own profile, loaded from default shared preferences under "profile".
 * Taps on the status, gender, birthday, avatar and header open dialogs or pickers. Each text edit
 * goes through saveProfileChange, which stamps an edit time, saves the profile back and asks
 * ProfileSync to upload the changed key. Images pass through a chain of activity results. A
 * gallery pick is copied to a temp file, or a camera shot is written to a prepared file held in
 * photoPath. Either one then goes to a crop screen, and the crop result marks the profile, uploads
 * the image, reloads it with caching off and sets a "refresh" result for the caller.
 */
package com.elrelio.beam;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrelio.beam.customViews.BirthdayDialog;
import com.elrelio.beam.customViews.InfoDialog;
import com.elrelio.beam.data.OwnProfile;
import com.elrelio.beam.data.UserProfile;
import com.elrelio.beam.util.ImageCopier;
import com.elrelio.beam.util.ImageCopyListener;
import com.facebook.appevents.AppEventsLogger;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import app.util.AppUtils;
import app.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import simplecropimage.CropImage;

public class ProfileMineActivity extends FragmentActivity {

	/**
	 * The loaders and most listeners read this without a null check; they are only reached after
	 * onCreate has loaded it.
	 */
	OwnProfile profile;
	SharedPreferences preferences;
	TextView statusText;
	/**
	 * The activity itself, used as the Context inside anonymous listeners, where this would mean
	 * the listener.
	 */
	Context context = this;
	
	/**
	 * Request codes for startActivityForResult: 1 and 2 ask a gallery for an avatar or header, 5
	 * and 6 are the matching camera shots, and both paths end in the crop screen with 3 or 4;
	 * onActivityResult branches on these values.
	 */
	final int avatarRequest = 1;
	final int headerRequest = 2;
	final int avatarCropRequest = 3;
	final int headerCropRequest = 4;
	final int avatarCameraRequest = 5;
	final int headerCameraRequest = 6;

    final String appTag = "Beam_App";
	
	/**
	 * Absolute path of the file handed to the camera as EXTRA_OUTPUT; set just before the camera
	 * starts, then read when the camera result and the crop result come back.
	 */
	String photoPath;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profilepage_mine_scrollview);

        // Replaces the standard action bar content with a custom layout whose own back view calls
        // onBackPressed.
        ActionBar ab = getActionBar();
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setCustomView(R.layout.ab_settings);
        ab.setDisplayHomeAsUpEnabled(true);
        
        ((TextView) findViewById(R.id.ab_title)).setText(R.string.pp_profile);
        
        View ab_back = findViewById(R.id.ab_back);
		ab_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    onBackPressed();
			}
        });
		
		preferences = PreferenceManager.getDefaultSharedPreferences(ProfileMineActivity.this);
		
		// profile stays null when nothing was saved under "profile". In that case none of the bind
		// calls below run, and no edit listener is attached.
		if (preferences.contains("profile")) {
			profile = OwnProfile.load(preferences);
		}
		
		if (profile != null) {
			bindProfile();
			
			loadAvatar();
			
			loadHeader();
			
			showGenderAndBirthday();
			
			showStats();
			
			showStatus();
		} else {
			return;
		}

		// The camera photo's path outlives a recreation of this screen while the camera is open.
		if (savedInstanceState != null) {
			photoPath = savedInstanceState.getString("photoPath");
		}

		// Tapping the avatar or header offers gallery or camera; the request code passed here
		// decides which image the later results update.
		ImageView avatarImg = (ImageView) findViewById(R.id.profile_avatar);
		ImageView headerImg = (ImageView) findViewById(R.id.header);

		avatarImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showImageSourceDialog(avatarRequest);
			}
		});

		headerImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showImageSourceDialog(headerRequest);
			}
		});
		
		// Both the gender icon and its text open the gender list, because the text is hidden once
		// a gender is set and only the icon is left to tap.
		ImageView gendrImg = (ImageView) findViewById(R.id.gender);
		View gendrText = findViewById(R.id.gender_text);
		
		gendrImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditDialog(2);
			}
		});
		
		gendrText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditDialog(2);
			}
		});
		
		View bday = findViewById(R.id.birthday);
		
		bday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditDialog(1);
			}
		});
		
		// setStatusOrSchool writes to this field, so the status dialog depends on this assignment
		// having run.
		statusText = (TextView) findViewById(R.id.status_text);
		
		View statusLayout = findViewById(R.id.status_layout);
		
		statusLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a fresh input dialog on every tap, prefilled with the current status; OK
				// hands the raw text to setStatusOrSchool, which decides whether anything is
				// saved.
				final InfoDialog dialog = new InfoDialog(context, R.layout.dialog_custom_input);
				
				Button cancelBtn = (Button) dialog.findViewById(R.id.button1);
				Button okBtn = (Button) dialog.findViewById(R.id.button2);
				
				final EditText input = (EditText) dialog.findViewById(R.id.dialog_input);
				
				input.setText(profile.getStatus());
				Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/beam_fontM.otf");
				input.setTypeface(tf, Typeface.NORMAL);
				
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				okBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setStatusOrSchool(true, input.getText().toString());
						dialog.dismiss();
					}
				});
				
				dialog.show();
			}
		});
    }
	
	/**
	 * An empty name falls back to the trimmed email. The country row is only touched when the ISO
	 * code is non-empty: "US" becomes "flag_us" for the drawable lookup, and a Locale built from
	 * it gives the display name in the device language, such as "United States".
	 */
	void bindProfile() {
		if (profile != null) {
			TextView nameText = (TextView) findViewById(R.id.display_name);
			
			if (!profile.getName().equals("")) {
				nameText.setText(profile.getName().trim());
			} else {
				nameText.setText(profile.getEmail().trim());
			}
			
			TextView uname = (TextView) findViewById(R.id.username);
			uname.setText(profile.getUsername());
			
			String countryCode = profile.getCountryIso().toLowerCase();
			
			if (countryCode.length() > 0) {
			
				ImageView ppFlag = (ImageView) findViewById(R.id.flag);
				TextView ppCountry = (TextView) findViewById(R.id.country);

				int resId = getFlagResourceId("flag_" + countryCode);
				String countryName = new Locale("", countryCode).getDisplayCountry();

				ppFlag.setImageResource(resId);
				ppCountry.setText(countryName);
			}
		}
	}
	
	/**
	 * Looks up a drawable by name at runtime; getIdentifier returns 0 when no drawable of that
	 * name exists.
	 */
	int getFlagResourceId(String name) {
		return getResources().getIdentifier(name, "drawable", getPackageName());
	}
	
	/**
	 * Loads a w by w square, center-cropped, from the per-user file when the profile says one
	 * exists and a path is known, else the incognito drawable. Cache reads and writes are both off
	 * because a new crop is written under the same per-user name, and a bitmap cached for that
	 * path would keep showing the old picture.
	 */
	void loadAvatar() {
		ImageView avatarImg = (ImageView) findViewById(R.id.profile_avatar);
		final int w = getResources().getDimensionPixelOffset(R.dimen.pp_avatar_size);
		
		String curPath = AppUtils.getProfileImagePath(this, profile.getId(), "avatars");
		
		if (profile.hasProfileAvatar() && curPath != null) {
			File file = new File(curPath);
			
			Picasso.with(context)
					.load(file)
					.resize(w, w)
					.centerCrop()
					.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
					.into(avatarImg);
		} else {
			Picasso.with(context)
					.load(R.drawable.incognito)
					.resize(w, w)
					.centerCrop()
					.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
					.into(avatarImg);
		}
	}
	
	/**
	 * Uses the same source choice as loadAvatar; fit() waits until the view is measured and scales
	 * to its size. Without a custom background, a stock drawable is picked from the profile id: id
	 * % 13 + 1 gives 1 to 13 for a non-negative id. For example, id 27 gives 27 % 13 + 1 = 2 and
	 * loads "roster_2", so a given user always gets the same default.
	 */
	void loadHeader() {
		ImageView headerImg = (ImageView) findViewById(R.id.header);
		String curPath = AppUtils.getProfileImagePath(this, profile.getId(), "profile_backgrounds");
		
		if (profile.hasProfileBackground() && curPath != null) {
			File file = new File(curPath);
			
			Picasso.with(context)
					.load(file)
					.fit()
					.centerCrop()
					.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
					.into(headerImg);
		} else {
			int id = profile.getId() % 13 + 1;
			int resource = getResources().getIdentifier("roster_" + String.valueOf(id), "drawable",
					getPackageName());
			
			Picasso.with(context)
					.load(resource)
					.fit()
					.centerCrop()
					.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
					.into(headerImg);
		}
	}
	
	/**
	 * Leaves each view alone when its value is empty, and hides the divider between them only when
	 * both are set; onDateSet calls this again after a birthday change.
	 */
	void showGenderAndBirthday() {
		if (!profile.getSex().equals("")) {
			String gendr = profile.getSex();
			
			ImageView gndrImg = (ImageView) findViewById(R.id.gender);
			gndrImg.setVisibility(View.VISIBLE);
			
			// Only "M", "F" and "O" pick an icon; any other non-empty value leaves the icon as it
			// was but still hides the text.
			if (gendr.equals("M")) {
				gndrImg.setImageResource(R.drawable.gender_male);
			} else if (gendr.equals("F")) {
				gndrImg.setImageResource(R.drawable.gender_female);
			} else if (gendr.equals("O")) {
				gndrImg.setImageResource(R.drawable.gender_other);
			}
			
			findViewById(R.id.gender_text).setVisibility(View.GONE);
		}
		
		if (!profile.getBday().equals("")) {
			String bdayStr = profile.getBday();
			
			String birthdayText = "";
			
			// A two-digit pair like "03/07" is shown unchanged. Anything else is parsed as
			// yyyy-MM-dd and shown as a short month and two-digit day, so "1990-03-07" becomes
			// "Mar 07" in an English locale. If parsing fails, the text stays empty and the view
			// is cleared.
			if (bdayStr.matches("^[0-9]{2}/[0-9]{2}$")) {
				birthdayText = bdayStr;
			} else {
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd");
				
				try {
					Date date = sqlFormat.parse(bdayStr);
					cal.setTime(date);
					
					SimpleDateFormat readFormat = new SimpleDateFormat("MMM dd");
					birthdayText = readFormat.format(cal.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			TextView bdayText = (TextView) findViewById(R.id.birthday);
			bdayText.setText(birthdayText);
		}
		
		if (!profile.getSex().equals("") && !profile.getBday().equals("")) {
			findViewById(R.id.bd_gender_divider).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills four stat rows that reuse one layout with the same icon, label and value ids, so each
	 * lookup must go through its row layout rather than the activity.
	 */
	void showStats() {
		RelativeLayout friendsLayout = (RelativeLayout) findViewById(R.id.pp_friends_layout);
		ImageView friendsIcon = (ImageView) friendsLayout.findViewById(R.id.stats_icon);
		TextView friendsText = (TextView) friendsLayout.findViewById(R.id.stats_text);
		TextView friendsData = (TextView) friendsLayout.findViewById(R.id.stats_data);
		
		friendsIcon.setImageResource(R.drawable.stats_friends);	
		friendsText.setText(R.string.pp_stat_frd);
		friendsData.setText(String.valueOf(profile.getFrdCount()));
		
		// Typing counters come from a UserProfile built on the same "profile" preference entry,
		// not from OwnProfile.
		UserProfile userProfile = new UserProfile(
				true,
				"profile",
				preferences);
		
		int typingSpeed = 0;
		
		// Both counters must be non-zero, which also keeps the divisor away from zero. The speed
		// is characters divided by time over 60, truncated: 300 characters and a time of 120 give
		// 300 / 2.0 = 150.
		if (userProfile.getTypingChar() != 0 && userProfile.getTypingTime() != 0) {
			double rawSpeed = (double) userProfile.getTypingChar() /
					((double) userProfile.getTypingTime() / 60);
			typingSpeed = (int) rawSpeed;
		}
		
		String spText = String.valueOf(typingSpeed) + " " + 
				getString(R.string.pp_stat_typing_unit_short);
		
		RelativeLayout typingLayout = (RelativeLayout) findViewById(R.id.pp_typing_layout);
		ImageView typingIcon = (ImageView) typingLayout.findViewById(R.id.stats_icon);
		TextView typingText = (TextView) typingLayout.findViewById(R.id.stats_text);
		TextView typingData = (TextView) typingLayout.findViewById(R.id.stats_data);
		
		typingIcon.setImageResource(R.drawable.stats_typing);
		typingText.setText(R.string.pp_stat_typing);
		typingData.setText(spText);
		typingLayout.findViewById(R.id.stats_typing_unit).setVisibility(View.VISIBLE);
		
		// Groups digits with the locale's separator, so 1234567 becomes "1,234,567" in an English
		// locale.
		DecimalFormat formatter = new DecimalFormat("#,###,###");
		
		RelativeLayout sentLayout = (RelativeLayout) findViewById(R.id.pp_sent_layout);
		ImageView sentIcon = (ImageView) sentLayout.findViewById(R.id.stats_icon);
		TextView sentText = (TextView) sentLayout.findViewById(R.id.stats_text);
		TextView sentData = (TextView) sentLayout.findViewById(R.id.stats_data);
		
		sentIcon.setImageResource(R.drawable.stats_sent);	
		sentText.setText(R.string.pp_stat_sent);
		sentData.setText(formatter.format(profile.getMsgSent()));
		
		RelativeLayout revLayout = (RelativeLayout) findViewById(R.id.pp_rev_layout);
		ImageView revIcon = (ImageView) revLayout.findViewById(R.id.stats_icon);
		TextView revText = (TextView) revLayout.findViewById(R.id.stats_text);
		TextView revData = (TextView) revLayout.findViewById(R.id.stats_data);
		
		revIcon.setImageResource(R.drawable.stats_received);	
		revText.setText(R.string.pp_stat_received);
		revData.setText(formatter.format(profile.getMsgRev()));
	}
	
	/**
	 * Shows the trimmed status, or a default string when it is empty; it uses a local lookup
	 * because the statusText field is assigned later in onCreate.
	 */
	void showStatus() {
		TextView statusText = (TextView) findViewById(R.id.status_text);
		
		if (!profile.getStatus().equals("")) {
			statusText.setText(profile.getStatus().trim());
		} else {
			statusText.setText(R.string.pp_status_def);
		}
	}
	
	/**
	 * requestCode must be avatarRequest or headerRequest. Gallery starts an image picker with that
	 * same code. Camera maps it to the matching camera code, prepares a file, stores its path in
	 * photoPath and has the camera write there. When getPhotoFile returns null because storage is
	 * not mounted, nothing starts.
	 */
	void showImageSourceDialog(final int requestCode) {
		AlertDialog.Builder chooseDialog = new AlertDialog.Builder(
				ProfileMineActivity.this, R.style.CustomPopupTheme);
		
		chooseDialog.setItems(new String[] {
				getString(R.string.ma_gallery), getString(R.string.ma_camera) },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");

							startActivityForResult(intent, requestCode);
							
						} else if (which == 1) {
							int cameraCode = 0;
							
							if (requestCode == avatarRequest) {
								cameraCode = avatarCameraRequest;
							} else if (requestCode == headerRequest) {
								cameraCode = headerCameraRequest;
							}
							
							// Avatar and header shots share one file name, so each new shot reuses
							// the same file.
							File file = getPhotoFile("my_camera_photo.jpg");

							if (file != null) {
								photoPath = file.getAbsolutePath();
								
								Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

								startActivityForResult(cameraIntent, cameraCode);
							}
						}
					}
				});
		
		AlertDialog alert = chooseDialog.create();
		alert.setCanceledOnTouchOutside(true);
		
		alert.show();
	}
	
	/**
	 * Every profile edit ends here, in this order: the current time in milliseconds as a string,
	 * then a local save, then an upload of just the named setting.
	 */
	void saveProfileChange(String key) {
		String timeString = String.valueOf(Calendar.getInstance().getTimeInMillis());
		profile.setEdited(timeString);
		
		profile.save(preferences);
		
		ProfileSync.getInstance(context).uploadSetting(key);
	}
	
	/**
	 * The status label shows the input at once, even when it is unchanged. Saving happens only
	 * when the input differs from the trimmed stored value; a stored "hi " and an input "hi" count
	 * as equal, so nothing is saved or uploaded. A school change is saved the same way but touches
	 * no view.
	 */
	void setStatusOrSchool(boolean isStatus, String input) {
		if (isStatus) {
			statusText.setText(input);
		}
		
		if (profile != null) {
			if (isStatus && !input.equals(profile.getStatus().trim())) {
				profile.setStatus(input);
				saveProfileChange("status");
				
				setRefreshResult();
			} else if (!isStatus && !input.equals(profile.getSchool().trim())) {
				profile.setSchool(input);
				saveProfileChange("school");
				
				setRefreshResult();
			}
		}
	}

	/**
	 * Only RESULT_OK results go through the image chain; cancelled or failed results change
	 * nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			// On a gallery pick, the chosen content is resolved to a file path and copied to a
			// temp file in the beam folder, with separate names for avatar and header; cropping
			// starts only once the copy reports it is done.
			if (requestCode == avatarRequest || requestCode == headerRequest) {
				String tmpName = requestCode == avatarRequest ? "tmp_profile.jpg"
						: "tmp_profileBkg.jpg";
				
				String beamDir = getExternalFilesDir(null) + "/beam/";
				
				String filePath = PathUtils.getPath(ProfileMineActivity.this,
						data.getData());
				
				ImageCopier copier = new ImageCopier(filePath, beamDir,
						false, tmpName, true);
				copier.setListener(new ImageCopyListener() {
					@Override
					public void onCopied(String pathName) {
						// Crop output goes under beam/profiles with a fixed per-user name, so id
						// 42 gives 42_avatars.jpg or 42_profile_backgrounds.jpg, and each crop
						// writes to the same name.
						String fileName = String.valueOf(profile.getId());
						String fileSuffix = "";
						
						int cropCode = 0;
						
						if (requestCode == avatarRequest) {
							fileSuffix = "_avatars.jpg";
							cropCode = avatarCropRequest;
						} else {
							fileSuffix = "_profile_backgrounds.jpg";
							cropCode = headerCropRequest;
						}
						
						Intent cropIntent = new Intent(context, CropImage.class);
						
						cropIntent.putExtra("image-path", pathName);
						cropIntent.putExtra("scale", true);
						
						// Avatars are cropped square at the small size; headers use the large by
						// medium aspect and output.
						if (requestCode == avatarRequest) {
							cropIntent.putExtra("aspectX", AppConstants.SMALL_IMAGE_SIZE);
							cropIntent.putExtra("aspectY", AppConstants.SMALL_IMAGE_SIZE);
							cropIntent.putExtra("outputX", AppConstants.SMALL_IMAGE_SIZE);
							cropIntent.putExtra("outputY", AppConstants.SMALL_IMAGE_SIZE);
						} else {
							cropIntent.putExtra("aspectX", AppConstants.LARGE_IMAGE_SIZE);
							cropIntent.putExtra("aspectY", AppConstants.MEDIUM_IMAGE_SIZE);
							cropIntent.putExtra("outputX", AppConstants.LARGE_IMAGE_SIZE);
							cropIntent.putExtra("outputY", AppConstants.MEDIUM_IMAGE_SIZE);
						}
						
						String destPathName = getPhotoFile(fileName + fileSuffix)
								.getAbsolutePath();
						
						cropIntent.putExtra("dest-path", destPathName);
						
						startActivityForResult(cropIntent, cropCode);
					}
				});
				
				copier.setContext(context);
				copier.start();
								
			} else if (requestCode == avatarCameraRequest
					|| requestCode == headerCameraRequest) {
				// On a camera result, photoPath was set before the camera started or restored from
				// saved state; the crop starts only if the file is there. The crop setup matches
				// the gallery branch but reads the shot in place.
				File file = new File(photoPath);
				
				if (file.exists()) {
                    String fileName = String.valueOf(profile.getId());
                    String fileSuffix = "";

                    int cropCode = 0;

                    if (requestCode == avatarCameraRequest) {
                        fileSuffix = "_avatars.jpg";
                        cropCode = avatarCropRequest;
                    } else {
                        fileSuffix = "_profile_backgrounds.jpg";
                        cropCode = headerCropRequest;
                    }

                    Intent cropIntent = new Intent(context, CropImage.class);

                    cropIntent.putExtra("image-path", photoPath);
                    cropIntent.putExtra("scale", true);

                    if (requestCode == avatarCameraRequest) {
                        cropIntent.putExtra("aspectX", AppConstants.SMALL_IMAGE_SIZE);
                        cropIntent.putExtra("aspectY", AppConstants.SMALL_IMAGE_SIZE);
                        cropIntent.putExtra("outputX", AppConstants.SMALL_IMAGE_SIZE);
                        cropIntent.putExtra("outputY", AppConstants.SMALL_IMAGE_SIZE);
                    } else {
                        cropIntent.putExtra("aspectX", AppConstants.LARGE_IMAGE_SIZE);
                        cropIntent.putExtra("aspectY", AppConstants.MEDIUM_IMAGE_SIZE);
                        cropIntent.putExtra("outputX", AppConstants.LARGE_IMAGE_SIZE);
                        cropIntent.putExtra("outputY", AppConstants.MEDIUM_IMAGE_SIZE);
                    }

                    String destPathName = getPhotoFile(fileName + fileSuffix)
                            .getAbsolutePath();

                    cropIntent.putExtra("dest-path", destPathName);

                    startActivityForResult(cropIntent, cropCode);
				}
				
			} else if (requestCode == avatarCropRequest
					|| requestCode == headerCropRequest) {
				// The crop screen's result is expected to carry the path it read under
				// "image-path"; without it nothing is done.
				String tmpPath = data.getStringExtra("image-path");
				
				if (tmpPath != null) {
					if (requestCode == avatarCropRequest) {
						// The flag is saved only for the first custom avatar; later crops just
						// upload and reload.
						if (profile != null && !profile.hasProfileAvatar()) {
							profile.setHasProfileAvatar(true);
							profile.save(preferences);
						}
						
						ProfileSync.getInstance(context).uploadAvatar();
						
						loadAvatar();
						
						setRefreshResult();
						
						// The source is deleted only when it is this screen's own gallery copy or
						// camera file, never a file picked elsewhere. Both checks compare exact
						// strings built the same way as the copy's target folder.
						boolean isGalleryCopy = tmpPath.equals(getExternalFilesDir(null) +
								"/beam/tmp_profile.jpg");
						boolean isCameraPhoto = photoPath != null &&
								tmpPath.equals(photoPath);
						
						if (isGalleryCopy || isCameraPhoto) {
							File tmpFile = new File(tmpPath);
							tmpFile.delete();
						}
					} else {
						if (profile != null && !profile.hasProfileBackground()) {
							profile.setHasProfileBackground(true);
							profile.save(preferences);
						}
						
						ProfileSync.getInstance(context).
						uploadProfileBackground();
						
						loadHeader();
						
						setRefreshResult();
						
						boolean isGalleryCopy = tmpPath.equals(getExternalFilesDir(null) +
								"/beam/tmp_profileBkg.jpg");
						boolean isCameraPhoto = photoPath != null &&
								tmpPath.equals(photoPath);
						
						if (isGalleryCopy || isCameraPhoto) {
							File tmpFile = new File(tmpPath);
							tmpFile.delete();
						}
					}
				}
			}

		}
	}
	
	/**
	 * Pairs with the restore in onCreate; without it, a camera result after recreation would build
	 * a File from a null path.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoPath", photoPath);
	}

	@Override
    public void onResume() {
        super.onResume();
        // Reports an app activation to the Facebook SDK's event logger each time this screen comes
        // to the front.
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    /**
     * Sets RESULT_OK with refresh=true so the caller can reload; status, school and image changes
     * call this, and repeated calls just set the same result again.
     */
    void setRefreshResult() {
	    Intent intent = new Intent();
	    intent.putExtra("refresh", true);
	    setResult(Activity.RESULT_OK, intent);
    }
    
    /**
     * Returns a file in beam/profiles under the app's external files folder, creating the folder
     * and an empty file when they are missing; createNewFile leaves an existing file as it is.
     * Returns null when external storage is not mounted. An IOException is logged and the File is
     * still returned.
     */
    private File getPhotoFile(String fileName) {
        File file = null;
        
        if (isExternalStorageMounted()) {
            File profilesDir = new File(getExternalFilesDir(null) +
            		"/beam/profiles");

            if (!profilesDir.exists()) {
                profilesDir.mkdirs();
            }
            
            file = new File(getExternalFilesDir(null) +
            		"/beam/profiles", fileName);
            
            try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
        return file;
    }
    
    /**
     * Only the fully mounted, read-write state counts; read-only media give false.
     */
    private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * 1 opens the birthday picker and 2 the gender list; other values do nothing.
     */
    void showEditDialog(int param) {
		if (param == 1) {
			// Showing a fragment after the activity has saved its state throws
			// IllegalStateException; it is logged, so the tap is dropped instead of crashing.
			try {
				DialogFragment fragment = new DatePickerFragment();
				fragment.show(getSupportFragmentManager(), "datePicker");
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} else if (param == 2) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context,
					R.style.CustomPopupTheme);
			
			String title = getString(R.string.pp_set_gender);
			
			dialogBuilder.setTitle(title).setItems(R.array.gender_list, new 
					DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	// Entries 0, 1 and 2 of the gender list map to "M", "F" and "O". Any tap
			    	// saves, even the current value, and hides both the gender text and the
			    	// divider.
			    	ImageView gdrImg = (ImageView) findViewById(R.id.gender);
			    	
			    	String genderTag = "";
			    	
			    	if (which == 0) {
			    		gdrImg.setImageResource(R.drawable.gender_male);
			        	genderTag = "M";
			    	} else if (which == 1) {
			    		gdrImg.setImageResource(R.drawable.gender_female);
			        	genderTag = "F";
			    	} else if (which == 2) {
			    		gdrImg.setImageResource(R.drawable.gender_other);
			        	genderTag = "O";
			    	}
			    	
			    	findViewById(R.id.gender_text).setVisibility(View.GONE);
			    	findViewById(R.id.bd_gender_divider).setVisibility(View.GONE);
			    	
			    	profile.setSex(genderTag);
			    	saveProfileChange("sex");
				}
			});
			
			AlertDialog dialog = dialogBuilder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

    /**
     * Static nested fragment so the framework can recreate it; it reaches the profile and saving
     * through the hosting ProfileMineActivity, so it only works inside that activity.
     */
    @SuppressLint("ValidFragment")
	public static class DatePickerFragment extends DialogFragment
    		implements BirthdayDialog.DateSelectedListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			OwnProfile profile = ((ProfileMineActivity) getActivity()).profile;
			Calendar calendar = Calendar.getInstance();
			
			// Defaults to today's month and day twenty years back. A stored "03/07" keeps that
			// year and sets month 2 (Calendar months start at 0) and day 7. A yyyy-MM-dd value
			// sets all three fields, and a parse failure keeps the defaults.
			int startYear = calendar.get(Calendar.YEAR) - 20;
			int startMonth = calendar.get(Calendar.MONTH);
			int startDay = calendar.get(Calendar.DAY_OF_MONTH);
			
			if (profile != null && !profile.getBday().equals("")) {
				String bdayStr = profile.getBday();
				
				if (bdayStr.matches("^[0-9]{2}/[0-9]{2}$")) {
					String[] dateString = bdayStr.split("/");
					startMonth = Integer.parseInt(dateString[0]) - 1;
					startDay = Integer.parseInt(dateString[1]);
				} else {
					Calendar cal = Calendar.getInstance();
					
					SimpleDateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd");
					
					try {
						Date date = sqlFormat.parse(bdayStr);
						cal.setTime(date);
						
						startYear = cal.get(Calendar.YEAR);
						startMonth = cal.get(Calendar.MONTH);
						startDay = cal.get(Calendar.DAY_OF_MONTH);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			
			BirthdayDialog dialog = new BirthdayDialog(getActivity(),
					R.style.CustomPopupTheme, this, startYear, startMonth,
					startDay);
			
			dialog.setTitle(R.string.pp_birthday);
			
			return dialog;
		}
		
		/**
		 * The picker's month is zero-based and Calendar.set takes it as is, so 1990, 2, 7 is
		 * stored as "1990-03-07". The result is always a full yyyy-MM-dd date, replacing any
		 * day/month-only value, and it is then saved, uploaded and redrawn.
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			ProfileMineActivity activity = (ProfileMineActivity) getActivity();
			Calendar calendar = Calendar.getInstance();
			
			calendar.set(year, month, day);
			
			SimpleDateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd");
			String bdString = sqlFormat.format(calendar.getTime());
			
			activity.profile.setBday(bdString);
			activity.saveProfileChange("bday");
			
			activity.showGenderAndBirthday();
		}
	}
}
