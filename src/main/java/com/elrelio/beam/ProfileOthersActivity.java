/*
 * Shows another user's profile, read from default SharedPreferences through UserRecord, and offers
 * chat, hide, mute and delete actions. onCreate resolves the user from the intent, then fills the
 * header, avatar, name, gender, birthday, stats, status and last-online views through separate
 * methods that all read the shared friend field. setupActions wires the action row and assigns
 * muteManager, which updateMuteButton and the hide and mute listeners depend on. Chats are Realm
 * Chat objects keyed by the friend's email in friendName: openChat creates one if none exists, and
 * the delete action removes every match.
 */
package com.elrelio.beam;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrelio.beam.customViews.InfoDialog;
import com.elrelio.beam.data.Chat;
import com.elrelio.beam.data.PrefsCache;
import com.elrelio.beam.data.UserRecord;
import com.elrelio.beam.storage.ContactPrefs;
import com.facebook.appevents.AppEventsLogger;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import app.util.AppUtils;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Profile screen for another user, built from the default-preferences entry whose key is the
 * "frdId" extra. When that entry is missing, friend stays null and none of the show/load methods
 * or actions run.
 */
public class ProfileOthersActivity extends Activity {

	/**
	 * Kept so the avatar click listener can build its dialog, since inside the anonymous listener
	 * "this" is the listener and not the activity.
	 */
	Context context = this;
	private UserRecord friend;
	SharedPreferences prefs;
	PrefsCache muteManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.profilepage_others_scrollview);    		
		
		//Setup the ActionBar.
    	ActionBar actionBar = getActionBar();
    	// Replaces the default title area with the ab_settings layout, which supplies the ab_title
    	// text and the ab_back button used below.
    	actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    	actionBar.setCustomView(R.layout.ab_settings);
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	
    	((TextView)findViewById(R.id.ab_title)).setText(R.string.pp_profile);
    	
    	// The custom back button behaves exactly like the system back key.
    	findViewById(R.id.ab_back).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ProfileOthersActivity.this.onBackPressed();
			}
    	});
		
    	prefs = PreferenceManager.getDefaultSharedPreferences(ProfileOthersActivity.this);       
        if (getIntent().hasExtra("frdId")) {
        	// The id is trimmed before the lookup, and a UserRecord is built only when prefs holds
        	// an entry under that exact trimmed key.
        	String frdId = getIntent().getExtras().getString("frdId").trim();
        	if (prefs.contains(frdId))
        		friend = new UserRecord(frdId, prefs);
        }				
                
        if (friend != null) {
        	showUserInfo();
    		loadAvatar();
    		loadHeaderBackground();
    		showGenderAndBirthday();
    		showStats();
    		showStatus();
    		showOsAndLastOnline();
        }
        
        // Only the presence of "suggested" matters, not its value. When present, or when no
        // profile was found, the whole action row is hidden and setupActions never runs.
        if (friend == null || getIntent().hasExtra("suggested")) {
        	findViewById(R.id.action_layout).setVisibility(View.GONE);
        } else {
        	setupActions();
        }
	}
	
	void showUserInfo() {
		TextView name = (TextView)findViewById(R.id.display_name);
		name.setText(friend.getDisplayName());
		TextView handle = (TextView)findViewById(R.id.username);
		handle.setText(friend.getUsername());
		
		// The lowercased code forms the drawable name, so "US" looks up flag_us; an empty code
		// leaves the flag and country views as the layout defines them.
		final String iso = friend.getCountryIso().toLowerCase();		
		if (iso.length() > 0) {
			final ImageView flag = (ImageView)findViewById(R.id.flag);
			final TextView country = (TextView)findViewById(R.id.country);
			int flagDrawableId = getFlagResId("flag_" + iso);
			// A Locale with an empty language and the code as its region makes getDisplayCountry
			// return the country name in the device's default locale.
			final Locale loc = new Locale("", iso);
			String displayName = loc.getDisplayCountry();		
			flag.setImageResource(flagDrawableId);
			country.setText(displayName);	
		}
	}
	
	int getFlagResId(final String drawableName) {
		// getIdentifier returns 0 when no drawable of that name exists in this package.
		return this.getResources().getIdentifier(drawableName, "drawable", this.getPackageName());
	}
	
	void showStats() {
		// The bot account hides the whole stats section instead of filling it.
		if (friend.getEmail().equals(AppConstants.BOT_EMAIL)) {
			findViewById(R.id.stats_layout).setVisibility(View.GONE);			
		} else {
			RelativeLayout pp_friends_layout = (RelativeLayout)findViewById(R.id.pp_friends_layout);
			
			// Every stat row reuses the same stats_icon, stats_text and stats_data ids, so each
			// lookup is scoped to that row's layout rather than the activity.
			ImageView icon = (ImageView)pp_friends_layout.findViewById(R.id.stats_icon);
			TextView text = (TextView)pp_friends_layout.findViewById(R.id.stats_text);
			TextView data = (TextView)pp_friends_layout.findViewById(R.id.stats_data);
			
			icon.setImageResource(R.drawable.stats_friends);
			text.setText(R.string.pp_stat_frd);						
			data.setText(String.valueOf(friend.getFrdCount()));
			
			int averageTypingRateWPM = 0;
			// Both values must be nonzero, which also keeps the division away from zero; the rate
			// is the character count divided by the time over 60, so 300 and 120 give 300 / 2.0 =
			// 150.
			if (friend.getTypingChar() != 0 && friend.getTypingTime() != 0)
				averageTypingRateWPM = (int)((double)(friend.getTypingChar()) / ((double)(friend.getTypingTime()) / 60.0));
			String typingRate = String.valueOf(averageTypingRateWPM) + " " + getString(R.string.pp_stat_typing_unit_short);			
			
			RelativeLayout pp_typing_layout = (RelativeLayout)findViewById(R.id.pp_typing_layout);
			icon = (ImageView)pp_typing_layout.findViewById(R.id.stats_icon);
			text = (TextView)pp_typing_layout.findViewById(R.id.stats_text);
			data = (TextView)pp_typing_layout.findViewById(R.id.stats_data);
			icon.setImageResource(R.drawable.stats_typing);
			text.setText(R.string.pp_stat_typing);
			data.setText(typingRate);
			// Only the typing row shows the extra unit label.
			pp_typing_layout.findViewById(R.id.stats_typing_unit).setVisibility(View.VISIBLE);
			
			// The pattern groups digits by thousands, so 1234567 becomes 1,234,567 with the
			// locale's grouping separator.
			DecimalFormat myFormatter = new DecimalFormat("#,###,###");			
			
			RelativeLayout pp_sent_layout = (RelativeLayout)findViewById(R.id.pp_sent_layout);
			icon = (ImageView)pp_sent_layout.findViewById(R.id.stats_icon);
			text = (TextView)pp_sent_layout.findViewById(R.id.stats_text);
			data = (TextView)pp_sent_layout.findViewById(R.id.stats_data);
			icon.setImageResource(R.drawable.stats_sent);
			text.setText(R.string.pp_stat_sent);
			data.setText(myFormatter.format(friend.getMsgSent()));
			
			RelativeLayout pp_rev_layout = (RelativeLayout)findViewById(R.id.pp_rev_layout);
			icon = (ImageView)pp_rev_layout.findViewById(R.id.stats_icon);
			text = (TextView)pp_rev_layout.findViewById(R.id.stats_text);
			data = (TextView)pp_rev_layout.findViewById(R.id.stats_data);
			icon.setImageResource(R.drawable.stats_received);
			text.setText(R.string.pp_stat_received);
			data.setText(myFormatter.format(friend.getMsgRev()));
		}
	}
	
	void openChat() {
		Chat myChat;

		// The friend's email is the key that links a Chat to this user.
		final String friendName = friend.getEmail();

        /* Get a Realm instance */

        Realm realm = Realm.getDefaultInstance();

        /* Get an instance of the Chat Object */

        myChat = realm.where(Chat.class).equalTo("friendName", friendName).findFirst();

        /* If chat is null, that means that there is no existing chat with the friend. So create a new chat entry */

        if (myChat == null) {
            myChat  = new Chat(friendName);
            // Creating the Chat has to happen inside a Realm write transaction.
            realm.beginTransaction();
            realm.copyToRealm(myChat);
            realm.commitTransaction();
        }

        /* Open the Chat */

        Intent myIntent = new Intent(ProfileOthersActivity.this, MainActivity.class);
        // MainActivity gets the friend's email under FRD_ID, the same value stored as the chat's
        // friendName.
        myIntent.putExtra("FRD_ID", friendName);
        ProfileOthersActivity.this.startActivity(myIntent);
	}
	
	/**
	 * muteManager must already be assigned; setupActions sets it before the first call. "Unmute"
	 * is shown whenever isMuted is true for the email.
	 */
	void updateMuteButton() {
		RelativeLayout pp_action_mute_layout = (RelativeLayout)findViewById(R.id.pp_action_mute_layout);
		ImageView icon = (ImageView)pp_action_mute_layout.findViewById(R.id.action_icon);
		TextView text = (TextView)pp_action_mute_layout.findViewById(R.id.action_text);
		boolean muted = muteManager.isMuted(friend.getEmail());
		if (muted) {
			icon.setImageResource(R.drawable.profile_unmute);
			text.setText(R.string.pp_action_unmute);
		} else {
			icon.setImageResource(R.drawable.profile_mute);
			text.setText(R.string.pp_action_mute);											
		}
	}
	
	void loadAvatar() {
		final ImageView avatar = (ImageView)findViewById(R.id.profile_avatar);
		// Avatar images are resized to a square of this many pixels on each side.
		final int imgWidth = getResources().getDimensionPixelOffset(R.dimen.pp_avatar_size);		
		final String avatarPath = AppUtils.getProfileImagePath(this, friend.getId(), "avatars");
		
		if (friend.getEmail().equals(AppConstants.BOT_EMAIL)) {
			// NO_CACHE and NO_STORE make Picasso skip its memory cache for both reading and
			// writing, so a file replaced on disk is shown fresh each time.
			Picasso.with(this).load(R.drawable.bot_avatar).resize(imgWidth, imgWidth).centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(avatar);
		} else if (friend.hasProfileAvatar() && avatarPath != null) {
			File f = new File(avatarPath);	        			
			Picasso.with(this).load(f).resize(imgWidth, imgWidth).centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(avatar);						
		} else {
			// Fallback when the user has no avatar flag or no path could be resolved.
			Picasso.with(this).load(R.drawable.incognito).resize(imgWidth, imgWidth).centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(avatar);
		}					

		avatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final InfoDialog infoDialog = new InfoDialog(context, R.layout.dialog_image);
                Window window = infoDialog.getWindow();
                window.setBackgroundDrawableResource(android.R.color.transparent);
                // The enlarged image is a square as wide as the dialog minus 30dp converted to
                // pixels.
                int width_dialog = infoDialog.getDialogWidth() - AppUtils.dpToPx(context, 30);
                ImageView dialog_image = (ImageView) infoDialog.findViewById(R.id.dialog_image);
                if (friend.getEmail().equals(AppConstants.BOT_EMAIL)) {
                    Picasso.with(context).load(R.drawable.bot_avatar).resize(width_dialog, width_dialog).centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(dialog_image);
                } else {
                    // Without an avatar file the handler returns before show, so tapping the
                    // placeholder image opens nothing.
                    if (friend.hasProfileAvatar() && avatarPath != null) {
                        File f = new File(avatarPath);
                        Picasso.with(context).load(f).resize(width_dialog, width_dialog).centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(dialog_image);
                    } else
                        return;
                }

                // Tapping the enlarged image closes the dialog.
                dialog_image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        infoDialog.dismiss();
                    }
                });

                infoDialog.show();
            }
        });
	}
	
	void loadHeaderBackground() {
		ImageView header = (ImageView)findViewById(R.id.header);
		final String backgroundPath = AppUtils.getProfileImagePath(this, friend.getId(), "profile_backgrounds");
		
		if (friend.getEmail().equals(AppConstants.BOT_EMAIL)) {
			Picasso.with(this).load(R.drawable.bot_bkg).fit().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(header);
		}
		else if (friend.hasProfileBackground() && backgroundPath != null) {
			File f = new File(backgroundPath);		
			Picasso.with(this).load(f).fit().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(header);
		} else {
			// Picks one of the roster_ drawables from the id, for example id 27 gives 27 % 13 + 1
			// = 2 and so roster_2; ids from zero up map to 1 through 13.
			int number = (friend.getId() % 13) + 1;
			int backgroundDrawableId = getResources().getIdentifier("roster_" + String.valueOf(number), "drawable", this.getPackageName());
			Picasso.with(this).load(backgroundDrawableId).fit().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(header);			
		}	
	}
	
	void showGenderAndBirthday() {
		// The gender label and the divider at the end are hidden whatever the data holds.
		findViewById(R.id.gender_text).setVisibility(View.GONE);
		
		ImageView genderView = (ImageView)findViewById(R.id.gender);
		// A value other than M, F or O keeps the view visible without changing its image.
		if (!friend.getSex().equals("")) {
			String sex = friend.getSex();
			genderView.setVisibility(View.VISIBLE);
			
			if (sex.equals("M")) {
				genderView.setImageResource(R.drawable.gender_male);
			} else if (sex.equals("F")) {
				genderView.setImageResource(R.drawable.gender_female);
			} else if (sex.equals("O")) {
				genderView.setImageResource(R.drawable.gender_other);
			}
		} else {
			genderView.setVisibility(View.GONE);
		}
		
		TextView birthdayView = (TextView)findViewById(R.id.birthday);
		if (!friend.getBday().equals("")) {
			String birthday = friend.getBday();
			
			// A month and day such as "03/07" is reformatted to "Mar 07", with the month name in
			// the default locale; if parsing fails the raw text is kept.
			if (birthday.matches("^[0-9]{2}/[0-9]{2}$")) {
		        Calendar c = Calendar.getInstance();
		        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd");
		        try {
					c.setTime(formatter.parse(birthday));
					formatter = new SimpleDateFormat("MMM dd");
				    birthday = formatter.format(c.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
		        Calendar c = Calendar.getInstance();
		        // Any other form is read as a full date, so "1990-03-07" also becomes "Mar 07"; if
		        // parsing fails the text becomes empty while the view stays visible.
		        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		        try {
					c.setTime(formatter.parse(birthday));
					formatter = new SimpleDateFormat("MMM dd");
				    birthday = formatter.format(c.getTime());
				} catch (ParseException e) {
					birthday = "";
					e.printStackTrace();
				}
			}
			
			birthdayView.setText(birthday);
		} else {
			birthdayView.setVisibility(View.GONE);
		}
		
		findViewById(R.id.bd_gender_divider).setVisibility(View.GONE);
	}
	
	void showStatus() {
		TextView statusView = (TextView)findViewById(R.id.status_text);
		// A status of only spaces passes this check and is shown blank after trimming.
		if (!friend.getStatus().equals("")) {
			String status = friend.getStatus().trim();
			statusView.setText(status);
		} else {
			statusView.setText(R.string.pp_status_def);
		}
	}
	
	void showOsAndLastOnline() {
		ImageView osView = (ImageView)findViewById(R.id.os);		
		if (friend.getEmail().equals(AppConstants.BOT_EMAIL)) {
			osView.setImageResource(R.drawable.lastonline_bot);
		} else if (friend.getOs().startsWith("ios")) {
			osView.setImageResource(R.drawable.lastonline_ios);
		} else if (friend.getOs().equals("android")) {
			osView.setImageResource(R.drawable.lastonline_android);
		} else {
			// INVISIBLE keeps the icon's space in the layout, unlike GONE.
			osView.setVisibility(View.INVISIBLE);
		}
		
		TextView lastOnlineView = (TextView)findViewById(R.id.last_online);
		if (friend.getEmail().equals(AppConstants.BOT_EMAIL)) {
			lastOnlineView.setText(getString(R.string.time_now));
		} else {
			String timeMsg = "";
			
			try {
				Date curTime = new Date();
				if (friend.getLastActiveTime() != null) {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// Stored times are read as GMT; Date.getTime counts from the UTC epoch, so the
					// difference below does not depend on the device time zone.
					formatter.setTimeZone(TimeZone.getTimeZone("GMT"));					
					// Only the first 19 characters, the length of the pattern's output, are
					// parsed, so any trailing part is ignored; a shorter value leaves the message
					// empty.
					if (friend.getLastActiveTime().length() >= 19) {
						Date lastOnline = formatter.parse(friend.getLastActiveTime().substring(0, 19));
							
						long lastActiveGMT = curTime.getTime() - lastOnline.getTime();
			 			// The gap is split into whole days, hours and minutes: 27 hours 30 minutes
			 			// gives day 1, hour 3 and min 30, and only the largest nonzero unit is
			 			// shown, here "1" plus the short day suffix.
			 			int day = (int) (lastActiveGMT / (1000 * 60 * 60 * 24));
			            int hour = (int) ((lastActiveGMT - (1000 * 60 * 60 * 24 * day)) / (1000 * 60 * 60));
			            int min = (int) (lastActiveGMT - (1000 * 60 * 60 * 24 * day) - (1000 * 60 * 60 * hour)) / (1000 * 60);
			
			            if (day != 0) {
			            	timeMsg = day + getResources().getString(R.string.time_day_short);			            	
			            } else if (hour != 0) {
			            	timeMsg = hour + getResources().getString(R.string.time_hour_short);		            	
			            } else if (min != 0) {
			            	timeMsg = min + getResources().getString(R.string.time_min_short);
			            }  		            
					}
				}
			} catch (ParseException e) {				
				e.printStackTrace();
			}
			
			// timeMsg stays empty when the time is null, too short or unparsable, or when under a
			// minute has passed.
			lastOnlineView.setText(timeMsg);			
		}						
	}
	
	void setupActions() {
		//Open Chat
		RelativeLayout pp_action_chat_layout = (RelativeLayout)findViewById(R.id.pp_action_chat_layout);
		ImageView icon = (ImageView)pp_action_chat_layout.findViewById(R.id.action_icon);
		TextView text = (TextView)pp_action_chat_layout.findViewById(R.id.action_text);
		icon.setImageResource(R.drawable.profile_new_chat);	
		text.setText(R.string.pp_action_chat);
		// The chat row opens or creates the chat with this user.
		pp_action_chat_layout.setOnClickListener(new OnClickListener(){ @Override public void onClick(View v) { openChat(); } });
		
		//Hide
		RelativeLayout pp_action_hide_layout = (RelativeLayout)findViewById(R.id.pp_action_hide_layout);
		icon = (ImageView)pp_action_hide_layout.findViewById(R.id.action_icon);
		text = (TextView)pp_action_hide_layout.findViewById(R.id.action_text);
		icon.setImageResource(R.drawable.profile_hide);
		text.setText(R.string.pp_action_hide);
		// Adds the email to the hidden set, then leaves the profile.
		pp_action_hide_layout.setOnClickListener(new OnClickListener(){ 
			@Override 
			public void onClick(View v) { 
				//Hide friend
				ContactPrefs.addToSet(prefs, ContactPrefs.hideKey, new String[] {friend.getEmail()});
				// The hidden ids are reloaded so the hidden contact takes effect before leaving the
				// screen.
				muteManager.reloadHiddenIds();
				ProfileOthersActivity.this.onBackPressed();
			} 
		});
		
		//Mute or Unmute
		muteManager = PrefsCache.getInstance(ProfileOthersActivity.this);
		updateMuteButton();
		RelativeLayout pp_action_mute_layout = (RelativeLayout)findViewById(R.id.pp_action_mute_layout);
		pp_action_mute_layout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The mute state is read at click time and flipped by removing the email from the
				// mute set or adding it.
				boolean muted = muteManager.isMuted(friend.getEmail());
				if (muted) {
					//Unmute friend
					ContactPrefs.removeFromSet(prefs, ContactPrefs.muteKey, new String[] {friend.getEmail()});
				} else {
					//Mute friend
					ContactPrefs.addToSet(prefs, ContactPrefs.muteKey, new String[] {friend.getEmail()});										
				}
				// The cache must reload before updateMuteButton, which asks it for the new state.
				muteManager.reloadMutedIds();
				updateMuteButton();
			}    		
		});
		
		//Delete
		RelativeLayout pp_action_delete_layout = (RelativeLayout)findViewById(R.id.pp_action_delete_layout);
		icon = (ImageView)pp_action_delete_layout.findViewById(R.id.action_icon);
		text = (TextView)pp_action_delete_layout.findViewById(R.id.action_text);
		// The label is always set, while the icon, text color and click action depend on whether
		// any chat exists.
		text.setText(R.string.pp_action_delete);
		
		// Chat presence is checked once while the actions are set up; the row is not restyled
		// after a delete.
		boolean hasChat = false;

        /* Get a Realm instance */

        Realm realm = Realm.getDefaultInstance();

        /* Get the chats with this friend */

        RealmResults myChatList = realm.where(Chat.class).equalTo("friendName", friend.getEmail()).findAll();

        /* If chat list size is > 0, we have a valid chat */

        if (myChatList.size() > 0) {
            hasChat = true;
        }
		if (hasChat) {
			icon.setImageResource(R.drawable.profile_delete);
			text.setTextColor(getResources().getColor(R.color.rd_dark_gray));
			
			// A click action is attached only when chats exist; otherwise the row does nothing.
			pp_action_delete_layout.setOnClickListener(new OnClickListener(){ 
				@Override 
				public void onClick(View v) { 
					//Delete chat
					Realm realm = Realm.getDefaultInstance();
					// Every Chat for this email is deleted in one write transaction.
					final RealmResults chats = realm.where(Chat.class).equalTo("friendName", friend.getEmail()).findAll();

					realm.beginTransaction();
					chats.deleteAllFromRealm();
					realm.commitTransaction();
				} 
			});
			
		} else {
			icon.setImageResource(R.drawable.profile_delete_none);
			text.setTextColor(getResources().getColor(R.color.rd_light_gray));
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Reports app activation to the Facebook app events logger on every resume.
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}
	
	@Override
	public void onPause(){
		super.onPause();

	}
}
