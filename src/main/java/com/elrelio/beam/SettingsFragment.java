/*
 * Builds the settings list from the settings_entries array and maps each tapped position to the
 * screen that handles it, adding the extras some screens need. The list position is the only link
 * between an entry and its target. Reordering the array therefore changes which screen each entry
 * opens.
 */
package com.elrelio.beam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The settings page of InAppActivity. The entries of settings_entries, in order: Profile, Change
 * password, Change username, Change school, Hidden contacts, Verify phone, Website.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_page, container, false);
        ListView list = (ListView) v.findViewById(R.id.settings_list);
        // Final so the click listener can pass the tapped entry's text on as the title of the
        // contacts screen.
        final String[] entries = getResources().getStringArray(R.array.settings_entries);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                switch (position) {
                    case 0:
                        intent = new Intent(getActivity(), ProfileMineActivity.class);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        // SettingsAcctInfoChange: type 1 password, 2 username, 3 school.
                        intent = new Intent(getActivity(), SettingsAcctInfoChange.class);
                        // The position itself is sent as the type, so these three entries must
                        // stay at positions 1 to 3.
                        intent.putExtra("type", position);
                        break;
                    case 4:
                        intent = new Intent(getActivity(), SettingsDetailContacts.class);
                        intent.putExtra("title", entries[position]);
                        break;
                    case 5:
                        intent = new Intent(getActivity(), VerifyActivity.class);
                        break;
                    // Position 6, and any position after it, opens the website.
                    default:
                        intent = new Intent(getActivity(), ViewWebpage.class);
                        intent.putExtra("url", AppConstants.WEBSITE_URL);
                }
                startActivity(intent);
            }
        });
        return v;
    }
}
