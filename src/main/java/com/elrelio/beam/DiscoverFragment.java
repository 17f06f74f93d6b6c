/*
 * Runs a discover screen with four tabs, swapping the content of listWrapper on each tab click:
 * adding a friend by email or username, a Facebook friends list, an Instagram tab that only
 * changes the highlighted icon, and a share panel. onClick is the one dispatcher for the tab
 * layouts and for most buttons inside the swapped-in layouts. Facebook friends go from an access
 * token to a Graph friends request, then FriendsSyncTask posts their ids to the server and stores
 * the matched users in Realm, and refreshFriendsList rebuilds the adapter from Realm. Ticked rows
 * live in selectedContacts, which the adapter, the row click listener and addSelectedFriends all
 * share. currentUser is loaded lazily from prefs and must be loaded before showFriendsList or the
 * adapter reads it.
 */
package com.elrelio.beam;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ApiClient;

import com.elrelio.beam.InitApplication.TrackerName;
import com.elrelio.beam.data.OwnProfile;
import com.elrelio.beam.data.User;
import com.elrelio.beam.util.KeyboardUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverFragment extends Fragment implements OnClickListener{

	final String tag = "Chat_App";
	/**
	 * The four arrays are parallel and indexed by tab position: 0 contacts, 1 Facebook, 2
	 * Instagram, 3 more; onClick maps the clicked layout id to this index.
	 */
	final int[] iconIds = {R.id.discover_contacts_icon, R.id.discover_fb_icon,
			R.id.discover_insta_icon, R.id.discover_more_icon};
	final int[] textIds = {R.id.discover_contacts_text, R.id.discover_fb_text,
			R.id.discover_insta_text, R.id.discover_more_text};
	final int[] selectedIcons = {R.drawable.invite_search_selected, R.drawable.invite_fb_selected,
			R.drawable.invite_insta_selected, R.drawable.invite_more_selected};
	final int[] unselectedIcons = {R.drawable.invite_search_unselected, R.drawable.invite_fb_unselected,
			R.drawable.invite_insta_unselected, R.drawable.invite_more_unselected};
	/**
	 * Starts at 0, which matches none of the layout ids, so the first click on the contacts tab
	 * still rebuilds it even though it is already shown by default.
	 */
	int selectedTab = 0;  // view id of the selected discover item
	int pendingState = 0; 
	int pendingMode = 1;  
	final String pathSuffix = "/";
	final String invitePathSuffix = "/";
	final String sharePathSuffix = "/";
	final String tweetPathSuffix = "/";
	EditText searchField;
	ListView friendsList;
	ContactsAdapter adapter;
	View rootView;
	ViewGroup listWrapper;
	Button addButton;
	RelativeLayout emptyLayout;
	/**
	 * Maps the user id of each ticked row to that user's email; it is cleared whenever the list is
	 * rebuilt or the friends are added, and its size decides whether the add button shows.
	 */
	HashMap<String,String> selectedContacts = new HashMap<String,String>();
	CallbackManager callbackManager;
	/**
	 * Opened lazily by refreshFriendsList on the UI thread and closed in onDestroy; the sync task
	 * opens its own instance on its thread.
	 */
	Realm realm;
	OwnProfile currentUser;
	SharedPreferences prefs;

	/**
	 * When the page leaves view, the soft keyboard opened by the search field is hidden; before
	 * the fragment is attached there is no activity, so nothing is done.
	 */
	public void setUserVisibleHint(boolean isVisibleToUser) {

		if(this.getActivity() != null) {
			if( !isVisibleToUser ) {
				KeyboardUtils.hideKeyboard(this.getActivity());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK must be ready before onCreateView creates the CallbackManager and before any
		// login, share or invite dialog is built; the check avoids initializing it twice.
		if(!FacebookSdk.isInitialized()){
			FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.discover, container, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		setHasOptionsMenu(true);

		//initialize the icon click bindings

		View contacts = rootView.findViewById(R.id.discover_contacts_layout);
		View facebook = rootView.findViewById(R.id.discover_fb_layout);
		View instagram = rootView.findViewById(R.id.discover_insta_layout);
		View more = rootView.findViewById(R.id.discover_more_layout);
		contacts.setOnClickListener(this);
		facebook.setOnClickListener(this);
		instagram.setOnClickListener(this);
		more.setOnClickListener(this);
		
		//trigger change in layout -- with contacts selected by default
		listWrapper = (ViewGroup)rootView.findViewById(R.id.discover_wrapper);
		// The contacts content is added here by default, but no tab icon is highlighted by this
		// code until a tab is clicked.
		View contactsView = LayoutInflater.from(getActivity()).inflate(R.layout.discover_contact, listWrapper, false);
		listWrapper.addView(contactsView);
		setupContactView(contactsView);

		// Login, share and invite callbacks are registered on this manager, and onActivityResult
		// forwards results to it, so it must exist before any of those flows start.
		callbackManager = CallbackManager.Factory.create();
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(realm != null)
			realm.close();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that arrive before onCreateView has created the manager are passed only to the
		// superclass.
		if(callbackManager!=null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.inapp_discover_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Only the QR item starts anything, yet true is returned for every item, so each item
		// counts as handled here.
		if(id == R.id.action_qr) {
			Intent intent = new Intent(getActivity(), ViewQRActivity.class);
			startActivity(intent);
		}
		return true;
	}

	@Override
	public void onClick(View v) {

		// Tab layouts and the buttons inside swapped-in layouts share this listener, so the id
		// decides between switching tabs and running an action.
		int viewId = v.getId();
		if(viewId == R.id.discover_contacts_layout || viewId == R.id.discover_fb_layout ||
				viewId == R.id.discover_insta_layout || viewId == R.id.discover_more_layout) {
			//this is a discover item click, act accordingly
			if(selectedTab == viewId) {
				// do nothing
			} else {
				// Every icon is reset to its unselected look, the old content is removed and the
				// new one added, then only the icon at selectedIndex is highlighted; e.g. the more
				// layout gives index 3, inflates discover_more and lights iconIds[3], while
				// Instagram gives index 2 and leaves the wrapper empty.
				selectedTab = viewId;
				int selectedIndex = 0;
				//reset color for all off icons
				for (int i = 0; i < 4; i++) {
					((ImageView)rootView.findViewById(iconIds[i])).setImageResource(unselectedIcons[i]);
					((TextView)rootView.findViewById(textIds[i])).setTextColor(getResources().getColor(R.color.rd_light_gray));
				}
	    		//empty and adjust data layout
				if(listWrapper == null) {
					// Returning here leaves every icon unselected and the old content in place.
					return;
				}
				listWrapper.removeAllViews();
				if(viewId == R.id.discover_contacts_layout) {
					View contactsView = LayoutInflater.from(getActivity()).inflate(R.layout.discover_contact, listWrapper, false);
					listWrapper.addView(contactsView);
					setupContactView(contactsView);
				} else if(viewId == R.id.discover_fb_layout) {
					selectedIndex = 1;
					// loadFacebookFriends adds its own content, either the login prompt or the
					// synced friends list.
					loadFacebookFriends();
				} else if(viewId == R.id.discover_insta_layout) {
					selectedIndex = 2;
				} else {
					selectedIndex = 3;
					View moreView = LayoutInflater.from(getActivity()).inflate(R.layout.discover_more, listWrapper, false);
					listWrapper.addView(moreView);
					setupMoreView(moreView);
				}
				//activate clicked icon
				((ImageView)rootView.findViewById(iconIds[selectedIndex])).setImageResource(selectedIcons[selectedIndex]);
				((TextView)rootView.findViewById(textIds[selectedIndex])).setTextColor(getResources().getColor(R.color.rd_dark_gray));
			}
		} else {
			// does not match any of the discover item, may be add to this level
			if(viewId == R.id.add) {
				//user wants to add the friend from search contact
				addFriendFromSearch();
			} else if(viewId == R.id.sm_share) {
				//user wants to share via facebook
				inviteViaFacebookAppInvite();
			} else if(viewId == R.id.share_fb) {
				shareViaFacebook();
			} else if(viewId == R.id.share_twitter) {
				shareViaTwitter();
			} else if(viewId == R.id.share_clipboard) {
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				// The text is the general_invite string, then " - ", then the website URL and a
				// trailing slash; it is both copied and offered to the chooser below.
				String inviteTxt = getString(R.string.general_invite) + " - " + AppConstants.WEBSITE_URL + "/";
				ClipData clip = ClipData.newPlainText("simple text",inviteTxt);
				clipboard.setPrimaryClip(clip);
				
				// Besides copying, a system chooser is opened for any app that accepts plain text.
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				shareIntent.putExtra(Intent.EXTRA_TEXT, inviteTxt);
				startActivity(Intent.createChooser(shareIntent, getString(R.string.settings_2)));
				
				Tracker t = ((InitApplication)getActivity().getApplicationContext()).getTracker(TrackerName.APP_TRACKER);
				t.send(new HitBuilders.EventBuilder().setCategory("discover").setAction("copy invite text - click").build());
				
			} 
		}
	}


	/***
	 * called when the contacts layout is added into the discover fragment - binds the search field and the add button
	 * so that the user can add a friend manually
	 */
	void setupContactView(View contactsView) {
		// searchField is reassigned each time the contacts content is rebuilt, and
		// addFriendFromSearch reads it; the add button here reaches onClick's R.id.add branch,
		// whereas the synced Facebook layout gives its own add button a separate listener.
		searchField = (EditText)contactsView.findViewById(R.id.search);
		// Turns off keyboard suggestions while an email or username is typed.
		searchField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		contactsView.findViewById(R.id.add).setOnClickListener(this);
	}

	/***
	 * try to authenticate with facebook and then view and select friends from the facebook profile
	 */
	void loadFacebookFriends() {
		
		// showFriendsList and the adapter read currentUser right away, so it is loaded here before
		// either runs.
		if(currentUser == null) {
			currentUser = OwnProfile.load(prefs);
		}
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// A current token that has not expired skips the login prompt.
		if(accessToken != null && !accessToken.isExpired()) {
			showFriendsList(accessToken);
		} else {
			showFacebookLogin();
		}
	}

	/**
	 * Appends the login prompt to listWrapper, which onClick has already emptied. The callback is
	 * registered on the LoginManager singleton with this fragment's callbackManager; a successful
	 * login goes to handleLoginResult, while cancel and error leave the prompt on screen. Login is
	 * started with this fragment, so its result returns through onActivityResult to
	 * callbackManager.
	 */
	void showFacebookLogin() {
		View loginView = LayoutInflater.from(getActivity()).inflate(R.layout.discover_fb_presync, listWrapper, false);
		listWrapper.addView(loginView);
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback() {
		    @Override
		    public void onSuccess(Object result) {
		    	handleLoginResult((LoginResult)result);
		    }

		    @Override
		    public void onCancel() {
		    }

		    @Override
		    public void onError(FacebookException error) {
		    }
		});
		
		// The button is looked up through listWrapper, where the prompt was just added.
		Button loginButton = (Button)listWrapper.findViewById(R.id.fb_login);
		loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	LoginManager.getInstance().logInWithReadPermissions(DiscoverFragment.this, Arrays.asList("public_profile", "user_friends"));
            }
        });
	}
	
	/**
	 * Uses the token from the login result to build the friends list, then records a completed
	 * connect event.
	 */
	void handleLoginResult(LoginResult loginResult) {
		showFriendsList(loginResult.getAccessToken());;
		
		//send Google Analytics
		Tracker t = ((InitApplication)this.getActivity().getApplicationContext()).getTracker(
				TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder().setCategory("connect").setAction("facebook").setLabel("done").build());
	}

	/**
	 * Replaces the wrapper content with the synced layout and binds friendsList, emptyLayout and
	 * addButton, which refreshFriendsList needs, so that binding must come first. Users already
	 * stored in Realm are shown at once; two Graph requests then run asynchronously, one to record
	 * the user's Facebook id and one to fetch friends for the server sync.
	 */
	void showFriendsList(AccessToken accessToken) {
		listWrapper.removeAllViews();
		
		View syncedView = LayoutInflater.from(getActivity()).inflate(R.layout.discover_fb_synced, listWrapper, false);
		listWrapper.addView(syncedView);
		syncedView.findViewById(R.id.sm_share).setOnClickListener(this);
		
		friendsList = (ListView)syncedView.findViewById(R.id.list);
		emptyLayout = (RelativeLayout)syncedView.findViewById(R.id.empty_layout);
		addButton = (Button)syncedView.findViewById(R.id.add);
		// This add button gets its own listener, so its taps add the ticked list rows instead of
		// reaching onClick's search path.
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addSelectedFriends(adapter);					
			}
	    });
		// Shows the users stored by an earlier sync straight away; the list is rebuilt again once
		// FriendsSyncTask succeeds.
		refreshFriendsList();
		
		//save the user's facebook id 
		if(currentUser.getFbId().equals("")) {
			GraphRequest request = GraphRequest.newMeRequest(
					accessToken,
			        new GraphRequest.GraphJSONObjectCallback() {
			            @Override
			            public void onCompleted(JSONObject object, GraphResponse response) {
			                try {
								// The id is stored only if the response has one and it differs
								// from the saved value; the profile is stamped with the current
								// time in milliseconds and saved before ProfileSync is asked to
								// upload the fb_id setting.
								if(object != null && object.has("id")) {
									if(!currentUser.getFbId().equals(object.getString("id"))) {
										//record user facebook id and sync
										currentUser.setFbId(object.getString("id"));
										currentUser.setEdited(String.valueOf(Calendar.getInstance().getTimeInMillis()));
										currentUser.save(prefs);
										ProfileSync.getInstance(getActivity()).uploadSetting("fb_id");
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
			            }
			        }
			);
			Bundle parameters = new Bundle();
			parameters.putString("fields", "id");
			request.setParameters(parameters);
			request.executeAsync();
		}
		//load the friends display. Thereafter, do a check in background thread
		GraphRequest request = GraphRequest.newMyFriendsRequest(
		        accessToken,
		        new GraphRequest.GraphJSONArrayCallback() {
		            @Override
		            public void onCompleted(JSONArray friendsArray, GraphResponse response) {
		            	if(friendsArray != null && friendsArray.length() != 0) {
			                try {
			                	HashMap<String, User> contactsById = new HashMap<String, User>();
			                    StringBuilder sb = new StringBuilder();
			                    // read in each of your facebook friends
			                    for (int i = 0; i < friendsArray.length(); i++) {
			                        JSONObject friend = friendsArray.getJSONObject(i);
			                        contactsById.put(friend.getString("id"), new User(friend));
			                        sb.append("," + friend.getString("id"));
			                    }
			                    //append all friends' id onto the query
			                    String query = sb.toString();
								// Each id is appended with a leading comma, so only the first
								// comma needs removing.
								if(query.startsWith(",")) {
									query = query.substring(1);
								}
								// The map goes to the task so that it can attach the server's
								// emails to these same User objects.
								new FriendsSyncTask(contactsById).execute(new String[]{query});
							} catch (JSONException e) {
								e.printStackTrace();
							}
		            	}
		            }
		        }
		);
		Bundle extras = new Bundle();
		extras.putString("fields", "id,name,picture");
		request.setParameters(extras);
		request.executeAsync();
	}

	/**
	 * The results are sorted by name. emptyLayout, friendsList and addButton must already be bound
	 * by showFriendsList.
	 */
	void refreshFriendsList() {
		// Re-queries all stored users each time the list is refreshed, on the one instance this
		// fragment keeps open until it is destroyed.
		if(realm == null || realm.isClosed())
			realm = Realm.getDefaultInstance();
		// Build the query looking at all users:
		RealmResults<User> usersQuery = realm.where(User.class).findAll();
		usersQuery = usersQuery.sort("name");
		
		// With no stored users the empty layout shows, and the adapter and selection are left as
		// they were.
		if(usersQuery.size() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
			friendsList.setVisibility(View.GONE);
		} else {
			emptyLayout.setVisibility(View.GONE);
			friendsList.setVisibility(View.VISIBLE);
			// Each refresh builds a new adapter and clears the selection, so the add button is
			// hidden until a row is ticked again.
			adapter = new ContactsAdapter(getActivity(), usersQuery);
			selectedContacts.clear();
			addButton.setVisibility(View.GONE);
			friendsList.setAdapter(adapter);
			friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Rows whose email is already one of the user's friends cannot be ticked; any
					// other row toggles its entry in selectedContacts. After every click the add
					// button shows only if at least one row is ticked.
					User aUser = adapter.getItem(position);
					if(!currentUser.hasFriend(aUser.getEmail())) {
						if(selectedContacts.containsKey(aUser.getUserId())) {
							selectedContacts.remove(aUser.getUserId());
						} else {
							selectedContacts.put(aUser.getUserId(), aUser.getEmail());
						}
						adapter.notifyDataSetChanged();
					}
					//manage the add button
					if(selectedContacts.size() == 0) {
						addButton.setVisibility(View.GONE);
					} else {
						addButton.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Adapter to show list of contact, picture and the add icon
	 *
	 */
	public class ContactsAdapter extends RealmBaseAdapter<User> implements ListAdapter {

        public ContactsAdapter(Context context, OrderedRealmCollection<User> realmResults) {
		        super(context, realmResults);
		    }

        /**
         * Reuses recycled rows through the ViewHolder kept in the view tag, fills in name and
         * picture, and picks the add icon from the shared currentUser and selectedContacts, so
         * notifyDataSetChanged is enough to restyle rows after the selection changes.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A ViewHolder keeps references to children views to avoid unnecessary calls
			// to findViewById() on each row.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.contact_item, parent, false);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.dataView = (TextView) convertView.findViewById(R.id.data);
				holder.thumbView = (ImageView) convertView.findViewById(R.id.thumb_img);
				holder.thumbLetterView = (TextView) convertView.findViewById(R.id.thumb_letter);
				holder.separatorView = (TextView) convertView.findViewById(R.id.separator);
				holder.addIconView = (ImageView)convertView.findViewById(R.id.add_icon);
				
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}
			// The separator, data and letter views of contact_item are hidden on every bind, so
			// this list never shows them.
			holder.separatorView.setVisibility(View.GONE);
			holder.dataView.setVisibility(View.GONE);
			holder.thumbLetterView.setVisibility(View.GONE);

			// Bind the data efficiently with the holder.
			User friend = adapterData.get(position);
			holder.nameView.setText(friend.getName());
			Picasso.with(getActivity()).load(friend.getPictureUrl()).into(holder.thumbView);
			//show the add icon appropriately
			if(currentUser.hasFriend(friend.getEmail())) {
				holder.addIconView.setImageResource(R.drawable.add_selected_hasbeam);
			} else if(selectedContacts.containsKey(friend.getUserId())) {
				holder.addIconView.setImageResource(R.drawable.add_selected);
			} else {
				holder.addIconView.setImageResource(R.drawable.add_unselected);
			}
	
			return convertView;
		}
        
      //View holder design pattern - this stores reference "temporarily" to the items
	    private class ViewHolder {
	        TextView nameView;
	        TextView dataView;
	        ImageView thumbView;
	        TextView thumbLetterView;
	        TextView separatorView;
	        ImageView addIconView;
	    }
	}

	/**
	 * Sends the facebook ids of the user's friends to the server in the background, links the returned
	 * email addresses to those friends and stores the friends that have an email in the Realm database
	 */
	class FriendsSyncTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Facebook id to User, built from the Graph response on the UI thread; the background step
		 * only reads it and sets emails.
		 */
		HashMap<String, User> contactsById;

		public FriendsSyncTask(HashMap<String, User> contactsById){
			this.contactsById = contactsById;
		}

		@Override
		protected Boolean doInBackground(String... params) {

			return syncFacebookFriends(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onSyncResult(result);
		}

		/**
		 * Posts the comma-joined ids as "query". A null response gives false; a response without a
		 * "response" key, or an empty array, gives true without touching Realm. Otherwise each
		 * returned id gets its email, and the stored users are replaced. Any exception along the
		 * way is printed and gives false, so the list is not refreshed.
		 */
		protected Boolean syncFacebookFriends(String... params) {
			try {
				HashMap <String,String> postParams = new HashMap <String,String>();
				postParams.put("query", params[0]);
				ApiClient apiClient = new ApiClient(getActivity());
				JSONObject jsonResponse = apiClient.post("https://api.chatapp.example/addFrdByFb", postParams);

				if(jsonResponse == null) {
					return false;
				}

				if(jsonResponse.has("response")) {
					JSONArray jsonArray = jsonResponse.getJSONArray("response");
					if(jsonArray.length() == 0) {
						return true;
					} 
					
					for (int i = 0; i < jsonArray.length(); i++) {
						//link facebook id to email address
						String fbKey = jsonArray.getJSONObject(i).getString("id");
						// An id that is not in contactsById makes get return null, and the
						// exception it causes is caught below, so the sync reports false.
						contactsById.get(fbKey).setEmail(jsonArray.getJSONObject(i).getString("email"));
					}
					//now write all the contacts to the corresponding realm DB
					// This thread's own instance, closed when done; a failed write is cancelled.
					Realm realm = Realm.getDefaultInstance();
					try {
						realm.beginTransaction();
						// All stored users are deleted and only the friends that received an email
						// are copied back, so Realm holds just the latest matched set; with three
						// friends and two returned emails, two rows remain.
						realm.delete(User.class);
						for(User user:contactsById.values()) {
							if(user.getEmail() != null) {
								realm.copyToRealm(user);
							}
						}
						realm.commitTransaction();
					} finally {
						// A transaction still open here means commit was not reached, so its
						// changes are dropped before the instance is closed.
						if(realm.isInTransaction())
							realm.cancelTransaction();
						realm.close();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * On false the list is left as it was.
		 */
		protected void onSyncResult(Boolean result) {
			// refresh the list when the sync succeeded
			if(result) {
				refreshFriendsList();
			}
		}
	}
	
	/**
	 * The three share buttons are routed through onClick; the Twitter label is the dp_invite_via
	 * string followed by " Twitter".
	 */
	void setupMoreView(View moreView) {
		Button shareFbButton = (Button)moreView.findViewById(R.id.share_fb);
		Button shareTwitterButton = (Button)moreView.findViewById(R.id.share_twitter);
		Button shareClipboardButton = (Button)moreView.findViewById(R.id.share_clipboard);
		
		shareTwitterButton.setText(getResources().getString(R.string.dp_invite_via) + " Twitter");
		
		shareFbButton.setOnClickListener(this);
		shareTwitterButton.setOnClickListener(this);
		shareClipboardButton.setOnClickListener(this);
	}
	
	/**
	 * Looks for an installed app that accepts ACTION_SEND of image/jpeg and whose package or
	 * activity name contains "twitter" in any case; the first match gets the invite text and an
	 * image from this package's resources and is set as the only target. If one is found a chooser
	 * opens and the method returns before the analytics event; otherwise the web composer opens in
	 * a browser.
	 */
	private void shareViaTwitter() {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	    intent.setType("image/jpeg");

	    boolean installed = false;
	    
	    String inviteTxt = getString(R.string.general_invite_twi) + AppConstants.WEBSITE_URL + "/";

	    PackageManager pm = getActivity().getPackageManager();
	    List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
	    if (!resInfo.isEmpty()){
	    	for (ResolveInfo info : resInfo) {
	        	if (info.activityInfo.packageName.toLowerCase().contains("twitter") || 
	        			info.activityInfo.name.toLowerCase().contains("twitter") ) {
		            intent.putExtra(Intent.EXTRA_TEXT, inviteTxt);
		            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("android.resource://com.elrelio.beam/2130837604"));
		            intent.setPackage(info.activityInfo.packageName);
		            installed = true;
		            break;
	        	}
	        }
	    }
	    if (installed) {
	        startActivity(Intent.createChooser(intent, "Select"));
	        return;
	    } else {
	        if ("twitter".equals("twitter")) {
	            // no twitter app found, open the web composer instead
	            Intent sharerIntent = new Intent();
	            sharerIntent.putExtra(Intent.EXTRA_TEXT, inviteTxt);
	            sharerIntent.setAction(Intent.ACTION_VIEW);
	            // Uri.encode escapes the invite text for the query string, e.g. a space becomes
	            // %20.
	            sharerIntent.setData(Uri.parse("https://mobile.twitter.com/compose/tweet?text=" + Uri.encode(inviteTxt)));
	            startActivity(sharerIntent);
	        }
	    }		
	    Tracker t = ((InitApplication)getActivity().getApplicationContext()).getTracker(TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder().setCategory("discover").setAction("twitter - click").build());
	}
	
	/**
	 * Runs only when the share dialog can show link content; it shares a link with a title,
	 * description and image. Success records a done event through handleShareResult, cancel
	 * records a cancel event, and an error records nothing.
	 */
	void shareViaFacebook() {
		if(ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
			.setContentTitle("Chat App")
			.setContentDescription(getString(R.string.fb_invite))
			.setContentUrl(Uri.parse("http://chatapp.example/shareFBa"))
			.setImageUrl(Uri.parse("http://www.chatapp.example/images/dark-logo.png"))
			.build();
			ShareDialog shareDialog = new ShareDialog(this);
			shareDialog.show(linkContent);
			shareDialog.registerCallback(callbackManager, new FacebookCallback() {
				@Override
				public void onSuccess(Object result) {
        	    	handleShareResult((Sharer.Result)result);				
				}

				@Override
				public void onCancel() {
					Tracker t = ((InitApplication)getActivity().getApplicationContext()).getTracker(
							TrackerName.APP_TRACKER);
					t.send(new HitBuilders.EventBuilder().setCategory("discover").setAction("facebook").setLabel("cancel").build());
				}

				@Override
				public void onError(FacebookException error) {
				}
		    });
		}
	}
	
	void handleShareResult(Sharer.Result shareResult) {
		Tracker t = ((InitApplication)getActivity().getApplicationContext()).getTracker(
				TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder().setCategory("discover").setAction("facebook").setLabel("done").build());
	}
	
	/**
	 * Picks the preview image from the device language: es, de, pt and it get their own file, e.g.
	 * "de" gives fb_share_de.jpg, and any other language uses fb_share_en.jpg. Nothing happens
	 * when the invite dialog cannot show.
	 */
	void inviteViaFacebookAppInvite() {
		
		//determine the promotion image to show user
		String rootURL = "http://chatapp.example/img/socialshare/";
		String fbPromotionFileName = "fb_share_en.jpg";
		String locale = java.util.Locale.getDefault().getLanguage();
		if(locale.equals("es") || locale.equals("de") || locale.equals("pt") || locale.equals("it")) {
			fbPromotionFileName = "fb_share_" + locale + ".jpg";
		}
		
		String previewImage = rootURL + fbPromotionFileName;
		
		if (AppInviteDialog.canShow()) {
			AppInviteContent content = new AppInviteContent.Builder()
		       .setApplinkUrl("https://fb.me/APP_LINK_ID")
		       .setPreviewImageUrl(previewImage)
		       .build();
			AppInviteDialog appinvitedialog= new AppInviteDialog(this);

			appinvitedialog.registerCallback(callbackManager, new FacebookCallback() {
				@Override
				public void onSuccess(Object result) {
					handleInviteResult((AppInviteDialog.Result)result);			
				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onError(FacebookException error) {
				}
			});
			appinvitedialog.show(content);;
			
	    }
	}
	
	void handleInviteResult(AppInviteDialog.Result inviteResult) {
		Tracker t = ((InitApplication)getActivity().getApplicationContext()).getTracker(
				TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder().setCategory("invite").setAction("facebook").setLabel("done").build());
	}
	
	/**
	 * Each ticked email except the user's own is added to the profile, which is then stamped and
	 * saved; the friends setting is uploaded, the new contacts are synced, other fragments are
	 * told through the "connectionEstablished" broadcast, and each new friend is notified. With
	 * nothing ticked it returns before any of this.
	 */
	void addSelectedFriends(BaseAdapter adapter) {
		
		if(selectedContacts.size() == 0) {
			return;
		}
				
		// Being a set, it holds each email once, so duplicates are synced and notified once.
		HashSet<String> addedContacts = new HashSet<String>(); // for additional checking and syncing
		
		String value;
		for(Iterator<String> iterator = selectedContacts.values().iterator(); iterator.hasNext();) {
			// Trimmed and lowercased with a fixed locale before comparing with the user's own
			// email, so a stray space or capital letter does not let the user's own email through.
			value = iterator.next().trim().toLowerCase(Locale.CANADA);
			if(!currentUser.getEmail().equals(value)) {
				currentUser.addFriend(value);
				addedContacts.add(value);
			} 
		}
		currentUser.setEdited(String.valueOf(Calendar.getInstance().getTimeInMillis()));
		currentUser.save(prefs);

		//trigger a contact sync
		ProfileSync syncManager = ProfileSync.getInstance(getActivity());
		syncManager.uploadSetting("friends");
		syncManager.syncContacts(addedContacts, null);

		// notify other fragments that connections have been established
		Intent connectIntent = new Intent("connectionEstablished");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(connectIntent);

		Toast t = Toast.makeText(getActivity(), R.string.nf_added, Toast.LENGTH_LONG);
		t.setGravity(Gravity.TOP, 0, 200);
		t.show();

		// Clearing the selection and refreshing makes the new friends' rows show the friend icon,
		// and hides the add button.
		selectedContacts.clear();
		addButton.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
		
		//send notification to the newly added contacts
		for(String receiver:addedContacts) {
			sendFriendNotification(receiver);
		}
	}
	
	/**
	 * The field is cleared and the keyboard hidden first, even for empty input, which then does
	 * nothing. Entering the user's own email or an existing friend only shows a message; anything
	 * else goes to AddFriendTask, whose server call runs off the UI thread.
	 */
	void addFriendFromSearch() {

		String query = searchField.getText().toString().trim().toLowerCase();
		searchField.setText("");
		KeyboardUtils.hideKeyboard(getActivity());

		if(currentUser == null) {
			currentUser = OwnProfile.load(prefs);
		}
		
		if(query.length() != 0) {
			if(query.equals(currentUser.getEmail().trim())) {
				Toast t = Toast.makeText(getActivity(), R.string.nf_connot_add_self, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.TOP, 0, 200);
				t.show();
			}else if(currentUser.hasFriend(query)) {
				String message = query + " " + getString(R.string.nf_frd_already);
				Toast t = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
				t.setGravity(Gravity.TOP, 0, 200);
				t.show();
			} else {
				AddFriendTask task = new AddFriendTask();
				// Runs in the background; onPostExecute shows the result.
				task.execute(new String[]{query.trim().toLowerCase()});
			}
		}
	}
	
	/**
	 * Posts the receiver email, the sender's email as senderID, category "addfriend" and a message
	 * made of the sender's display name and the noti_addfriend string; nothing is sent when the
	 * fragment is detached or the receiver is null.
	 */
	void sendFriendNotification(String receiver) {
		if(currentUser == null) {
			currentUser = OwnProfile.load(prefs);
		}
		if(this.getActivity() != null && receiver != null) {
			String sender = currentUser.getDisplayName();
			HashMap <String,String> params = new HashMap <String,String>();
			params.put("email", receiver);
			params.put("senderID", currentUser.getEmail());
			params.put("category", "addfriend");
			params.put("msg", sender + " " + getString(R.string.noti_addfriend));
			ApiClient apiClient = new ApiClient(getActivity());
			apiClient.post("https://api.chatapp.example/pushNotiNew", params);
		}
	}
	
	/**
	 * Adds a friend by email or username through the server - runs in background
	 */
	private class AddFriendTask extends AsyncTask<String, Void, String> {

		/**
		 * Both are set in the background step and read back on the UI thread by onAddFriendResult.
		 */
		String query;
		String addedUser;

		//main - running on background
		protected String addFriendInBackground(String... params) {

			query = params[0];
			HashMap <String,String> postParams = new HashMap <String,String>();
			postParams.put("query", query);
			ApiClient apiClient = new ApiClient(getActivity());
			JSONObject jsonResponse = apiClient.post("https://api.chatapp.example/addFriend", postParams);
			if(jsonResponse == null) {
				return "";
			}
			ProfileSync syncManager = ProfileSync.getInstance(getActivity());
			try {
				if(jsonResponse.getBoolean("res")) {
					if(jsonResponse.getString("response").equals("added")) {
						addedUser = query;
					} else {
						return "";
					}
				} else {
					jsonResponse = apiClient.post("https://api.chatapp.example/addFrdByUsername", postParams);
					if(jsonResponse == null) {
						return "";
					}
					if(jsonResponse.getBoolean("res")) {
						addedUser = jsonResponse.getString("response").toLowerCase();
						//do a check to ensure friend is not already a contact
						if(currentUser.hasFriend(addedUser)) {
							// Returns the localized string itself; onAddFriendResult compares the
							// result with the same string.
							return getString(R.string.nf_frd_already);
						}
					}else {
						return "User doesn't exist";
					}
				}
				if(currentUser == null) {
					currentUser = OwnProfile.load(prefs);
				}
				// After adding, the profile is stamped, saved and its friends setting and the new
				// contact are uploaded, all still off the UI thread.
				currentUser.addFriend(addedUser);
				currentUser.setEdited(String.valueOf(Calendar.getInstance().getTimeInMillis()));
				currentUser.save(prefs);
				//trigger sync of setting
				syncManager.uploadSetting("friends");
				syncManager.uploadContacts(addedUser);
				return "added";
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return "";
		}

		/**
		 * An empty result matches no branch, so failures show no message.
		 */
		protected void onAddFriendResult(String result) {
			//display appropriate message
			if(result.equals("added")) {
				Intent connectIntent = new Intent("connectionEstablished");
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(connectIntent);
				Toast t = Toast.makeText(getActivity(), R.string.nf_added, Toast.LENGTH_LONG);
				t.setGravity(Gravity.TOP, 0, 200);
				t.show();
				sendFriendNotification(addedUser);
			} else if(result.equals("User doesn't exist")) {
				Toast t = Toast.makeText(getActivity(), R.string.nf_no_user, Toast.LENGTH_LONG);
				t.setGravity(Gravity.TOP, 0, 200);
				t.show();
			} else if(result.equals(getString(R.string.nf_frd_already))) {
				String message = query + " " + getString(R.string.nf_frd_already);
				Toast t = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
				t.setGravity(Gravity.TOP, 0, 200);
				t.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return addFriendInBackground(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onAddFriendResult(result);
		}

	}
}
