/*
 * Lists every stored Chat with the chat holding the most recent message first, each row showing
 * the friend's display name and the last message's content. onCreateView builds the list and its
 * tap handler. onResume opens a Realm instance if none is held, reloads and sorts the chats, and
 * installs a fresh adapter. onDestroyView closes that instance. The tap handler and the adapter
 * both use the chats field, so a tapped position maps to the Chat its row shows.
 */
package com.elrelio.beam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrelio.beam.data.Chat;
import com.elrelio.beam.data.ChatMessage;
import com.elrelio.beam.data.UserProfile;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The chats page of InAppActivity: the stored chats, newest first. A tap opens the chat.
 */
public class ChatsFragment extends Fragment {

    /**
     * Opened lazily in onResume and closed in onDestroyView. The listed Chat objects come from its
     * query.
     */
    Realm realm;
    ListView chatList;
    /**
     * Replaced on each resume just before the adapter is built from it. The click listener reads
     * this field at tap time, so it indexes the same list the adapter shows.
     */
    ArrayList<Chat> chats = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chats_page, container, false);
        chatList = (ListView) v.findViewById(R.id.chat_list);
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // The chat's title goes out as FRD_ID. It is the same id the adapter looks up in
                // preferences for a display name.
                intent.putExtra("FRD_ID", chats.get(position).getTitle());
                startActivity(intent);
            }
        });
        return v;
    }

    /** Reloaded on every resume, so a chat written while MainActivity was open shows on return. */
    @Override
    public void onResume() {
        super.onResume();
        // onDestroyView nulls the field, so a view rebuilt later gets a new instance here.
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }
        // Copied into an ArrayList so it can be sorted in place.
        chats = new ArrayList<>(realm.where(Chat.class).findAll());
        Collections.sort(chats, new Comparator<Chat>() {
            @Override
            public int compare(Chat a, Chat b) {
                // b comes before a, so the order is descending. A chat last written at 2000 ms
                // sorts before one at 1000 ms. Chats with no dated messages count as 0 and fall to
                // the end.
                return Long.compare(time(lastMessage(b)), time(lastMessage(a)));
            }
        });
        chatList.setAdapter(new ChatAdapter(getActivity(), chats));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (realm != null) {
            realm.close();
            realm = null;
        }
    }

    /** The newest message of the chat (the last of equal times), or null when it has none. */
    static ChatMessage lastMessage(Chat chat) {
        ChatMessage last = null;
        if (chat.getMessages() != null) {
            for (ChatMessage message : chat.getMessages()) {
                // With >=, a later message of equal time replaces the earlier one. For times 5, 9,
                // 9 the second 9 is kept.
                if (last == null || time(message) >= time(last)) {
                    last = message;
                }
            }
        }
        return last;
    }

    static long time(ChatMessage message) {
        return message == null || message.getDate() == null ? 0 : message.getDate().getTime();
    }

    private class ChatAdapter extends ArrayAdapter<Chat> {

        SharedPreferences prefs;

        ChatAdapter(Context context, ArrayList<Chat> chats) {
            super(context, R.layout.chat_list_item, chats);
            // Read once per adapter. Each row checks whether a profile is cached under the
            // friend's id.
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.chat_list_item, parent, false);
            }
            Chat chat = getItem(position);
            // The friend's cached profile gives the display name; the id stands in without one.
            String name = chat.getTitle();
            if (prefs.contains(name)) {
                name = new UserProfile(false, name, prefs).getDisplayName();
            }
            ((TextView) convertView.findViewById(R.id.chat_title)).setText(name);
            // Null when the chat has no messages, and the row then shows empty text.
            ChatMessage last = lastMessage(chat);
            // A message's content is held in its mediaUrl field.
            ((TextView) convertView.findViewById(R.id.chat_last)).setText(last == null ? "" : last.getMediaUrl());
            return convertView;
        }
    }
}
