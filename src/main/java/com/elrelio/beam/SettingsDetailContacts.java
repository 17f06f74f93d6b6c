/*
 * Shows the contacts stored under the hide key as a list and lets the user select some and remove
 * them from that stored entry. loadContacts splits the comma-separated entry into the shared
 * contacts list and binds it to ContactsAdapter. The adapter draws each row from a profile JSON
 * kept in the same preferences under the contact's name. A tap or long press opens a contextual
 * action mode and toggles that row. While the mode is open, the callback swaps in a tap listener
 * that only toggles selection, and it puts the saved listener back when the mode ends.
 */
package com.elrelio.beam;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elrelio.beam.data.UserProfile;
import com.elrelio.beam.storage.ContactPrefs;

import com.squareup.picasso.Picasso;

import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDetailContacts extends ListActivity {

	/**
	 * Backing list of the adapter, which wraps this same list object; the unhide action removes
	 * names from it directly, and getView reads names from it by position.
	 */
	ArrayList<String> contacts;

	SharedPreferences preferences;
	HashSet<Integer> selectedIds;
	Context context = this;
	ContactsAdapter adapter;

	ActionMode actionMode;
	/**
	 * Assigned at the end of loadContacts, after the click listeners are attached; those listeners
	 * read it only when a click arrives, by which time it is set.
	 */
	private ActionMode.Callback actionModeCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before loadContacts reads the hide entry and before getView looks up
		// profiles.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.ab_settings);
		actionBar.setDisplayHomeAsUpEnabled(true);
		TextView abTitle = (TextView) findViewById(R.id.ab_title);
		setContentView(R.layout.general_listview);
		abTitle.setText(getIntent().getStringExtra("title"));
		LinearLayout backButton = (LinearLayout) findViewById(R.id.ab_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		loadContacts();

	}

	void loadContacts() {

		contacts = new ArrayList<>();
		selectedIds = new HashSet<>();
		// The entry is a comma-separated string of names; null means nothing is stored and leaves
		// the list empty.
		String list = ContactPrefs.getEntry(preferences, ContactPrefs.hideKey);

		if (list != null) {
			for (String element : list.split(",")) {
				// Blank pieces are skipped, so "a,,b," gives two rows, "a" and "b"; kept pieces
				// stay untrimmed, and getView trims them for display and lookup.
				if (element.trim().length() > 0)
					contacts.add(element);
			}
		}
		adapter = new ContactsAdapter(context, android.R.layout.simple_list_item_1, contacts);
		setListAdapter(adapter);

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// While a mode is already open, returning false leaves the long press unconsumed
				// and the selection unchanged.
				if (actionMode != null) {
					return false;
				}

				// Start the CAB using the ActionMode.Callback defined below
				actionMode = startActionMode(actionModeCallback);

				// The pressed row becomes the first selected row of the new mode.
				adapter.toggleSelection(position);

				return true;
			}
		});

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only the first tap reaches this branch, because onCreateActionMode replaces this
				// listener while the mode is open.
				if (actionMode == null) {

					actionMode = startActionMode(actionModeCallback);

					adapter.toggleSelection(position);
				}

			}
		});

		actionModeCallback = new ActionMode.Callback() {
			// Saved so onDestroyActionMode can restore the tap listener set in loadContacts.
			ListView listView;
			AdapterView.OnItemClickListener listener;

			// Called when the action mode is created; startActionMode() was
			// called
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Inflate a menu resource providing context menu items
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.settings_hidden, menu);
				listView = getListView();
				// Read before the replacement below, so it still holds the listener from
				// loadContacts.
				listener = getListView().getOnItemClickListener();
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// add the selection to the adapter
						adapter.toggleSelection(position);
						adapter.getSelectedCount();
					}
				});
				return true;
			}

			// Called each time the action mode is shown. Always called after
			// onCreateActionMode, but
			// may be called multiple times if the mode is invalidated.
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu was not changed.
				return false; // Return false if nothing is done
			}

			// Called when the user selects a contextual menu item
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				if (adapter == null) {
					return true;
				}

				switch (item.getItemId()) {
				case R.id.action_unhide:

					SparseBooleanArray selected = adapter.getSelectedItems();
					Set<String> toRemove = new HashSet<>();
					// Names go into a set, so a name selected at two positions is removed only
					// once.
					for (int i = selected.size() - 1; i >= 0; i--) {
						if (selected.valueAt(i)) {
							String selectedItem = adapter.getItem(selected.keyAt(i));
							toRemove.add(selectedItem);
						}
					}

					if (toRemove.size() > 0) {
						// Set.toString gives for example "[a, b]"; stripping the brackets and
						// spaces and splitting on commas yields {"a", "b"}.
						String[] removedIds = toRemove.toString().replace("[", "").replace("]", "").replace(" ", "")
								.split(",");
						ContactPrefs.removeFromSet(preferences, ContactPrefs.hideKey, removedIds);
						// removeAll drops every occurrence of each selected name from the shown
						// list.
						contacts.removeAll(toRemove);
					}

					// Selection is keyed by position, so it is cleared before the shorter list is
					// drawn; otherwise the marks would land on the rows that moved up.
					adapter.clearSelection();
					adapter.notifyDataSetChanged();
					// finish triggers onDestroyActionMode, which resets actionMode and restores
					// the original tap listener.
					mode.finish(); // Action picked, so close the CAB
					return true;
				default:
					return false;
				}
			}

			// Called when the user exits the action mode
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				if (adapter != null) {
					// Clearing this lets the next tap or long press start a new mode.
					actionMode = null;
					adapter.clearSelection();
					listView.setOnItemClickListener(listener);
				}
			}
		};

	}

	/**
	 * An ArrayAdapter over the contacts list with a position-keyed selection; each selection
	 * change calls notifyDataSetChanged, so getView repaints the row overlays.
	 */
	private class ContactsAdapter extends ArrayAdapter<String> {

		private LayoutInflater inflater;
		/**
		 * Holds true only for selected positions, because selectCheckbox deletes a position when
		 * it is deselected.
		 */
		SparseBooleanArray selectedItems;

		public ContactsAdapter(Context context, int resource, List<String> list) {
			super(context, resource, list);
			inflater = LayoutInflater.from(context);
			selectedItems = new SparseBooleanArray();
		}

		// Method to get the selected items
		public SparseBooleanArray getSelectedItems() {
			return selectedItems;
		}

		// Method to get the count selected
		public int getSelectedCount() {
			int count = 0;
			for (int i = 0; i < selectedItems.size(); i++) {
				if (selectedItems.valueAt(i)) {
					count = count + 1;
				}
			}
			return count;
		}

		// Method to flip the selection of a position
		public void toggleSelection(int position) {
			// get returns false for an absent position, so the first toggle selects the row and
			// the second toggle deletes its entry.
			selectCheckbox(position, !selectedItems.get(position));
		}

		// Method to uncheck all boxes
		public void clearSelection() {
			// A new array is made instead of clearing the old one, so a reference taken earlier
			// through getSelectedItems keeps its old contents.
			selectedItems = new SparseBooleanArray();
			notifyDataSetChanged();
		}

		public void selectCheckbox(int position, boolean selected) {

			if (selected) {
				selectedItems.put(position, selected); // Save value in selected
														// items
			} else {
				selectedItems.delete(position); // forget the item
			}

			notifyDataSetChanged();

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder mViewHolder;

			// Rows are recycled: a new row is inflated only when none is given, and its child
			// views are cached in a ViewHolder tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.settings_contact_item, null);
				mViewHolder = new ViewHolder();
				mViewHolder.overlay = (ImageView) convertView.findViewById(R.id.overlay);
				mViewHolder.name = (TextView) convertView.findViewById(R.id.name);
				mViewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);

				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}

			// The trimmed name is both the fallback text and the preferences key of the profile
			// JSON.
			String name = contacts.get(position).trim();
			mViewHolder.name.setText(name);

			try {
				UserProfile user;
				// A profile JSON is stored under the contact's name. A missing key yields "",
				// which throws JSONException, so the row keeps the raw name and the incognito icon.
				user = new UserProfile(false, new JSONObject(preferences.getString(name, "")));
				// The local name is preferred, then the profile name; if both are empty, the raw
				// name set above stays.
				if (user.getLocalName().length() > 0) {
					mViewHolder.name.setText(user.getLocalName());
				} else if (user.getName().length() > 0) {
					mViewHolder.name.setText(user.getName());
				}

				// Target icon size of 60 dp, converted to pixels by AppUtils.
				int size = AppUtils.dpToPx(context, 60);

				// Show the stored avatar only when the profile's picture is
				// visible and present; the bot always has its own avatar
				if (user.hasProfileAvatar() && AppUtils.getProfileImagePath(context, user.getId(), "avatars") != null
						|| name.equals(AppConstants.BOT_EMAIL)) {
					// The bot passes the outer test by its name alone, because && binds tighter
					// than ||, and it gets the bundled avatar.
					if (name.equals(AppConstants.BOT_EMAIL)) {
						Picasso.with(context).load(R.drawable.bot_avatar).resize(size, size).centerCrop().into(mViewHolder.icon);
					} else {

						String path = AppUtils.getProfileImagePath(context, user.getId(), "avatars");
						if (path != null) {
							File imgFile = new File(path);
							if (imgFile.exists()) {
								Picasso.with(context).load(imgFile).resize(size, size).centerCrop().into(mViewHolder.icon);
							}
						}
					}
				} else {
					Picasso.with(context).load(R.drawable.incognito).resize(size, size).centerCrop().into(mViewHolder.icon);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				int size = AppUtils.dpToPx(context, 60);
				Picasso.with(context).load(R.drawable.incognito).resize(size, size).centerCrop().into(mViewHolder.icon);
			}

			final Display display = getWindowManager().getDefaultDisplay();
			Point screensize = new Point();
			display.getSize(screensize);
			int screenWidth = screensize.x;
			// The overlay bitmap spans the full screen width and one roster row height.
			int rowHeight = getResources().getDimensionPixelOffset(R.dimen.roster_height);

			// Selected rows are filled light gray and others get the background gray; a new bitmap
			// of that size is made on every bind.
			if (selectedItems.get(position)) {
				final Bitmap bitmap = Bitmap.createBitmap(screenWidth, rowHeight, Bitmap.Config.ARGB_8888);
				final Canvas canvas = new Canvas(bitmap);
				int color = getResources().getColor(R.color.light_gray);
				canvas.drawColor(color);
				mViewHolder.overlay.setImageBitmap(bitmap);
			} else {
				final Bitmap bitmap = Bitmap.createBitmap(screenWidth, rowHeight, Bitmap.Config.ARGB_8888);
				final Canvas canvas = new Canvas(bitmap);
				int color = getResources().getColor(R.color.rd_bg_light_gray);
				canvas.drawColor(color);
				mViewHolder.overlay.setImageBitmap(bitmap);
			}

			return convertView;

		}

	}

	/**
	 * Child views of one row, stored as the row's tag so that recycled rows skip findViewById.
	 */
	static class ViewHolder {

		ImageView overlay;
		TextView name;
		ImageView icon;
	}

}
