/*
 * An activity that lists the user's friends so one can be picked to start a chat, optionally
 * carrying plain text received through a SEND intent. loadFriends fills the friends list from
 * profiles stored in the default SharedPreferences, and FriendAdapter shows each friend's name and
 * avatar using Picasso. SearchWatcher rebuilds the adapter on every text change, using either the
 * full list or a prefix-filtered copy, and sets showingAllFriends. The click handler reads that
 * flag to resolve the tapped position against the list currently shown, then opens MainActivity
 * with FRD_ID and any shared text.
 */
package com.elrelio.beam;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.util.AppUtils;

import com.elrelio.beam.data.UserProfile;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NewChatPage extends Activity {

    String TAG = "Beam_App";
    Context context = this;
    ListView friendList;

    /**
     * Trimmed search text, or null when the field holds only whitespace.
     */
    String searchQuery = null;
    FriendAdapter adapter;
    ArrayList<Friend> friends = new ArrayList<>();
    /**
     * Replaced by a new list on each non-empty search; it is only read while showingAllFriends is
     * false.
     */
    ArrayList<Friend> filteredFriends = new ArrayList<>();

    /**
     * Must match the list behind the current adapter, because item clicks index into friends or
     * filteredFriends according to it.
     */
    boolean showingAllFriends = true;

    String sharedText = null;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newtextpage);
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.ab_settings_blue);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.ab_title)).setText(R.string.chat_menu2);
        ((LinearLayout) findViewById(R.id.ab_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((EditText) findViewById(R.id.search)).addTextChangedListener(new SearchWatcher());

        // Must run before the adapter is built, since the adapter wraps this same friends list.
        loadFriends();

        friendList = (ListView) findViewById(R.id.frdlist);
        adapter = new FriendAdapter(this, android.R.layout.simple_list_item_1, friends);
        friendList.setFastScrollEnabled(true);
        friendList.setAdapter(adapter);
        friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to whichever list the adapter was last given;
                // showingAllFriends decides which one that is.
                String frdId = "";
                if (showingAllFriends)
                    frdId = friends.get(position).id;
                else
                    frdId = filteredFriends.get(position).id;
                Intent i = new Intent(context, MainActivity.class);
                i.putExtra("FRD_ID", frdId);
                if (sharedText != null)
                    i.putExtra("sharedText", sharedText);
                startActivity(i);
            }
        });

        // Read after the click listener is registered; this works because sharedText is only used
        // when an item is tapped.
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Only ACTION_SEND with type text/plain is accepted; any other intent leaves sharedText
        // null.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        }
    }

    /**
     * The profile's friends value is a comma-separated list of ids. Each id is kept only if it is
     * itself a preference key and is not the user's own email; for example, "a@x,b@y" with only
     * "a@x" stored yields one Friend.
     */
    void loadFriends() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NewChatPage.this);
        if (sp.contains("profile")) {
            UserProfile userProfile = new UserProfile(true, sp.getString("profile", ""));
            String[] frdArray = userProfile.getFriends().split(",");
            if (frdArray.length > 0) {
                for (String frdId : frdArray) {
                    if (sp.contains(frdId) && !frdId.equals(userProfile.getEmail())) {
                        // The friend's profile is read from preferences under the friend id; its
                        // getId() value becomes the avatar number.
                        UserProfile frdProfile = new UserProfile(false, frdId, sp);
                        Friend frd = new Friend(frdProfile.getDisplayName(), frdId, frdProfile.getId());
                        friends.add(frd);
                    }
                }
            }
        }
    }

    /**
     * Holds the display name, the id sent as FRD_ID, and the number used to find the avatar file.
     */
    private class Friend {
        String name;
        String id;
        int avatarId;

        public Friend(String name, String id, int avatarId) {
            this.name = name;
            this.id = id;
            this.avatarId = avatarId;
        }
    }

    private class FriendAdapter extends ArrayAdapter<Friend> {

        public FriendAdapter(Context context, int resource, List<Friend> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Inflates and caches child views only for new rows; recycled rows reuse the
            // ViewHolder stored in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.newchat_item, parent, false);
                holder.thumb = (ImageView) convertView.findViewById(R.id.thumb_img);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String name = getItem(position).name;
            holder.name.setText(name);

            int imgId = getItem(position).avatarId;
            String frdId = getItem(position).id;

            // Avatar choice in order: the bot id gets the bundled bot drawable; a non-null path
            // gets the file, loaded only if it exists; a null path gets the incognito drawable. If
            // the path is set but the file is missing, no image is loaded here.
            String imgPath = AppUtils.getProfileImagePath(context, imgId, "avatars");
            if(frdId.equals(AppConstants.BOT_EMAIL)){
                Picasso.with(context).load(R.drawable.bot_avatar).fit().centerCrop().into(holder.thumb);
            }else if (imgPath != null) {
                File img = new File(imgPath);
                if (img.exists())
                    Picasso.with(context).load(img).fit().centerCrop().into(holder.thumb);
            } else {
                Picasso.with(context).load(R.drawable.incognito).fit().centerCrop().into(holder.thumb);
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView thumb;
            TextView name;
        }
    }

    /**
     * listener for filtering the search
     */
    private class SearchWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            searchQuery = s.toString().trim();
            if (searchQuery.length() == 0)
                searchQuery = null;

            // The filter uses the raw text, not searchQuery. For example, "al" matches "Alice" and
            // "Alan" through a case-insensitive prefix test.
            String filter = s.toString();
            // Fast scroll is switched off while the adapter is swapped and switched back on
            // afterwards.
            friendList.setFastScrollEnabled(false);

            if (filter.length() == 0) {
                // Clearing the field restores an adapter over the full friends list.
                adapter = new FriendAdapter(context, android.R.layout.simple_list_item_1, friends);
                showingAllFriends = true;
            } else {
                // A fresh list is built each time, so the previous adapter keeps its own old list.
                filteredFriends = new ArrayList<Friend>();
                for (int i = 0; i < friends.size(); i++) {
                    if (friends.get(i).name.toLowerCase().startsWith(filter.toLowerCase())) {
                        filteredFriends.add(friends.get(i));
                    }
                }
                adapter = new FriendAdapter(context, android.R.layout.simple_list_item_1, filteredFriends);
                showingAllFriends = false;
            }

            friendList.setAdapter(adapter);
            friendList.setFastScrollEnabled(true);

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}
