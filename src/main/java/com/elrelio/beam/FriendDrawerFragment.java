/*
 * Shows one row per friend id from the frdList argument. Each row is labelled with the cached
 * display name, or the id itself, plus the unread count of that friend's chat. rows backs the
 * adapter and is rebuilt in place by refreshUnreadCounts, which runs at creation and after each
 * tap. curFriend comes from the arguments or from saved state and picks the checked row once the
 * list view exists.
 */
package com.elrelio.beam;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elrelio.beam.data.Chat;
import com.elrelio.beam.data.UserRecord;

import java.util.ArrayList;

import io.realm.Realm;

/**
 * The friend list in MainActivity's sliding drawer. Each row is the friend's display name, with
 * the unread count of their chat in brackets when it is above 0; the open chat's row is checked.
 * A tap opens that friend's chat in MainActivity.
 */
public class FriendDrawerFragment extends ListFragment {

    /**
     * Row i belongs to friendIds at index i. Taps and the check mark rely on this match to map
     * back to an id.
     */
    private ArrayList<String> friendIds = new ArrayList<>();
    private String curFriend;
    /**
     * Final, so the adapter keeps the same list. It is refilled with clear and add rather than
     * replaced.
     */
    private final ArrayList<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            if (args.getStringArrayList("frdList") != null)
                friendIds = args.getStringArrayList("frdList");
            curFriend = args.getString("curFriend");
        }
        // A saved selection overrides the one from the arguments.
        if (savedInstanceState != null)
            curFriend = savedInstanceState.getString("curFriend", curFriend);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1, rows);
        setListAdapter(adapter);
        // Runs before the view exists, so checkCurrentFriend skips the check here. onViewCreated
        // sets it later.
        refreshUnreadCounts();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        checkCurrentFriend();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("curFriend", curFriend);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        curFriend = friendIds.get(position);
        ((MainActivity) getActivity()).switchFriend(curFriend);
        refreshUnreadCounts();
    }

    /**
     * Rebuilds every row from the stored chats. Example: a friend "Ann" with 2 unread reads
     * "Ann (2)".
     */
    public void refreshUnreadCounts() {
        // Needs the activity as context for preferences and Realm.
        if (getActivity() == null)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Realm realm = Realm.getDefaultInstance();
        rows.clear();
        for (String id : friendIds) {
            String name = prefs.contains(id) ? new UserRecord(id, prefs).getDisplayName() : id;
            // Finds the chat whose friendName equals the id. With no such chat the count is 0.
            Chat chat = realm.where(Chat.class).equalTo("friendName", id).findFirst();
            int unread = chat == null ? 0 : chat.getUnreadCount();
            rows.add(unread > 0 ? name + " (" + unread + ")" : name);
        }
        // Closed once every count is read. Only plain strings outlive the instance.
        realm.close();
        adapter.notifyDataSetChanged();
        checkCurrentFriend();
    }

    private void checkCurrentFriend() {
        if (getView() != null && friendIds.contains(curFriend))
            getListView().setItemChecked(friendIds.indexOf(curFriend), true);
    }
}
