/*
 * Shows the device's contacts that have a phone number in a searchable, alphabetically sectioned
 * list, with starred contacts repeated at the top, and lets the user pick contacts to invite by
 * SMS. A loader queries the contacts provider, and its cursor is merged behind a cursor of starred
 * contacts and handed to the adapter, whose bindView looks up each row's phone number. Numbers
 * found in a stored phone-to-friend-id map mark a row as an existing account, and tapping such a
 * row opens MainActivity with that friend id, while tapping any other row toggles it in
 * selectedContacts. Typing restarts the loader with a filter URI, and the invite button sends one
 * smsto: intent for all picked numbers.
 */
package com.elrelio.beam;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import app.util.AppUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class PhoneContactPage extends FragmentActivity implements
	LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	String logTag = "Beam_App";
	Context context = this;
	private ContactAdapter adapter;
	private String emptyString = "";
	/**
	 * Current search filter, kept null rather than empty so onCreateLoader can choose the
	 * unfiltered URI.
	 */
	String searchText = null;
	private String[] selectionArgs = {emptyString};
	/**
	 * Picked contacts, keyed by the contact _ID from cursor column 0, with the trimmed phone
	 * number from lookupPhone as the value.
	 */
	Hashtable<String, String>selectedContacts = new Hashtable<String, String>();
	ListView contactList;
	ImageView emptyView;
	Button inviteButton;
	boolean enabled = true;
	SharedPreferences prefs;

	/**
	 * Accounts loaded from preferences in onCreate: the key is a phone number of digits only and
	 * the value is the friend id sent as FRD_ID.
	 */
	HashMap<String, String> beamContacts = new HashMap<String, String>();
	/**
	 * List position to friend id for rows bound with a known number; filled by bindView and read
	 * by onItemClick.
	 */
	HashMap<Integer, String> beamPositions = new HashMap<Integer, String>();

	String pendingName = null;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newtextpage);

		// Set custom Action Bar
		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(R.layout.ab_settings_blue);
		ab.setDisplayHomeAsUpEnabled(true);
		((TextView) findViewById(R.id.ab_title)).setText(R.string.tp_share);

		// Set function for back button in Action Bar
		LinearLayout abBack = (LinearLayout) findViewById(R.id.ab_back);
		abBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The QR entry in the custom action bar is hidden by default in the layout, so it is made
		// visible here.
		LinearLayout abQR = (LinearLayout) findViewById(R.id.ab_qr);
		abQR.setVisibility(View.VISIBLE);
		abQR.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent (context, ViewQRActivity.class);
				startActivity(intent);
			}
		});

		setupListView();

		inviteButton = (Button) findViewById(R.id.invite);
		inviteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With nothing picked the button does nothing, and sendInvites is never reached
				// with an empty table.
				if(!selectedContacts.isEmpty()){
					sendInvites();
				}
			}
		});

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The stored value is "number=id" pairs joined by commas, so "15551234=42,15559876=7"
		// gives two entries; a piece without "=" is skipped, and the limit of 2 keeps any later
		// "=" inside the id.
		if (prefs.contains("phone beam contact")) {
			String [] beamArray = prefs.getString("phone beam contact", "").split(",");
			for (String contact : beamArray) {
				String [] entryArray = contact.split("=", 2);
				if (entryArray.length == 2) {
					beamContacts.put(entryArray[0], entryArray[1]);
				}
			}
		}
	}

    void setupListView(){

    	EditText searchField = (EditText) findViewById(R.id.search);
    	searchField.setHint(R.string.rl_search_contact);
    	searchField.addTextChangedListener(new SearchWatcher());

		contactList = (ListView) findViewById(R.id.frdlist);
		emptyView = (ImageView) findViewById(R.id.contactlist_empty);

		adapter = new ContactAdapter(this);
        // Fast scroll uses the adapter's SectionIndexer to show the section letters.
        contactList.setFastScrollAlwaysVisible(true);
        contactList.setFastScrollEnabled(true);
        contactList.setAdapter(adapter);
        contactList.setOnItemClickListener(this);

		// Loader id 0 is the one SearchWatcher restarts, so both calls must keep the same id.
		getSupportLoaderManager().initLoader(0, null, this);
    }

	public void sendInvites(){
		String recipients = "";

		// Hashtable enumeration order is unspecified, so recipients may come out in any order.
		Enumeration<String> enumKey = selectedContacts.keys();

		while(enumKey.hasMoreElements()){
			String key = enumKey.nextElement();
			String value = selectedContacts.get(key);
			// Values marked "N/A" are left out; every other value is appended with a trailing ";",
			// e.g. two numbers give "5551234;5559876;".
			if (!value.equals("N/A"))
				recipients += value + ";";
		}

		if(recipients.length() > 0){

			String msg = getString(R.string.general_invite) + " - " + AppConstants.WEBSITE_URL + "/inviteSMSa";

			// Drops the final ";" so the smsto: URI lists numbers separated by ";" only.
			recipients = recipients.substring(0, recipients.length() -1);
			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setData(Uri.parse("smsto:" + Uri.encode(recipients)));
			smsIntent.putExtra("sms_body", msg);
			try {
				startActivityForResult(smsIntent,1);
			} catch (ActivityNotFoundException e) {
				// When no app handles the intent, the stack trace is printed and the user gets no
				// message.
				e.printStackTrace();
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		selectionArgs[0] = "%%";
		// With a search term, the contacts filter URI is used with the term encoded as its last
		// path segment, so spaces or symbols in the term stay within that one segment.
		Uri contentUri = searchText == null ? ContactsQuery.contentUri :
				Uri.withAppendedPath(ContactsQuery.contentFilterUri, Uri.encode(searchText));
		return new CursorLoader(this, contentUri,
				ContactsQuery.projection, ContactsQuery.selection, null,
				ContactsQuery.sortKey);
	}

	public void showContacts(Loader<Cursor> cLoader, Cursor data){
		// Rows use the same columns as the loader query, so MergeCursor can stack both and
		// bindView can read the same indices.
		MatrixCursor favourites = new MatrixCursor(ContactsQuery.projection);
		Cursor starred = queryStarredContacts();
		if (starred != null) {
			while (starred.moveToNext()) {
				// Columns 0 to 3 are copied, and the sort key column 4 is set to "#", so the
				// indexer counts all favourites under its first section.
				favourites.addRow(new String[] {
					starred.getString(0),
					starred.getString(1),
					starred.getString(2),
					starred.getString(3),
					"#" });
			}
			starred.close();
		}
		// Favourites come first, and starred contacts also appear again under their letter in the
		// loader cursor.
		Cursor[] cursors = { favourites, data };
		MergeCursor newcursor = new MergeCursor(cursors);
		// Positions change with the new cursor; rows refill the map as they are bound again.
		beamPositions.clear();
		// ContactAdapter's swapCursor also gives the new cursor to the AlphabetIndexer.
		adapter.swapCursor(newcursor);
		if(adapter.getCount() == 0){
			contactList.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
		else{
			contactList.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}

	}

	@Override
	public void onLoadFinished(Loader<Cursor> cLoader, Cursor data) {
		showContacts(cLoader, data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null also clears the indexer's cursor, and getCount then returns 0.
        adapter.swapCursor(null);
	}

	public interface ContactsQuery {
        /**
         * Column set and filters shared by the loader query and queryStarredContacts; the column
         * order 0 id, 1 lookup key, 2 name, 3 photo, 4 sort key is what the adapter reads by
         * index.
         */
        @SuppressLint("InlinedApi") final static Uri contentUri = ContactsContract.Contacts.CONTENT_URI;
        @SuppressLint("InlinedApi") final static Uri contentFilterUri = ContactsContract.Contacts.CONTENT_FILTER_URI;

        @SuppressLint("InlinedApi")
		private static String buildSelection() {
            StringBuilder selection = new StringBuilder();
            if (AppUtils.isHoneycombOrLater()) {
            }
            // Only contacts with a non-empty display name, in a visible group and with at least
            // one phone number are kept.
            selection.append(ContactsContract.Contacts.DISPLAY_NAME).append("<>''").append(" AND ").
                append(ContactsContract.Contacts.IN_VISIBLE_GROUP).append("=1").append(" AND " ).
                append(ContactsContract.Contacts.HAS_PHONE_NUMBER).append("=1");

            return selection.toString();
        }

        @SuppressLint("InlinedApi")
		private static String buildSortKey() {
			return AppUtils.isHoneycombOrLater() ?
				ContactsContract.Contacts.SORT_KEY_PRIMARY :
				ContactsContract.Contacts.DISPLAY_NAME;
        }

        @SuppressLint("InlinedApi")
		private static String[] buildProjection() {
            return new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                AppUtils.isHoneycombOrLater() ?
                	ContactsContract.Contacts.DISPLAY_NAME_PRIMARY :
                	ContactsContract.Contacts.DISPLAY_NAME,
                AppUtils.isHoneycombOrLater() ?
                	ContactsContract.Contacts.PHOTO_THUMBNAIL_URI :
                	ContactsContract.Contacts._ID,
                sortKey,
            };
        }

        /**
         * Static fields start up in the order written, and buildProjection reads sortKey, so
         * sortKey must stay declared before projection.
         */
        final static String selection = buildSelection();
        final static String sortKey = buildSortKey();
        final static String[] projection = buildProjection();

    }

	private class ContactAdapter extends CursorAdapter implements SectionIndexer {
	    private class ViewHolder {
	        TextView separator;
	        ImageView thumbImage;
	        TextView thumbLetter;
	        TextView nameText;
	        TextView dataText;
	        ImageView addIcon;
	    }


		private LayoutInflater inflater;
		private AlphabetIndexer indexer;

		public ContactAdapter(Context context) {
			// Starts with no cursor and flags 0; the loader supplies cursors through swapCursor.
			super(context, null, 0);
			this.inflater = LayoutInflater.from(context);
			String alphabet = context.getString(R.string.alphabet);
			// index on the sort key column of the projection
			this.indexer = new AlphabetIndexer(null, 4, "#" + alphabet);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = inflater.inflate(R.layout.contact_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.separator = (TextView) view.findViewById(R.id.separator);
			holder.thumbImage = (ImageView) view.findViewById(R.id.thumb_img);
			holder.thumbLetter = (TextView) view.findViewById(R.id.thumb_letter);
			holder.nameText = (TextView) view.findViewById(R.id.name);
			holder.dataText = (TextView) view.findViewById(R.id.data);
			holder.addIcon = (ImageView) view.findViewById(R.id.add_icon);
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			String displayName = cursor.getString(2);
			if (displayName == null)
				displayName = "";
			else
				displayName = displayName.trim();
			// A separator shows on the first row or when a row's section differs from the row
			// above, so each section has one header.
			int i = cursor.getPosition();
	        int section = getSectionForPosition(i);
	        if (i == 0 || section != getSectionForPosition(i - 1)) {
	            holder.separator.setVisibility(View.VISIBLE);
	            // Section 0 holds the favourites but can also hold contacts whose names start with
	            // a digit or symbol; for those the header is hidden instead of being labelled as
	            // favourites.
	            if (section == 0) {
	            	// no "Favorites" header when the name does not start with a letter
	            	if(displayName.length() != 0 && !displayName.substring(0, 1).matches("^[a-zA-Z]")) {
	            		holder.separator.setVisibility(View.GONE);
	            	}
	            	else
	            		holder.separator.setText(R.string.in_invite_fav);
	            } else {
	                holder.separator.setText((CharSequence) indexer.getSections()[section]);
	            }
	        } else {
	            holder.separator.setVisibility(View.GONE);
	        }

			// A null photo URI shows the uppercased first letter of the name in place of an image,
			// or blank text if the name is empty.
			String photoString = cursor.getString(3);
			if (photoString == null) {
				holder.thumbLetter.setVisibility(View.VISIBLE);
				holder.thumbLetter.setText(displayName.length() > 0 ? displayName.substring(0, 1).toUpperCase() : "");
				holder.thumbImage.setVisibility(View.INVISIBLE);
			}
			else{
				holder.thumbLetter.setVisibility(View.INVISIBLE);
				holder.thumbImage.setVisibility(View.VISIBLE);
				holder.thumbImage.setImageURI(Uri.parse(photoString));
			}

			holder.nameText.setText(displayName);

			// Runs a separate phone query for every bound row, using the contact _ID.
			String phone = lookupPhone(cursor.getString(0));
			holder.dataText.setText(phone);
			holder.dataText.setText(phone);

			// see if the phone number has beam account and collect their friend id's
			String phone_id = phone.replaceAll("[^0-9]+", "");

			final boolean hasBeam;
			if (beamContacts.containsKey(phone_id)) {
				hasBeam = true;
				beamPositions.put(i, beamContacts.get(phone_id));
			} else {
				hasBeam = false;
			}

			// A known account's icon takes precedence over the selected and unselected icons.
			if (hasBeam)
				holder.addIcon.setImageResource(R.drawable.add_selected_hasbeam);
			else if(selectedContacts.containsKey(cursor.getString(0)))
				holder.addIcon.setImageResource(R.drawable.add_selected);
			else
				holder.addIcon.setImageResource(R.drawable.add_unselected);

		}

	    @Override
	    public Cursor swapCursor(Cursor cursor) {
	        indexer.setCursor(cursor);
	        return super.swapCursor(cursor);
	    }

	    @Override
	    public int getCount() {
	        // Returns 0 while no cursor is set, rather than asking the base adapter.
	        return getCursor() == null ? 0 : super.getCount();
	    }

	    @Override
	    public Object[] getSections() {
	        return indexer.getSections();
	    }

	    @Override
	    public int getPositionForSection(int section) {
	        return getCursor() == null ? 0 : indexer.getPositionForSection(section);
	    }

	    @Override
	    public int getSectionForPosition(int position) {
	    	// Any failure to read a position, or no cursor at all, falls back to section 0.
	    	if (getCursor() != null) {
	    		try {
	    			return indexer.getSectionForPosition(position);
	    		} catch (CursorIndexOutOfBoundsException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    	return 0;
	    }

	}

	private class SearchWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// Whitespace-only input is treated as no search.
			searchText = s.toString().trim();
			if(searchText.length() == 0){
				searchText = null;
			}
	        // Restarting makes onCreateLoader run again with the new searchText.
	        getSupportLoaderManager().restartLoader(0, null, PhoneContactPage.this);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int pos,
			long id) {

		// A row for a known account opens that friend in place of toggling selection.
		if(beamPositions.containsKey(pos)){

			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("FRD_ID", beamPositions.get(pos));
			startActivity(intent);

		}
		else{
	    	// The adapter returns its cursor moved to this row; column 0 is the contact _ID used
	    	// as the key.
	    	Cursor cursor = (Cursor) parent.getAdapter().getItem(pos);
			cursor.moveToPosition(pos);
			String contact_id = cursor.getString(0);
			if(!selectedContacts.containsKey(contact_id)){
				selectedContacts.put(contact_id, lookupPhone(contact_id).trim());
			}
			else{
				selectedContacts.remove(contact_id);
			}

			// Redraws rows so the add icons match the new selection.
			adapter.notifyDataSetChanged();
			if(selectedContacts.size() == 0){
				inviteButton.setVisibility(View.GONE);
			}
			else{
				// The label gets the count appended, e.g. three picks give the invite text
				// followed by " (3)".
				String inviteLabel = getString(R.string.in_invite) + " (" + selectedContacts.size() + ")";
				inviteButton.setVisibility(View.VISIBLE);
				inviteButton.setText(inviteLabel);
			}
		}

	}

    public String lookupPhone(String id) {
        String phone = "";

        Cursor pCur = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{id},
                null);
        if (pCur != null) {
        	phone = "";
	        // If a contact has several numbers, the last row read wins; with no rows the result
	        // stays "".
	        while (pCur.moveToNext()) {
	            phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
	        }
	        pCur.close();
        }
        return phone;
    }

    Cursor queryStarredContacts() {
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		// Starred contacts with a phone number are fetched with no group filter and no sort order;
		// the caller must close the returned cursor, which may be null.
		return getContentResolver().query(uri, ContactsQuery.projection,
			ContactsContract.Contacts.STARRED + "='1' AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1",
			null, null);
	}

}
