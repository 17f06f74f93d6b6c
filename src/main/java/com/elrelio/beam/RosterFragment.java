/*
 * Shows the signed-in user's friends as a list, with suggested contacts in a section above them,
 * using profiles cached as JSON strings in default shared preferences under each contact's id.
 * loadRoster builds rosterItems from the cached "profile" entry and the suggestion set, and can
 * also ask ProfileSync to refresh those contacts. populateRoster and updateRosterView then either
 * bind the list to RosterAdapter or swap in an empty-roster layout. suggestedCount marks how many
 * leading rows are suggestions, and the adapter, click handlers, long-click menu and tab badge all
 * rely on it. Adding or hiding a contact writes to preferences and then calls updateRosterView,
 * which reloads the list.
 */
package com.elrelio.beam;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ApiClient;
import app.util.AppUtils;

import com.elrelio.beam.customViews.BadgeView;
import com.elrelio.beam.data.KeyValuePair;
import com.elrelio.beam.data.OwnProfile;
import com.elrelio.beam.data.PrefsCache;
import com.elrelio.beam.data.UserProfile;
import com.elrelio.beam.storage.ContactPrefs;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * This is the friends tab.
 * 
 */
public class RosterFragment extends ListFragment {

	/**
	 * Lowercased ids taken from the friends field of the own profile, excluding the user's own
	 * email; rebuilt on every loadRoster call.
	 */
	HashSet<String> friendIds = new HashSet<String>();
	/**
	 * Rows shown by the adapter: key is the display name, value is the contact id. Suggested rows
	 * come first, then friends. loadRoster replaces this list, so the adapter must be given the
	 * new reference through setItems or a new adapter.
	 */
	ArrayList<KeyValuePair> rosterItems = new ArrayList<KeyValuePair>();
	RosterAdapter rosterAdapter;
	String LOG_TAG = "Beam_App";
	MqttConnection connectionState;
	/**
	 * Set by connectionReceiver: true unless connectionState exists and reports a live connection.
	 */
	boolean connectionChanged = false;
	Animation fadeInAnimation;
	Context context;
	UserProfile profile;
	ProfileSync syncManager;
	PrefsCache friendStore;
	CredentialStore rosterCache;
	SharedPreferences prefs;
	/**
	 * Set when the row count changes or the empty layout has replaced the list. updateRosterView
	 * then recreates the fragment view and the adapter.
	 */
	boolean rosterNeedsRebuild = false;
	int screenDensityDpi = 0;
	float screenDensity = 0;
	/**
	 * Number of leading rows in rosterItems that are suggestions. A position below this value is a
	 * suggestion row; any other position is a friend row.
	 */
	int suggestedCount = 0;
	/**
	 * Badge on tab 1 of InAppActivity. It is created lazily the first time suggestions exist, then
	 * shown or hidden on each update.
	 */
	BadgeView suggestionTooltip;

	/**
	 * Acts only when the fragment is attached and its activity has an action bar. On becoming
	 * visible it rebuilds the options menu and refreshes the cached context.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		Activity activity = null;
		if (getActivity() != null)
			activity = getActivity();
		ActionBar actionBar = null;
		if (activity != null)
			actionBar = activity.getActionBar();
		if (actionBar != null) {
			if (isVisibleToUser) {
				getActivity().invalidateOptionsMenu();
				context = getActivity();
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The FAB in this layout opens the phone contact page so the user can invite people.
		View v = inflater.inflate(R.layout.general_listview_chat, null);

		FloatingActionButton inviteButton = (FloatingActionButton) v.findViewById(R.id.start_chat);
		inviteButton.setImageResource(R.drawable.fab_invite);
		inviteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), PhoneContactPage.class);
				getActivity().startActivity(intent);
			}

		});

		// One-second decelerating fade-in, created here so it is ready before any row uses it.
		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setInterpolator(new DecelerateInterpolator());
		fadeInAnimation.setDuration(1000);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// context is set before populateRoster because loadRoster passes it to
		// PrefsCache.getInstance.
		context = getActivity();
		populateRoster();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	/**
	 * With onlyUpdateTime false, the contacts are also handed to ProfileSync.syncContacts. With
	 * true, the cached data is only re-read. Without a "profile" preference, it starts a profile
	 * refresh and leaves rosterItems empty.
	 */
	public void loadRoster(boolean onlyUpdateTime) {
		syncManager = ProfileSync.getInstance(getActivity());
		rosterItems = new ArrayList<KeyValuePair>();

		if (!prefs.contains("profile")) {
			syncManager.refreshProfile();
		} else {
			friendStore = PrefsCache.getInstance(context);
			// Hidden ids and seen times are re-read so isHidden here and isRecentlySeen in the
			// adapter see the latest stored state.
			friendStore.reloadHiddenIds();
			friendStore.reloadSeenTimes();
			profile = new UserProfile(true, prefs.getString("profile", ""));
			friendIds.clear();
			if (profile.getFriends().trim().length() > 0) {
				String[] friends = profile.getFriends().split(",");
				for (String friend : friends)
					if (friend.trim().length() > 0 && !friend.trim().equals(profile.getEmail()))
						friendIds.add(friend.trim().toLowerCase(Locale.CANADA));
			}
			HashSet<String> suggestIds = ContactPrefs.getSet(prefs, ContactPrefs.suggestKey);
			rosterItems.clear();
			// Friends, stored admirers and suggestions are merged into one set, so an id that
			// appears in more than one group is requested only once.
			if (!onlyUpdateTime && (friendIds.size() > 0 || suggestIds.size() > 0)) {
				syncManager = ProfileSync.getInstance(getActivity().getApplicationContext());

				HashSet<String> IDsToSync = new HashSet<String>();
				IDsToSync.addAll(friendIds);
				if (prefs.contains("admirers")) {
					String[] admirers = prefs.getString("admirers", "").split(",");
					Collections.addAll(IDsToSync, admirers);
				}
				IDsToSync.addAll(suggestIds);
				syncManager.syncContacts(IDsToSync, null);
			}
			// With no friends and no suggestions, rosterItems stays empty, which makes the callers
			// show the empty-roster layout.
			if (friendIds.size() == 0 && suggestIds.size() == 0) {
				return;
			}
			for (String friendId : friendIds) {
				friendId = friendId.trim();
				// Only friends that are not hidden and have a cached profile entry in prefs get a
				// row.
				if (!friendStore.isHidden(friendId) && prefs.contains(friendId)) {
					String name = new UserProfile(false, friendId, prefs).getDisplayName();
					// Falls back to the id when the cached profile has no display name, so every
					// row has a non-empty key to sort on.
					if (name == null || name.length() == 0)
						name = friendId;
					KeyValuePair kp = new KeyValuePair(name, friendId);
					rosterItems.add(kp);
				}
			}
			// Sorts by display name ignoring case, by comparing upper-cased keys. For example
			// "bob" sorts before "Carl".
			Collections.sort(rosterItems, new Comparator() {

				public int compare(Object arg1, Object arg2) {
					return compareKeys((KeyValuePair) arg1, (KeyValuePair) arg2);
				}

				public int compareKeys(KeyValuePair arg1, KeyValuePair arg2) {
					return arg1.key.toUpperCase().compareTo(arg2.key.toUpperCase());
				}
			});
			// Reset before counting, so the value always matches the suggestion block at the head
			// of the newly built list.
			suggestedCount = 0;
			if (suggestIds.size() > 0) {
				ArrayList<KeyValuePair> suggestedItems = new ArrayList<KeyValuePair>();
				for (String suggestedId : suggestIds) {
					suggestedId = suggestedId.trim();
					// Suggestions without a cached profile are skipped but stay in the stored set.
					// They can appear on a later load once the profile has been synced.
					if (!prefs.contains(suggestedId))
						continue;
					// A suggestion that is already a friend is removed from the stored suggestion
					// set and shown only as a friend.
					if (friendIds.contains(suggestedId)) {
						ContactPrefs.removeFromSet(prefs, ContactPrefs.suggestKey, new String[] { suggestedId });
						continue;
					}
					if (!friendStore.isHidden(suggestedId)) {
						String name = new UserProfile(false, suggestedId, prefs).getDisplayName();
						if (name == null || name.length() == 0)
							name = suggestedId;
						KeyValuePair kp = new KeyValuePair(name, suggestedId);
						suggestedItems.add(kp);
						suggestedCount++;
					}
				}
				Collections.sort(suggestedItems, new Comparator() {

					public int compare(Object arg1, Object arg2) {
						return compareKeys((KeyValuePair) arg1, (KeyValuePair) arg2);
					}

					public int compareKeys(KeyValuePair arg1, KeyValuePair arg2) {
						return arg1.key.toUpperCase().compareTo(arg2.key.toUpperCase());
					}
				});
				// Suggestions are inserted at index 0, so rows 0 to suggestedCount-1 are
				// suggestions. For example, with 2 suggestions and 3 friends, rows 0-1 are
				// suggestions and rows 2-4 are friends.
				rosterItems.addAll(0, suggestedItems);
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// prefs must be set here, before onActivityCreated, because loadRoster reads it straight
		// away.
		rosterCache = new CredentialStore(getActivity(), "roster");
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered only while the fragment is resumed, and onPause unregisters
		// it. Connection broadcasts that arrive while paused do not refresh the list.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionReceiver, new IntentFilter("connectionEstablished"));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
	}

	/**
	 * Full reload, including the contact sync. When the list is empty, the fragment's root view is
	 * replaced with the empty-roster layout, and rosterNeedsRebuild is set so the next non-empty
	 * update recreates the list view.
	 */
	public void populateRoster() {
		loadRoster(false);
		if (rosterItems.size() == 0) {
			ViewGroup v = (ViewGroup) getView();
			if (v != null) {
				v.removeAllViews();
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				v.addView(inflater.inflate(R.layout.empty_roster, v, false));
				v.findViewById(R.id.start_chat).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						startActivity(new Intent(getActivity(), PhoneContactPage.class));
					}

				});
			}
			rosterNeedsRebuild = true;
		}
		// The adapter is set even when the list is empty, so rosterAdapter is non-null after this
		// call.
		rosterAdapter = new RosterAdapter(getActivity(), rosterItems);
		setListAdapter(rosterAdapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(getActivity(), ProfileOthersActivity.class);
		// Tells the profile screen that the row tapped was a suggestion rather than a friend.
		if (position < suggestedCount)
			intent.putExtra("suggested", true);
		// Uses only the part of the value before the first "unread" and trims it. A plain id with
		// no "unread" stays unchanged.
		String thisFriend = ((KeyValuePair) l.getItemAtPosition(position)).value.split("unread")[0].trim();
		// Opens the profile only when a cached profile exists under this id; otherwise it shows a
		// toast near the top of the screen.
		if (prefs.contains(thisFriend)) {
			intent.putExtra("frdId", thisFriend);
			startActivity(intent);
		} else {
			Toast toast = Toast.makeText(getActivity(), R.string.acct_not_exist, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 200);
			toast.show();
		}
	}

	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			connectionChanged = true;
			if (connectionState != null)
				connectionChanged = !connectionState.isConnected();
			// updateRosterView is skipped when detached, because it needs the activity for
			// preferences, inflation and the fragment manager.
			if (getActivity() != null)
				updateRosterView();
		}
	};

	/**
	 * Light refresh driven by broadcasts and by add or hide actions. It re-reads cached data
	 * without syncing, then shows the empty layout, rebuilds, or updates the adapter in place.
	 */
	public void updateRosterView() {
		int len = 0;
		if (rosterItems != null)
			len = rosterItems.size();
		loadRoster(true);
		// A change in row count, for example from 3 to 4 after accepting a suggestion, forces a
		// full rebuild rather than an in-place update.
		if (len != rosterItems.size())
			rosterNeedsRebuild = true;
		if (rosterItems.size() == 0) {
			ViewGroup v = (ViewGroup) getView();
			v.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View emptyRoster = inflater.inflate(R.layout.empty_roster, v, false);
			emptyRoster.findViewById(R.id.start_chat).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getActivity(), PhoneContactPage.class);
					RosterFragment.this.startActivity(intent);
				}

			});

			v.addView(emptyRoster);
			rosterNeedsRebuild = true;
		} else {
			// The detach/attach pair recreates the fragment's view. This brings back the list
			// layout after the empty layout has replaced it. A new adapter is also bound to the
			// current rosterItems.
			if (rosterNeedsRebuild) {
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.detach(this);
				fragmentTransaction.attach(this);
				fragmentTransaction.commit();
				rosterAdapter = new RosterAdapter(getActivity(), rosterItems);
				setListAdapter(rosterAdapter);
				rosterNeedsRebuild = false;
			}
			if (rosterAdapter == null)
				LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionReceiver, new IntentFilter("connectionEstablished"));
			else {
				// loadRoster replaced rosterItems, so the adapter gets the new list reference
				// before notifyDataSetChanged. Without this it would keep drawing the old list.
				rosterAdapter.setItems(rosterItems);
				rosterAdapter.notifyDataSetChanged();
				if (suggestedCount == 0) {
					if (suggestionTooltip != null)
						suggestionTooltip.hide();
				} else {
					// The activity is cast to InAppActivity. The badge is attached only once tab
					// view 1 exists, with a margin of 21dp by 11dp converted to pixels.
					if (suggestionTooltip == null && ((InAppActivity) getActivity()).getTabView(1) != null) {
						suggestionTooltip = new BadgeView(getActivity(), ((InAppActivity) getActivity()).getTabView(1));
						suggestionTooltip.setBadgeMargins(AppUtils.dpToPx(getActivity(), 21), AppUtils.dpToPx(getActivity(), 11));
					}
					if (suggestionTooltip != null)
						suggestionTooltip.show();
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The long-click listener is attached in onStart, when the list view exists. It opens a
		// menu of actions for friend rows only.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			@SuppressWarnings("unchecked")
			public boolean onItemLongClick(AdapterView<?> aView, View view, final int pos, long id) {
				// Suggestion rows consume the long click without showing a menu.
				if (pos < suggestedCount)
					return true;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomPopupTheme);
				// The same id extraction as in onListItemClick, but also lowercased.
				final String friendId = rosterItems.get(pos).value.split("unread")[0].trim().toLowerCase();
				builder.setTitle(rosterItems.get(pos).key);
				builder.setItems(R.array.roster_menu, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The chosen item is matched by its text against string resources, not by
						// index. Each roster_menu entry must equal one of those strings after
						// trimming, or the tap does nothing.
						String[] actions = getActivity().getResources().getStringArray(R.array.roster_menu);
						String action = actions[which].trim();
						if (action.equals(getString(R.string.chat_1))) {// Chat
							Intent intent = new Intent(getActivity(), MainActivity.class);
							intent.putExtra("FRD_ID", friendId);
							startActivity(intent);
						} else if (action.equals(getString(R.string.chat_3))) {
							onFriendAction(friendId);
						} else if (action.equals(getString(R.string.chat_2))) {// View
																				// friend
																				// profile
							Intent intent = new Intent(getActivity(), ProfileOthersActivity.class);
							if (prefs.contains(friendId)) {
								intent.putExtra("frdId", friendId);
								startActivity(intent);
							} else {
								Toast toast = Toast.makeText(getActivity(), R.string.acct_not_exist, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.TOP, 0, 200);
								toast.show();
							}
						} else if (action.equals(getString(R.string.pp_action_hide))) {
							// pos indexes rosterItems, the same list the adapter shows, so it
							// identifies the long-clicked row.
							hideFriend(pos);
						}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				return true;
			}
		});
		if (getActivity() != null) {
			context = getActivity();
			// Display density is stored in screenDensityDpi and screenDensity. It is read from the
			// window's default display into the resource DisplayMetrics object.
			Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			display.getMetrics(metrics);
			screenDensityDpi = metrics.densityDpi;
			screenDensity = metrics.density;

		}

	}

	/**
	 * Called by the menu action whose text equals R.string.chat_3. In this class it does nothing.
	 */
	public void onFriendAction(String friendId) {
	}

	/**
	 * Holds one row's child views, stored as the row's tag, so that recycled rows skip repeated
	 * findViewById calls.
	 */
	static class RosterViewHolder {
		TextView name;
		TextView status;
		TextView lastOnline;
		TextView category;
		ImageView icon;
		ImageView background;
		ImageView online;
		ImageView os;
		ImageView suggestAddIcon;
		ImageView suggestRemoveIcon;
		LinearLayout suggestLayout;
		View overlay;
	}

	/**
	 * Binds rosterItems to roster_item rows. It reads each contact's cached profile JSON from
	 * preferences, and uses the fragment's suggestedCount to lay out section headers and
	 * suggestion buttons.
	 */
	private class RosterAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<KeyValuePair> items;
		private Context c;
		SharedPreferences prefs;

		public RosterAdapter(Context context, ArrayList<KeyValuePair> items) {
			this.inflater = LayoutInflater.from(context);
			this.items = items;
			this.c = context;
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}

		@Override
		public int getCount() {
			// A null list counts as empty rather than throwing.
			return (items != null ? items.size() : 0);
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setItems(ArrayList<KeyValuePair> items) {
			this.items = items;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final RosterViewHolder holder;
			// Recovers the fragment's context if it was cleared, and returns no view while the
			// fragment is detached.
			if (context == null && getActivity() != null)
				context = getActivity();
			if (context == null)
				return null;
			String friendId = "";
			if (view == null) {
				view = inflater.inflate(R.layout.roster_item, null);
				holder = new RosterViewHolder();
				holder.category = (TextView) view.findViewById(R.id.category);
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.background = (ImageView) view.findViewById(R.id.bkg);
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.status = (TextView) view.findViewById(R.id.status);
				holder.overlay = (View) view.findViewById(R.id.overlay);
				holder.lastOnline = (TextView) view.findViewById(R.id.last_online);
				holder.online = (ImageView) view.findViewById(R.id.online);
				holder.os = (ImageView) view.findViewById(R.id.os);
				holder.suggestLayout = (LinearLayout) view.findViewById(R.id.suggest_layout);
				holder.suggestAddIcon = (ImageView) view.findViewById(R.id.suggest_add);
				holder.suggestRemoveIcon = (ImageView) view.findViewById(R.id.suggest_remove);
				view.setTag(holder);
			} else
				holder = (RosterViewHolder) view.getTag();
			friendId = items.get(position).value;
			holder.name.setText(items.get(position).key);
			UserProfile profile = null;
			// An empty or unparseable cached string throws JSONException here and leaves profile
			// null. In that case only the name text is set for this row.
			try {
				JSONObject profileJson = new JSONObject(prefs.getString(friendId, ""));
				profile = new UserProfile(false, profileJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (profile != null) {
				if (suggestedCount == 0) {
					holder.category.setVisibility(View.GONE);
					holder.suggestLayout.setVisibility(View.GONE);
					holder.lastOnline.setVisibility(View.VISIBLE);
					holder.os.setVisibility(View.VISIBLE);
				} else {
					// Section headers: row 0 shows the suggested header and row suggestedCount
					// shows the friends header. For example, with suggestedCount 2, headers appear
					// on rows 0 and 2.
					if (position == 0) {
						holder.category.setVisibility(View.VISIBLE);
						holder.category.setText(R.string.rl_suggested);
					} else if (position == suggestedCount) {
						holder.category.setVisibility(View.VISIBLE);
						holder.category.setText(R.string.pp_stat_frd);
					} else
						holder.category.setVisibility(View.GONE);
					if (position < suggestedCount) {
						holder.suggestLayout.setVisibility(View.VISIBLE);
						holder.lastOnline.setVisibility(View.GONE);
						holder.os.setVisibility(View.GONE);
						// Listeners are set again on every bind, because recycled views would
						// otherwise keep the position of the row they last showed.
						holder.suggestAddIcon.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								addFriend(position);
							}

						});
						holder.suggestRemoveIcon.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								hideFriend(position);
							}

						});
					} else {
						holder.suggestLayout.setVisibility(View.GONE);
						holder.lastOnline.setVisibility(View.VISIBLE);
						holder.os.setVisibility(View.VISIBLE);
					}
				}
				// The bot contact is matched by id. It gets fixed images, empty last-online text
				// and is always shown as online.
				boolean isBot = friendId.equals(AppConstants.BOT_EMAIL);
				if (profile.getStatus().length() > 0)
					holder.status.setText(profile.getStatus());
				else
					holder.status.setText(R.string.pp_status_def);

				// Avatars are square, sized to roster_avatar_size, and centre-cropped.
				int pictureSize = getResources().getDimensionPixelOffset(R.dimen.roster_avatar_size);
				String friendAvatarPath = AppUtils.getProfileImagePath(context, profile.getId(), "avatars");

				if (isBot) {
					Picasso.with(context).load(R.drawable.bot_avatar).resize(pictureSize, pictureSize).centerCrop().into(holder.icon);

				}

				// A stored avatar file is used only when the profile reports one and a path is
				// returned; otherwise the incognito drawable is loaded.
				if (!isBot && profile.hasProfileAvatar() && friendAvatarPath != null) {
					File avatarFile = new File(friendAvatarPath);
					if (avatarFile != null) {
						Picasso.with(context).load(avatarFile).resize(pictureSize, pictureSize).centerCrop().into(holder.icon);
					}
				} else if (!isBot) {
					Picasso.with(context).load(R.drawable.incognito).resize(pictureSize, pictureSize).centerCrop().into(holder.icon);
				}

				Display display = getActivity().getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				// Backgrounds span the full screen width and have the height of a roster row, and
				// are centre-cropped.
				int pictureWidth = size.x;
				pictureSize = getResources().getDimensionPixelOffset(R.dimen.roster_height);
				String pathBackground = AppUtils.getProfileImagePath(context, profile.getId(), "profile_backgrounds");

				if (isBot)
					Picasso.with(context).load(R.drawable.bot_bkg).resize(pictureWidth, pictureSize).centerCrop().into(holder.background);
				else if (profile.hasProfileBackground() && pathBackground != null) {
					File backgroundFile = new File(pathBackground);
					if (backgroundFile != null) {
						Picasso.with(context).load(backgroundFile).resize(pictureWidth, pictureSize).centerCrop().into(holder.background);
					}
				} else {
					// Pick one of the 13 default roster backgrounds by profile id
					int id = profile.getId() % 13 + 1;
					// The drawable is looked up by name at runtime. For example, id 27 gives 27 %
					// 13 + 1 = 2, so "roster_2" is loaded.
					String resName = "roster_" + String.valueOf(id);
					int idIcon = getResources().getIdentifier(resName, "drawable", getActivity().getPackageName());
					Picasso.with(context).load(idIcon).resize(pictureWidth, pictureSize).centerCrop().into(holder.background);
				}

				// A contact seen recently by PrefsCache shows "now" and the online icon, whatever
				// its stored last active time.
				boolean isActive = friendStore.isRecentlySeen(friendId);

				if (isBot)
					holder.lastOnline.setText("");
				else {
					if (isActive)
						holder.lastOnline.setText(getString(R.string.time_now));
					else {
						String text = "";
						try {
							Date currentDate = new Date();
							if (profile.getLastActiveTime() != null) {
								SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								fm.setTimeZone(TimeZone.getTimeZone("GMT"));
								// Only the first 19 characters are parsed, in the "yyyy-MM-dd
								// HH:mm:ss" shape, as GMT. A longer value with fractions or a zone
								// suffix is cut to that prefix.
								Date lastActive = fm.parse(profile.getLastActiveTime().substring(0, 19));
								// Only the largest non-zero unit is shown. For example, 90,061,000
								// ms gives days 1, hours 1 and minutes 1, so the text is "1" plus
								// the day suffix. A difference under one minute shows "<1" plus
								// the minute suffix.
								long diffMillis = currentDate.getTime() - lastActive.getTime();
								int days = (int) ((diffMillis) / (1000 * 60 * 60 * 24));
								int hours = (int) ((diffMillis - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
								int minutes = (int) (diffMillis - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);
								if (days != 0)
									text = days + getResources().getString(R.string.time_day_short);
								else if (hours != 0)
									text = hours + getResources().getString(R.string.time_hour_short);
								else if (minutes != 0)
									text = minutes + getResources().getString(R.string.time_min_short);
								else
									text = '<' + "1" + getResources().getString(R.string.time_min_short);
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// Set even when the time is missing or fails to parse, in which case the
						// text is empty, so a recycled row does not keep another contact's time.
						holder.lastOnline.setText(text);
					}

				}
				if (isBot)
					holder.os.setImageResource(R.drawable.lastonline_bot);
				else {
					String os = profile.getOs();
					// "android" must match exactly, but any value starting with "ios" counts as
					// iOS. Any other value clears the icon.
					if (os.equals("android"))
						holder.os.setImageResource(R.drawable.lastonline_android);
					else if (os.startsWith("ios"))
						holder.os.setImageResource(R.drawable.lastonline_ios);
					else
						holder.os.setImageBitmap(null);
				}

				if (isBot || isActive)
					holder.online.setImageResource(R.drawable.presence_online);
				else
					holder.online.setImageResource(R.drawable.presence_offline);
			}
			return view;
		}
	}

	/**
	 * Accepts a suggestion: the id is added to the own profile's friends, an edit time in
	 * milliseconds is stamped and saved, and the id is removed from the suggestion set. The
	 * friends setting is uploaded, the list refreshed, and a push notification posted to the
	 * contact.
	 */
	void addFriend(int position) {
		// Compile and send it as friend request's notifications
		String thisFriend = rosterItems.get(position).value.trim().toLowerCase();
		OwnProfile ownProfile = OwnProfile.load(prefs);

		ownProfile.addFriend(thisFriend);
		ownProfile.setEdited(""
				+ Calendar.getInstance().getTimeInMillis());
		ownProfile.save(prefs);
		ContactPrefs.removeFromSet(prefs, ContactPrefs.suggestKey, new String[] { thisFriend });

		ProfileSync.getInstance(context).uploadSetting("friends");
		updateRosterView();

		if (getActivity() != null) {
			// The sender label falls back from name to username to email, using the profile that
			// loadRoster last read.
			String sender = profile.getName().length() > 0 ? profile.getName() : (profile.getUsername().length() > 0 ? profile.getUsername() : profile.getEmail());
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", thisFriend);
			params.put("senderID", profile.getEmail());
			params.put("category", "addfriend");
			params.put("msg", sender + " " + getString(R.string.noti_addfriend));
			// The notification is sent only while the fragment is attached, because the request
			// client and string lookup need the activity.
			new ApiClient(getActivity()).post("https://api.chat-notify.example/pushNotiNew", params);
		}

	}

	void hideFriend(int position) {
		// Marks the contact as hidden in preferences. loadRoster then skips it in both the
		// suggestion and friend groups.
		String thisFriend = rosterItems.get(position).value.trim().toLowerCase();
		ContactPrefs.addToSet(prefs, ContactPrefs.hideKey, new String[] { thisFriend });
		// The hidden ids are reloaded after the hide set changes and before the list is rebuilt.
		friendStore.reloadHiddenIds();
		updateRosterView();
	}
}
